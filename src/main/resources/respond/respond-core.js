/*
 * respond-core.js: the review logic behind RespondCore.kt, run in QuickJS.
 *
 * The response file (Project.points) is this script's own JSON text:
 *   { "version": 1, "next": <next point number>, "rounds": [Round], "comments": { <comment id>: Mark } }
 *   Round = { "date": "yyyy-MM-dd", "intro": [paragraph], "sections": [{ "key", "title", "points": [Point] }] }
 *   Point = { "id": "p<n>", "text", "status", "note" }      Mark = { "status", "note" }
 * Labels (R1.3) and places ("p. 4") are not stored: they follow from a point's position and text.
 * Results that RespondCore decodes are JSON text; edits return the file text. An edit of a file
 * that does not parse throws, so RespondCore keeps the old file.
 */
(function () {
  "use strict";

  const STATUSES = ["open", "change", "no-change", "discuss", "done"];
  /** Statuses that count as done in progress lines. */
  const FINISHED = ["done", "no-change"];

  // UI strings: every key the app reads through t(), plus the ones the results below are built from.
  const STRINGS = {
    en: {
      appName: "Respond",
      aboutBody: "Respond turns a review letter into a list of points you can answer one by one.",
      back: "Back", cancel: "Cancel", close: "Close", save: "Save", delete: "Delete", rename: "Rename",
      more: "More", settings: "Settings", status: "Status",
      manuscripts: "Manuscripts", untitled: "Untitled", sending: "Sending…", newProject: "New project",
      startTitle: "Answer your reviewers", startBody: "Paste the review letter or open a Word document with comments.",
      newFromLetter: "Paste a letter", newFromDocument: "Open a Word document", openSample: "Open the sample",
      sampleTitle: "Sample review", sampleNote: "This is a sample project. Try the statuses and notes.",
      renameTitle: "Rename", deleteConfirm: "Delete this project? This cannot be undone.",
      letterTitle: "Review letter", letterNextRound: "Paste next round", letterSplit: "Read",
      letterPlaceholder: "Paste the reviewers' letter to turn it into points.",
      letterPrivacy: "The letter stays on this computer.",
      pasteLetter: "Paste letter", pasteFromClipboard: "Paste from clipboard",
      pasteLetterTitle: "Paste the review letter",
      pasteLetterDesc: "Respond finds each reviewer and splits their comments into points.",
      pasteLetterPlaceholder: "Paste the letter here", pasteLetterPrivacy: "Nothing leaves this computer.",
      paste_read: "Read",
      clearLetter: "Clear letters", clearLetterConfirm: "Remove all pasted letters? Marks on document comments stay.",
      sectionLetter: "Letter", pointNote: "Your response…", mergePoint: "Merge with previous",
      splitPoint: "Split at paragraph",
      documentTitle: "Document", documentOpen: "Attach a Word document",
      documentPrivacy: "The document is read on this computer only.",
      documentReread: "Read again", resolved: "Resolved", documentRead: "Comments read from the document.",
      documentUnreadable: "The comments in this document could not be read.",
      documentMissing: "The document could not be found.", commentsEmpty: "This document has no comments.",
      table: "Response table", copyTable: "Copy table", copiedTable: "Copied. Paste it into your response.",
      copyTableHint: "Copy every point with its status and response as a table.",
      "status.open": "Open", "status.change": "Will change", "status.no-change": "No change",
      "status.discuss": "Discuss", "status.done": "Done",
      shareUsage: "Share usage data", shareFooter: "Anonymous usage data and crash reports help improve Respond. No letters or documents are sent.",
      privacy: "Privacy policy", terms: "Terms of use", contact: "Contact",
      familyHeader: "More apps", familyOpen: "Open", familyDownload: "Download",
      "family.open_app": "Open app", "family.get_app": "Get app",
      familyZoteroName: "Bradania for Zotero", familyZoteroLine: "Your Zotero library on the go.",
      familyMendeleyName: "Bradania for Mendeley", familyMendeleyLine: "Your Mendeley library on the go.",
      familyReadName: "Bradania Read", familyReadLine: "Read and annotate papers.",
      familyScoutName: "Bradania Scout", familyScoutLine: "Find new papers in your field.",
      familyLatexName: "Bradania LaTeX", familyLatexLineAndroidPc: "Write LaTeX on Android and PC.",
      updateRequiredTitle: "Update required", updateRequiredBody: "This version of Respond is no longer supported. Please update to continue.",
      updateAvailableTitle: "Update available", updateAvailableBody: "Version %@ is available.",
      updateAction: "Update", updateLater: "Later",
      // Used by this script's own results.
      "points.one": "{n} point", "points.other": "{n} points",
      "reviewers.one": "{n} reviewer", "reviewers.other": "{n} reviewers",
      summary: "{points} from {reviewers}", progress: "{done} of {total} done",
      roundTitle: "Round {n} · {date}", reviewerTitle: "Reviewer {n}",
      "table.point": "Point", "table.comment": "Comment", "table.status": "Status", "table.response": "Response",
    },
    de: {
      appName: "Respond",
      aboutBody: "Respond macht aus einem Gutachten eine Liste von Punkten, die Sie einzeln beantworten.",
      back: "Zurück", cancel: "Abbrechen", close: "Schließen", save: "Speichern", delete: "Löschen", rename: "Umbenennen",
      more: "Mehr", settings: "Einstellungen", status: "Status",
      manuscripts: "Manuskripte", untitled: "Ohne Titel", sending: "Wird gesendet …", newProject: "Neues Projekt",
      startTitle: "Gutachten beantworten", startBody: "Fügen Sie das Gutachten ein oder öffnen Sie ein Word-Dokument mit Kommentaren.",
      newFromLetter: "Gutachten einfügen", newFromDocument: "Word-Dokument öffnen", openSample: "Beispiel öffnen",
      sampleTitle: "Beispielgutachten", sampleNote: "Dies ist ein Beispielprojekt. Probieren Sie Status und Notizen aus.",
      renameTitle: "Umbenennen", deleteConfirm: "Dieses Projekt löschen? Das lässt sich nicht rückgängig machen.",
      letterTitle: "Gutachten", letterNextRound: "Nächste Runde einfügen", letterSplit: "Lesen",
      letterPlaceholder: "Fügen Sie das Gutachten ein, um es in Punkte zu zerlegen.",
      letterPrivacy: "Das Gutachten bleibt auf diesem Computer.",
      pasteLetter: "Gutachten einfügen", pasteFromClipboard: "Aus Zwischenablage einfügen",
      pasteLetterTitle: "Gutachten einfügen",
      pasteLetterDesc: "Respond erkennt jeden Gutachter und zerlegt die Anmerkungen in Punkte.",
      pasteLetterPlaceholder: "Gutachten hier einfügen", pasteLetterPrivacy: "Nichts verlässt diesen Computer.",
      paste_read: "Lesen",
      clearLetter: "Gutachten entfernen", clearLetterConfirm: "Alle eingefügten Gutachten entfernen? Markierungen an Dokumentkommentaren bleiben.",
      sectionLetter: "Anschreiben", pointNote: "Ihre Antwort …", mergePoint: "Mit vorigem zusammenführen",
      splitPoint: "Am Absatz teilen",
      documentTitle: "Dokument", documentOpen: "Word-Dokument anhängen",
      documentPrivacy: "Das Dokument wird nur auf diesem Computer gelesen.",
      documentReread: "Neu lesen", resolved: "Gelöst", documentRead: "Kommentare aus dem Dokument gelesen.",
      documentUnreadable: "Die Kommentare in diesem Dokument konnten nicht gelesen werden.",
      documentMissing: "Das Dokument wurde nicht gefunden.", commentsEmpty: "Dieses Dokument hat keine Kommentare.",
      table: "Antworttabelle", copyTable: "Tabelle kopieren", copiedTable: "Kopiert. Fügen Sie sie in Ihre Antwort ein.",
      copyTableHint: "Alle Punkte mit Status und Antwort als Tabelle kopieren.",
      "status.open": "Offen", "status.change": "Wird geändert", "status.no-change": "Keine Änderung",
      "status.discuss": "Besprechen", "status.done": "Erledigt",
      shareUsage: "Nutzungsdaten teilen", shareFooter: "Anonyme Nutzungsdaten und Absturzberichte helfen, Respond zu verbessern. Gutachten und Dokumente werden nie gesendet.",
      privacy: "Datenschutz", terms: "Nutzungsbedingungen", contact: "Kontakt",
      familyHeader: "Weitere Apps", familyOpen: "Öffnen", familyDownload: "Herunterladen",
      "family.open_app": "App öffnen", "family.get_app": "App laden",
      familyZoteroName: "Bradania für Zotero", familyZoteroLine: "Ihre Zotero-Bibliothek für unterwegs.",
      familyMendeleyName: "Bradania für Mendeley", familyMendeleyLine: "Ihre Mendeley-Bibliothek für unterwegs.",
      familyReadName: "Bradania Read", familyReadLine: "Fachartikel lesen und annotieren.",
      familyScoutName: "Bradania Scout", familyScoutLine: "Neue Artikel aus Ihrem Fach finden.",
      familyLatexName: "Bradania LaTeX", familyLatexLineAndroidPc: "LaTeX schreiben auf Android und PC.",
      updateRequiredTitle: "Update erforderlich", updateRequiredBody: "Diese Version von Respond wird nicht mehr unterstützt. Bitte aktualisieren Sie, um fortzufahren.",
      updateAvailableTitle: "Update verfügbar", updateAvailableBody: "Version %@ ist verfügbar.",
      updateAction: "Aktualisieren", updateLater: "Später",
      "points.one": "{n} Punkt", "points.other": "{n} Punkte",
      "reviewers.one": "{n} Gutachter", "reviewers.other": "{n} Gutachtern",
      summary: "{points} von {reviewers}", progress: "{done} von {total} erledigt",
      roundTitle: "Runde {n} · {date}", reviewerTitle: "Gutachter {n}",
      "table.point": "Punkt", "table.comment": "Kommentar", "table.status": "Status", "table.response": "Antwort",
    },
  };

  const MONTHS = {
    en: ["January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"],
    de: ["Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August", "September", "Oktober", "November", "Dezember"],
  };

  // ---- language -------------------------------------------------------------------------------

  /** "de", "de-DE", "de_AT" give "de"; everything else "en". */
  function languageFor(tag) {
    const primary = String(tag || "").toLowerCase().split(/[-_]/)[0];
    return STRINGS[primary] ? primary : "en";
  }

  function stringsOf(language) {
    return STRINGS[languageFor(language)];
  }

  /** The string for [key] with {name} placeholders filled from [values]. */
  function fmt(language, key, values) {
    const text = stringsOf(language)[key] || STRINGS.en[key] || key;
    return text.replace(/\{(\w+)\}/g, (m, name) => (values && name in values ? String(values[name]) : m));
  }

  function plural(language, key, n) {
    return fmt(language, key + (n === 1 ? ".one" : ".other"), { n });
  }

  function summaryOf(language, points, reviewers) {
    return fmt(language, "summary", {
      points: plural(language, "points", points),
      reviewers: plural(language, "reviewers", reviewers),
    });
  }

  function progressOf(language, done, total) {
    return fmt(language, "progress", { done, total });
  }

  /** "2024-05-03" as "May 3, 2024" (en) or "3. Mai 2024" (de); other text as it is. */
  function formatDate(iso, language) {
    const m = /^(\d{4})-(\d{2})-(\d{2})/.exec(String(iso || ""));
    if (!m) return String(iso || "");
    const year = +m[1], month = MONTHS[languageFor(language)][+m[2] - 1], day = +m[3];
    if (!month) return iso;
    return languageFor(language) === "de" ? `${day}. ${month} ${year}` : `${month} ${day}, ${year}`;
  }

  // ---- the file -------------------------------------------------------------------------------

  function emptyFile() {
    return JSON.stringify({ version: 1, next: 1, rounds: [], comments: {} });
  }

  /** Parses a response file; throws when it is not one. */
  function read(text) {
    const file = JSON.parse(text);
    if (!file || typeof file !== "object" || !Array.isArray(file.rounds)) throw new Error("not a response file");
    if (!file.comments || typeof file.comments !== "object") file.comments = {};
    if (!Number.isInteger(file.next)) file.next = 1;
    return file;
  }

  function write(file) {
    return JSON.stringify(file);
  }

  function newId(file) {
    return "p" + file.next++;
  }

  /** Finds point [id] in any round: { section, index } or null. */
  function find(file, id) {
    for (const round of file.rounds) {
      for (const section of round.sections) {
        const index = section.points.findIndex((p) => p.id === id);
        if (index >= 0) return { section, index, point: section.points[index] };
      }
    }
    return null;
  }

  /** Applies [change] to point [id]; unknown ids leave the file as it was. */
  function editPoint(text, id, change) {
    const file = read(text);
    const found = find(file, id);
    if (found) change(found);
    return write(file);
  }

  // ---- reading a letter -----------------------------------------------------------------------

  // A reviewer heading on a line of its own: "Reviewer 1", "Reviewer #2:", "Referee 3",
  // "Comments from Reviewer 2", "Editor", "Associate Editor", "Reviewer #1 (Remarks to the Author):".
  const HEADING = new RegExp(
    "^(?:(?:comments?|remarks|report|response)\\s+(?:from|of|by|to)\\s+(?:the\\s+)?)?" +
      "(associate\\s+editor|(?:academic\\s+|handling\\s+|guest\\s+|section\\s+|managing\\s+)?editor(?:[- ]in[- ]chief)?|reviewer|referee)" +
      "(?:['’]s)?(?:\\s*(?:#|no\\.?|number)?\\s*(\\d+|[A-Z])(?![\\w]))?(?:\\s*\\([^)]*\\))?" +
      "(?:\\s*[-–—:]?\\s*(?:comments?|remarks|report)(?:\\s+(?:to|for)\\s+(?:the\\s+)?authors?)?)?\\s*:?$",
    "i",
  );

  // A numbered item at the start of a line: "1.", "1)", "(1)", "Comment 1:", "Point 2".
  const ITEM = /^(?:(?:comment|point|question|issue|remark|concern|query)\s*#?\s*\d+\s*[:.)\-–]?\s*|\(?\d{1,3}[.)](?=\s|$)\s*|\(\d{1,3}\)\s*)/i;

  // Places a point can name; the earliest one found is its `where`.
  const PLACE = new RegExp(
    [
      "\\b(?:pages?|pp?\\.)\\s*\\d+(?:\\s*[-–]\\s*\\d+)?",
      "\\b(?:lines?|ll?\\.)\\s*\\d+(?:\\s*(?:[-–]|to|and|&)\\s*\\d+)?",
      "\\b(?:sections?|sect?\\.)\\s*\\d+(?:\\.\\d+)*",
      "§\\s*\\d+(?:\\.\\d+)*",
      "\\b(?:figures?|figs?\\.?)\\s*S?\\d+(?:[a-z](?![a-z]))?",
      "\\btables?\\s*S?\\d+",
      "\\b(?:equations?|eqs?\\.?)\\s*\\(?\\d+\\)?",
    ].join("|"),
    "i",
  );

  function placeOf(text) {
    const m = PLACE.exec(text);
    return m ? m[0].trim() : "";
  }

  /** A line without decoration (markdown bold, heading marks) for heading tests. */
  function bare(line) {
    return line.replace(/^[\s*#_]+|[\s*_]+$/g, "");
  }

  /** Groups lines into paragraphs at blank lines. */
  function paragraphs(lines) {
    const out = [];
    let current = [];
    for (const line of lines) {
      if (line.trim() === "") {
        if (current.length) out.push(current.join("\n"));
        current = [];
      } else current.push(line.trim());
    }
    if (current.length) out.push(current.join("\n"));
    return out;
  }

  function splitParagraphs(text) {
    return paragraphs(text.split("\n"));
  }

  /** The points of a section's lines: one per numbered item, else one per paragraph. */
  function pointsOf(lines) {
    if (!lines.some((l) => ITEM.test(l.trim()))) return paragraphs(lines);
    const items = [];
    let current = [];
    for (const line of lines) {
      const trimmed = line.trim();
      if (ITEM.test(trimmed)) {
        items.push(current);
        current = [trimmed.replace(ITEM, "")];
      } else current.push(line);
    }
    items.push(current);
    // Text before the first number (a general remark) is a point of its own.
    return items.map((item) => paragraphs(item).join("\n\n")).filter((text) => text !== "");
  }

  /** Section keys: Reviewer/Referee n -> Rn, Associate Editor -> AE, other editors -> E; kept unique. */
  function keyOf(role, number, used) {
    role = role.toLowerCase();
    let key;
    if (role === "reviewer" || role === "referee") {
      let n = number ? number.toUpperCase() : null;
      if (!n) for (n = 1; used.has("R" + n); n++);
      key = "R" + n;
    } else key = /^associate/.test(role) ? "AE" : "E";
    let unique = key;
    for (let k = 2; used.has(unique); k++) unique = key + "-" + k;
    used.add(unique);
    return unique;
  }

  /**
   * Reads a letter into a round: { intro, sections }. Text before the first heading is the intro.
   * A letter without any heading (or whose headings hold no points) is one reviewer's report: a
   * single section "R1" titled "Reviewer 1" in the paste's language, intro empty.
   */
  function parseLetter(letter, language) {
    let text = letter.replace(/\r\n?/g, "\n").replace(/\u00a0/g, " ");
    // Text copied from a word processor has no blank lines: then every line is a paragraph.
    if (!/\n[ \t]*\n/.test(text.trim())) text = text.replace(/\n/g, "\n\n");
    const lines = text.split("\n").map((l) => l.replace(/\s+$/, ""));
    const intro = [];
    const found = [];
    let current = null;
    let blank = true;
    for (const line of lines) {
      let m = line.length < 100 ? HEADING.exec(bare(line)) : null;
      // An editor line right under other text is a signature ("Jane Doe / Associate Editor").
      if (m && !blank && /editor/i.test(m[1])) m = null;
      blank = line.trim() === "";
      if (m) {
        current = { role: m[1], number: m[2], title: bare(line).replace(/\s*:$/, ""), lines: [] };
        found.push(current);
      } else if (current) current.lines.push(line);
      else intro.push(line);
    }
    const used = new Set();
    const sections = found
      .map((s) => ({ s, points: pointsOf(s.lines) }))
      .filter((x) => x.points.length > 0)
      .map((x) => ({ key: keyOf(x.s.role, x.s.number, used), title: x.s.title, points: x.points }));
    if (sections.length === 0) {
      return { intro: [], sections: [{ key: "R1", title: fmt(language, "reviewerTitle", { n: 1 }), points: pointsOf(lines) }] };
    }
    return { intro: paragraphs(intro), sections };
  }

  /** Adds [letter] as a new round; null when it holds no text. */
  function paste(text, letter, today, language) {
    const file = read(text);
    if (letter == null || String(letter).trim() === "") return null;
    const parsed = parseLetter(String(letter), language);
    const sections = parsed.sections.map((s) => ({
      key: s.key,
      title: s.title,
      points: s.points.map((t) => ({ id: newId(file), text: t, status: "open", note: "" })),
    }));
    file.rounds.push({ date: String(today || ""), intro: parsed.intro, sections });
    const points = sections.reduce((n, s) => n + s.points.length, 0);
    return JSON.stringify({
      file: write(file),
      reviewers: sections.length,
      points,
      summary: summaryOf(language, points, sections.length),
    });
  }

  // ---- the view -------------------------------------------------------------------------------

  function isDone(status) {
    return FINISHED.includes(status);
  }

  function parseComments(json) {
    if (json == null) return null;
    const list = typeof json === "string" ? JSON.parse(json) : json;
    return Array.isArray(list) ? list : [];
  }

  function markOf(file, id) {
    const mark = file.comments[id] || {};
    return { status: STATUSES.includes(mark.status) ? mark.status : "open", note: mark.note || "" };
  }

  function latestPoints(file) {
    const round = file.rounds[file.rounds.length - 1];
    if (!round) return [];
    return round.sections.flatMap((s) => s.points.map((p, i) => ({ label: s.key + "." + (i + 1), point: p })));
  }

  function view(text, commentsJson, language) {
    const file = read(text);
    const rounds = file.rounds;
    let letter = null;
    if (rounds.length > 0) {
      const latest = rounds[rounds.length - 1];
      const points = latestPoints(file).map((x) => x.point);
      const done = points.filter((p) => isDone(p.status)).length;
      letter = {
        progress: progressOf(language, done, points.length),
        done,
        total: points.length,
        summary: summaryOf(language, points.length, latest.sections.length),
        rounds: rounds.map((round, r) => ({
          round: r + 1,
          title: rounds.length > 1 ? fmt(language, "roundTitle", { n: r + 1, date: formatDate(round.date, language) }) : null,
          latest: r === rounds.length - 1,
          intro: round.intro || [],
          sections: round.sections.map((s) => ({
            key: s.key,
            title: s.title,
            points: s.points.map((p, i) => ({
              id: p.id,
              label: s.key + "." + (i + 1),
              where: placeOf(p.text),
              text: p.text,
              status: p.status || "open",
              note: p.note || "",
              mergeable: i > 0,
            })),
          })),
        })),
      };
    }
    const list = parseComments(commentsJson);
    let comments = null;
    if (list) {
      const groups = [];
      let done = 0;
      for (const c of list) {
        const mark = markOf(file, c.id);
        if (isDone(mark.status)) done++;
        const author = c.author || "";
        let group = groups.find((g) => g.author === author);
        if (!group) groups.push((group = { author, comments: [] }));
        group.comments.push({
          id: c.id,
          anchor: c.anchor || "",
          text: c.text || "",
          replies: (c.replies || []).map((r) => ({ author: r.author || "", text: r.text || "" })),
          resolved: !!c.resolved,
          status: mark.status,
          note: mark.note,
        });
      }
      comments = { progress: progressOf(language, done, list.length), done, total: list.length, groups };
    }
    const rows = (letter ? letter.total : 0) + (list ? list.length : 0);
    return JSON.stringify({ letter, comments, rows });
  }

  // ---- edits ----------------------------------------------------------------------------------

  function setStatus(text, id, status) {
    if (!STATUSES.includes(status)) return write(read(text));
    return editPoint(text, id, (f) => (f.point.status = status));
  }

  function setNote(text, id, note) {
    return editPoint(text, id, (f) => (f.point.note = note == null ? "" : String(note)));
  }

  /** Joins point [id] to the one before it in its section; the earlier one keeps id, status and note. */
  function merge(text, id) {
    return editPoint(text, id, ({ section, index, point }) => {
      if (index === 0) return;
      const before = section.points[index - 1];
      before.text = before.text + "\n\n" + point.text;
      // The later point's note is not lost: it follows the earlier one's.
      if (point.note) before.note = before.note ? before.note + "\n\n" + point.note : point.note;
      section.points.splice(index, 1);
    });
  }

  /**
   * Cuts point [id] before paragraph [at] (-1: the first break); the new point follows it, open and
   * without a note. Null when the point has no paragraph break there.
   */
  function split(text, id, at) {
    const file = read(text);
    const found = find(file, id);
    if (!found) return write(file);
    const parts = splitParagraphs(found.point.text);
    const cut = at == null || at < 0 ? 1 : at;
    if (parts.length < 2 || cut < 1 || cut >= parts.length) return null;
    found.point.text = parts.slice(0, cut).join("\n\n");
    const next = { id: newId(file), text: parts.slice(cut).join("\n\n"), status: "open", note: "" };
    found.section.points.splice(found.index + 1, 0, next);
    return write(file);
  }

  /** Drops every round; the comments' marks stay. */
  function clearLetters(text) {
    const file = read(text);
    file.rounds = [];
    return write(file);
  }

  function editComment(text, commentJson, change) {
    const file = read(text);
    const comment = typeof commentJson === "string" ? JSON.parse(commentJson) : commentJson;
    if (!comment || comment.id == null) return write(file);
    const mark = markOf(file, comment.id);
    change(mark);
    file.comments[comment.id] = mark;
    return write(file);
  }

  function setCommentStatus(text, commentJson, status) {
    if (!STATUSES.includes(status)) return write(read(text));
    return editComment(text, commentJson, (m) => (m.status = status));
  }

  function setCommentNote(text, commentJson, note) {
    return editComment(text, commentJson, (m) => (m.note = note == null ? "" : String(note)));
  }

  // ---- the response table ---------------------------------------------------------------------

  function escapeHtml(s) {
    return s.replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;");
  }

  /** The table as tab-separated text and as an HTML <table>, header row first. */
  function table(text, commentsJson, language) {
    const file = read(text);
    const statusName = (s) => fmt(language, "status." + (s || "open"));
    const rows = [["table.point", "table.comment", "table.status", "table.response"].map((k) => fmt(language, k))];
    for (const { label, point } of latestPoints(file)) rows.push([label, point.text, statusName(point.status), point.note || ""]);
    const quote = languageFor(language) === "de" ? ["„", "“"] : ["“", "”"];
    for (const c of parseComments(commentsJson) || []) {
      const mark = markOf(file, c.id);
      const said = c.anchor ? `${quote[0]}${c.anchor}${quote[1]}: ${c.text || ""}` : c.text || "";
      rows.push([c.author || "", said, statusName(mark.status), mark.note]);
    }
    const flat = (cell) => String(cell).replace(/[\t\r\n]+/g, " ").trim();
    const cell = (tag, value) => `<${tag}>${escapeHtml(String(value).trim()).replace(/\r?\n/g, "<br>")}</${tag}>`;
    return JSON.stringify({
      text: rows.map((r) => r.map(flat).join("\t")).join("\n"),
      html:
        '<table border="1">' +
        rows.map((r, i) => "<tr>" + r.map((v) => cell(i === 0 ? "th" : "td", v)).join("") + "</tr>").join("") +
        "</table>",
    });
  }

  globalThis.RespondCore = {
    api: 1,
    languageFor,
    strings: (language) => JSON.stringify(Object.assign({}, STRINGS.en, stringsOf(language))),
    emptyFile,
    paste,
    view,
    setStatus,
    setNote,
    merge,
    split,
    clearLetters,
    setCommentStatus,
    setCommentNote,
    table,
  };
})();
