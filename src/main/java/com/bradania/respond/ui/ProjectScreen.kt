/*
 * Builds the screen for one open project from the view its project model exposes. It shows a top
 * bar with an overflow menu, then a width-capped scrolling column. The column holds a sample note,
 * a document card with grouped comments, the letter card with its rounds, sections and points, and
 * a table card once the view has rows. Data flows down from project.view into the cards, and each
 * status pick, note edit, merge, split, paste, copy, rename or delete goes back up through a
 * ProjectModel or RespondModel call. Menu and dialog visibility live in Boolean states owned by
 * ProjectScreen and the cards, and several helpers receive the MutableState itself so they can
 * close a menu before they act.
 */
package com.bradania.respond.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.respond.core.RespondCore
import com.bradania.respond.core.RespondView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Shows the project's bar and content plus the paste, rename, delete and clear-letter dialogs,
 * each driven by its own remembered flag. The content column appears only once project.view is
 * non-null, but the dialogs are composed whether or not a view exists.
 */
@Composable
fun ProjectScreen(model: RespondModel, project: ProjectModel, showBack: Boolean) {
    val c = LocalColors.current
    var pasting by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf(false) }
    // Kept as a MutableState, not only a delegate, so openDocumentFromMenu can close the menu
    // itself after it is handed over.
    val menuState = remember { mutableStateOf(false) }
    var menu by menuState
    val view = project.view
    val scroll = rememberScrollState()
    // For 'letter' land at the live letter card; 'table' at the bottom.
    val scene = model.platform.launch.scene

    // The letter card box's vertical offset within the card column, rewritten on every placement;
    // the scroll effect uses it as the target for the letter scene.
    var letterTop by remember { mutableStateOf(0f) }
    // Keyed on whether a view exists and on the scene, so the effect restarts when the view first
    // appears or the scene changes, not on every new view value; a null view or any other scene
    // returns at once.
    LaunchedEffect(view != null, scene) {
        if (view == null || (scene != "letter" && scene != "table")) return@LaunchedEffect
        // Suspends until the scroll range is positive, that is until the content has been laid out
        // taller than the viewport; if it never grows that tall, the effect stays suspended until
        // cancelled and no scroll happens.
        snapshotFlow { scroll.maxValue }.first { it > 0 }
        // The 300ms pause comes before maxValue or letterTop is read, so the target reflects
        // layout after the wait rather than the first measuring pass.
        delay(300)
        // For the table scene this jumps to the very end, where the table card sits. For the
        // letter scene a letterTop of 412.7 scrolls to pixel 412, because toInt drops the
        // fraction.
        if (scene != "letter") scroll.scrollTo(scroll.maxValue)
        else scroll.scrollTo(letterTop.toInt())
    }

    Column(Modifier.fillMaxSize().background(c.ground)) {
        // The trailing true is fromContent, so the bar's title direction follows the project's own
        // title text.
        TopBar(project.project.title, navigation = {
            if (showBack) IconButton(onClick = { model.select(null) }) {
                Icon(RespondIcons.back, t("back"), Modifier.size(22.dp), tint = c.ink)
            }
        }, actions = {
            Box {
                IconButton(onClick = { menu = true }) {
                    Icon(RespondIcons.more, null, Modifier.size(22.dp), tint = c.ink3)
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Each item clears the menu flag before raising its dialog flag, so the menu
                    // is gone by the time the dialog opens.
                    DropdownMenuItem(text = { Text(t("newFromLetter")) },
                        leadingIcon = { Icon(RespondIcons.refresh, null, modifier = Modifier.size(18.dp), tint = c.ink3) },
                        onClick = { menu = false; pasting = true })
                    DropdownMenuItem(text = { Text(t("documentOpen")) },
                        leadingIcon = { Icon(RespondIcons.doc, null, modifier = Modifier.size(18.dp), tint = c.ink3) },
                        onClick = { openDocumentFromMenu(project, menuState) })
                    DropdownMenuItem(text = { Text(t("rename")) },
                        leadingIcon = { Icon(RespondIcons.pencil, null, modifier = Modifier.size(18.dp), tint = c.ink3) },
                        onClick = { menu = false; renaming = true })
                    DropdownMenuItem(text = { Text(t("delete")) },
                        leadingIcon = { Icon(RespondIcons.trash, null, modifier = Modifier.size(18.dp), tint = c.danger) },
                        onClick = { menu = false; deleting = true })
                }
            }
        }, true)

        if (view != null) {
            // The box scrolls all content and centres it; the inner column caps its width at 780dp
            // so cards keep a readable width on wide screens.
            Box(Modifier.fillMaxSize().verticalScroll(scroll), contentAlignment = Alignment.TopCenter) {
                Column(Modifier.widthIn(max = 780.dp).fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Sample projects get a small note above the cards.
                    if (project.project.sample) Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(RespondIcons.sparkles, null, Modifier.size(16.dp), tint = c.ink2)
                        Text(t("sampleNote"), color = c.ink2, style = MaterialTheme.typography.bodySmall)
                    }
                    // The document card shows when the project has comments or a document message;
                    // with both null it is left out.
                    if (project.project.comments != null || project.documentMessage != null) {
                        DocumentCard(project, view)
                    }
                    // The wrapper box serves only to learn where the letter card lands, feeding
                    // letterTop for the scroll effect.
                    Box(Modifier.onPlaced { letterTop = it.positionInParent().y }) {
                        LetterCard(project, view, { pasting = true }, { clearing = true })
                    }
                    // The table card appears only once the view reports at least one row, and
                    // entering in the table scene seeds its copied notice as visible.
                    if (view.rows > 0) TableCard(project, scene == "table")
                }
            }
        }
    }

    // The dialog title depends on whether a letter exists: with none it offers a fresh start from
    // a letter, otherwise the next round. The flag is cleared before project.paste, so the dialog
    // closes whatever the paste does.
    if (pasting) PasteLetterDialog(
        if (view?.letter == null) t("newFromLetter") else t("letterNextRound"),
        onDismiss = { pasting = false },
        split = { text -> pasting = false; project.paste(text) })
    // The rename dialog starts from the current title and, after closing, hands the entered title
    // to project.rename.
    if (renaming) RenameDialog(project.project.title, onDismiss = { renaming = false }) { title ->
        renaming = false; project.rename(title)
    }
    // Deleting goes through the top-level model by project id, not through the project model.
    if (deleting) ConfirmDialog(t("deleteConfirm"), t("delete"),
        onDismiss = { deleting = false }, onConfirm = { deleting = false; model.delete(project.project.id) })
    if (clearing) ConfirmDialog(t("clearLetterConfirm"), t("clearLetter"),
        onDismiss = { clearing = false }, onConfirm = { clearing = false; project.clearLetters() })
}

/**
 * A plain top row: [navigation] at the start, the [title], then [actions] at the end. With
 * [fromContent] the title's direction follows its own text, as for a user's project title.
 */
@Composable
fun TopBar(
    title: String,
    navigation: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    fromContent: Boolean = false,
) {
    val c = LocalColors.current
    Row(
        Modifier.fillMaxWidth().background(c.surface).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        navigation()
        // The title takes weight 1 and fills the space between the two slots, so actions sit at
        // the end; a long title is cut to one line with an ellipsis.
        Text(
            title,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            style = MaterialTheme.typography.titleMedium.let { if (fromContent) it.ofContent() else it },
            color = c.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

/**
 * Asks before a destructive action: [text] is the question, [confirmLabel] the action's button.
 */
@Composable
fun ConfirmDialog(text: String, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val c = LocalColors.current
    // Tapping outside and the cancel button both call onDismiss; only the confirm button, drawn in
    // the danger colour, calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel, color = c.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("cancel"), color = c.ink) } },
        text = { Text(text, color = c.ink) },
    )
}

private val LetterTextFieldStyle = TextStyle(
    fontSize = 15.sp, lineHeight = 24.sp,
    fontWeight = FontWeight.W500)

private val LetterPinchTextStyle = TextStyle(
    fontSize = 24.sp,
    fontWeight = FontWeight.ExtraBold,
    textDecoration = TextDecoration.Underline)

private val LetterNotDetectedTextStyle = TextStyle(
    fontSize = 15.sp, lineHeight = 24.sp)

// CommentCard draws one comment with its anchor, text, replies, actions and note field.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CommentCard(comment: RespondView.Comment, project: ProjectModel) {
    val c = LocalColors.current
    // Done and no-change both count as handled, and either one dims the comment text through
    // Paragraphs.
    val sent = comment.status == "done" || comment.status == "no-change"
    Column(
        Modifier.padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (comment.anchor.isNotEmpty()) {
            // IntrinsicSize.Min gives the row the anchor text's height, so the 3dp bar's
            // fillMaxHeight stretches exactly alongside the text, up to three lines.
            Row(Modifier.height(IntrinsicSize.Min)) {
                Box(Modifier.width(3.dp).fillMaxHeight().background(c.mark))
                Text(
                    comment.anchor,
                    modifier = Modifier.weight(1f).padding(start = 10.dp),
                    style = MaterialTheme.typography.bodySmall.ofContent(),
                    color = c.ink2,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Paragraphs(comment.text, quiet = sent)
        // Each reply: the author in bold (a dash when unnamed), then the reply text.
        for (reply in comment.replies) {
            val who = reply.author
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append(who.ifEmpty { "—" })
                    }
                    // Two spaces separate the bold author from the reply; an unnamed author with
                    // the text "ok" renders as "—  ok".
                    append("  ")
                    append(reply.text)
                },
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
                style = MaterialTheme.typography.bodySmall.ofContent(),
                color = c.ink2,
            )
        }
        // The status chip and the resolved label wrap onto further lines when the card is too
        // narrow to hold them side by side.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            CommentActions(comment, project, c, this)
        }
        // Each commit stores the entered text as the comment's note.
        NoteField(comment.note) { project.setCommentNote(comment.id, it) }
    }
}

// The comment's status chip; picking a status stores it for this comment. A comment resolved in
// the document says so beside it.
@Composable
private fun CommentActions(comment: RespondView.Comment, project: ProjectModel, c: RespondColors, scope: FlowRowScope) {
    // A picked status is written for this comment's id; the resolved label depends only on the
    // comment's resolved flag, not on the chosen status.
    StatusMenu(comment.status) { project.setCommentStatus(comment.id, it) }
    if (comment.resolved) {
        Text(t("resolved"), style = MaterialTheme.typography.labelMedium, color = c.teal)
    }
}

@Composable
private fun LetterCard(project: ProjectModel, view: RespondView, onPaste: () -> Unit, onClear: () -> Unit) {
    val c = LocalColors.current
    Card {
        letterCardContent(view, project, c, onPaste, onClear)
    }
}

// ---- Round content ----

@Composable
private fun RoundContent(round: RespondView.Round, project: ProjectModel) {
    val c = LocalColors.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The intro sits under a disclosure that starts closed, and the disclosure is left out
        // entirely when the round has no intro paragraphs.
        if (round.intro.isNotEmpty()) Disclosure(t("sectionLetter"), false, false) { roundContentSelection(round, c) }

        for (section in round.sections) {
            Column {
                // Each section gets a small semibold heading, then its points, each preceded by a
                // divider.
                Text(
                    section.title,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    color = c.ink2,
                    modifier = Modifier.padding(top = 6.dp, bottom = 2.dp)
                )
                for (point in section.points) {
                    // Keying by id keeps each card's remembered state with its point when points
                    // are added, removed or reordered, rather than with its position in the list;
                    // the text joins the key so a merged or split point shows its new note.
                    key(point.id, point.text) {
                        HorizontalDivider(color = c.line)
                        PointCard(point, project)
                    }
                }
            }
        }
    }
}

@Composable
private fun PointCard(point: RespondView.Point, project: ProjectModel) {
    val c = LocalColors.current
    // A MutableState, not only a delegate, so pointCardMenu can close the menu when one of its
    // items is picked.
    val menuState = remember { mutableStateOf(false) }
    var menu by menuState
    Column(
        modifier = Modifier.padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Label, place, status and the menu icon on one line.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                point.label,
                color = c.ink,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier
                    .background(c.soft, RoundedCornerShape(50))
                    .border(1.dp, c.line, RoundedCornerShape(50))
                    .padding(horizontal = 7.dp, vertical = 3.dp),
            )
            // The weighted box takes the leftover width even when place is empty, keeping the
            // status chip and menu button at the row's end; a long place is cut to one line.
            Box(Modifier.weight(1f)) {
                if (point.place.isNotEmpty()) {
                    Text(
                        point.place,
                        color = c.ink2,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // A picked status is written under this point's id rather than its position in the
            // list.
            StatusMenu(point.status) { setPointStatus(project, point, it) }
            // A small icon that pops a DropdownMenu.
            Box {
                // The label is read during composition and captured by the semantics block that
                // describes the icon button.
                val desc = t("more")
                IconButton(
                    onClick = { menu = true },
                    modifier = Modifier
                        .size(36.dp)
                        .semantics { contentDescription = desc },
                ) {
                    pointCardMoreIcon(c)
                }
                DropdownMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                ) {
                    // Items get the menu's state and close the menu once one is chosen.
                    pointCardMenu(point, project, menuState)
                }
            }
        }

        // The point's text, selectable for copying; dimmed once done or unchanged.
        Paragraphs(
            point.text,
            quiet = point.status == "done" || point.status == "no-change",
        )

        // Editable note for the point.
        NoteField(point.note) { setPointNote(project, point, it) }
    }
}
@Composable
private fun Paragraphs(text: String, quiet: Boolean) {
    val c = LocalColors.current
    // All paragraphs share one selection container, so a selection can run across paragraph
    // breaks.
    SelectionContainer {
        paragraphsContent(text, quiet, c)
    }
}

// Tappable status chip; tapping it opens a dropdown for picking another status.
@Composable
private fun StatusMenu(status: String, change: (String) -> Unit) {
    val c = LocalColors.current; val core = LocalCore.current
    // Whether this chip's dropdown is open; each chip keeps its own, so opening one chip's menu
    // leaves the others closed.
    val open = remember { mutableStateOf(false) }
    // The status colour tints the chip: a 10% alpha fill, a 45% alpha border and the full colour
    // on the icon.
    val col = c.status(status)
    // The spoken description joins the translated status word and the status name as "X: Y" for a
    // word X and name Y.
    val stateLabel = t("status") + ": " + core.statusName(status)
    Box(contentAlignment = Alignment.TopStart) {
        // Clicking anywhere on the chip opens the dropdown; the up-down mark at its end hints that
        // it can be changed.
        Row(
            modifier = Modifier
                .heightIn(min = 32.dp)
                .background(col.copy(alpha = 0.10f), RoundedCornerShape(50))
                .border(1.dp, col.copy(alpha = 0.45f), RoundedCornerShape(50))
                .clickable { open.value = true }
                .padding(horizontal = 10.dp)
                .testTag("ui.status")
                .semantics { contentDescription = stateLabel },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Icon(RespondIcons.status(status), null, modifier = Modifier.size(16.dp), tint = col)
            Text(core.statusName(status), style = MaterialTheme.typography.bodyMedium, color = c.ink)
            Icon(RespondIcons.upDown, null, modifier = Modifier.size(12.dp), tint = c.ink2)
        }
        // Lists every status the core knows, in the core's order, with a check as leading icon on
        // the current one. A pick calls change before closing, and picking the current status
        // still calls change.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            core.statuses.forEach { s ->
                val sc = c.status(s)
                DropdownMenuItem(
                    text = { Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(RespondIcons.status(s), null, modifier = Modifier.size(14.dp), tint = sc)
                        Spacer(Modifier.width(8.dp))
                        Text(core.statusName(s), style = MaterialTheme.typography.bodyMedium, color = c.ink)
                    } },
                    leadingIcon = { if (s == status) Icon(RespondIcons.check, null, tint = c.teal) },
                    onClick = { change(s); open.value = false },
                )
            }
        }
    }
}

// Editable note text field in the theme's ink and accent colours; every edit is
// reported through the commit callback.
@Composable
private fun NoteField(note: String, commit: (String) -> Unit) {
    val c = LocalColors.current
    // The field edits a local copy seeded from note only on first composition. Because remember
    // has no key, a later change to note does not replace what is shown unless the caller keys the
    // field, as the point list does by id and text.
    val text = remember { mutableStateOf(note) }
    BasicTextField(
        value = text.value,
        onValueChange = { noteFieldChanged(commit, text, it) },
        maxLines = 6,
        textStyle = MaterialTheme.typography.bodyMedium.ofContent().copy(color = c.ink),
        cursorBrush = SolidColor(c.accent),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner -> noteFieldContainer(c, text, inner) }
    )
}

// A collapsible disclosure section: a clickable header row toggles content that animates open and closed.
@Composable
private fun Disclosure(title: String, initiallyOpen: Boolean, strong: Boolean, content: @Composable () -> Unit) {
    val colors = LocalColors.current
    // Seeded from initiallyOpen only once, so a later change to that argument does not open or
    // close an existing disclosure.
    var open by remember { mutableStateOf(initiallyOpen) }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open = !open }
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                style = if (strong) MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold) else MaterialTheme.typography.bodyMedium,
                color = if (strong) colors.ink else colors.ink2,
                modifier = Modifier.weight(1f),
            )
            // The chevron points down while open and right while closed, in the accent colour.
            Icon(imageVector = if (open) RespondIcons.chevronDown else RespondIcons.chevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.accent)
        }
        AnimatedVisibility(visible = open) {
            content()
        }
    }
}

/**
 * Card for the project's table; [initiallyCopied] seeds the "copied" state.
 */
@Composable
private fun TableCard(project: ProjectModel, initiallyCopied: Boolean) {
    val c = LocalColors.current
    val scope = rememberCoroutineScope()
    // Unkeyed remember, so initiallyCopied counts only on first composition; when it is true, the
    // notice stays up until a copy press starts its timed reset.
    val copied = remember { mutableStateOf(initiallyCopied) }
    Card {
        CardHeading(t("table"))
        TableCardBody(c, project, scope, copied)
    }
}

/**
 * Navigation icon of the project screen's top bar: a back button to the
 * manuscript list, or a small spacer when there is nowhere to go back to.
 */
@Composable
private fun BackNavigation(showBack: Boolean, model: RespondModel, c: RespondColors) {
    // When no back button shows, an 8dp spacer keeps the title off the edge.
    if (showBack) {
        val label = t("manuscripts")
        IconButton(
            onClick = { model.select(null) },
            modifier = Modifier.semantics { contentDescription = label }
        ) {
            // The button's description comes from its semantics modifier, so the icon gives none
            // of its own.
            Icon(RespondIcons.back, null, tint = c.accent)
        }
    } else {
        Spacer(Modifier.width(8.dp))
    }
}

/**
 * "More" button of the top bar; [label] is its accessibility description.
 */
@Composable
private fun MoreButton(label: String, c: RespondColors, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = label }
    ) {
        Icon(RespondIcons.more, null, tint = c.accent)
    }
}

/** Closes the overflow menu, then opens the project's document. */
private fun openDocumentFromMenu(project: ProjectModel, menu: MutableState<Boolean>) {
    // The menu state is cleared first, and only then is the document opened.
    menu.value = false
    project.openDocument()
}

/** Label of the destructive "delete" menu entry. */
@Composable
private fun DeleteLabel(c: RespondColors) {
    Text(t("delete"), color = c.danger)
}

@Composable
private fun DocumentCard(project: ProjectModel, view: RespondView) {
    val c = LocalColors.current
    Card {
        DocumentCardContent(project, view, c)
    }
}

@Composable
private fun ColumnScope.DocumentCardContent(project: ProjectModel, view: RespondView, c: RespondColors) {
    // Falls back to a generic title when the project has no document name. Only a real name, being
    // user text, makes the heading follow its own direction, and the comments' progress, when
    // present, trails it.
    CardHeading(
        text = project.project.documentName ?: t("documentTitle"),
        trailing = view.comments?.progress,
        fromContent = project.project.documentName != null,
    )
    project.documentMessage?.let {
        Text(text = it, style = MaterialTheme.typography.bodySmall, color = c.ink2)
    }
    view.comments?.let { comments ->
        if (comments.groups.isEmpty()) {
            Text(
                text = t("commentsEmpty"),
                color = c.ink2,
            )
        }
        comments.groups.forEach { group ->
            Column {
                // Comments are grouped under their author, and a group with an empty author shows
                // a dash.
                Text(
                    text = group.author.ifEmpty { "—" },
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                    style = MaterialTheme.typography.titleSmall
                        .copy(fontWeight = FontWeight.SemiBold)
                        .ofContent(),
                    color = c.ink2,
                )
                group.comments.forEach { comment ->
                    key(comment.id) {
                        HorizontalDivider(color = c.line)
                        CommentCard(comment, project)
                    }
                }
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = t("documentPrivacy"),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall,
            color = c.ink2,
        )
        // Rereading is offered only when the document has a location to read from.
        if (project.project.documentLocation != null) {
            Spacer(Modifier.width(8.dp))
            // Read once, so the accessibility description and the visible label use the same
            // string.
            val label = t("documentReread")
            QuietButton(
                onClick = { project.reread() },
                modifier = Modifier.semantics { contentDescription = label },
            ) {
                Text(text = t("documentReread"), style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.width(Space.xxs))
                Icon(
                    imageVector = Icons.Default.FolderOpen,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}

// The round's body sits in a selection container so its text can be copied.
@Composable
private fun roundContentSelection(round: RespondView.Round, c: RespondColors) {
    SelectionContainer { roundContentIntro(round, c) }
}

// Shows the text split on blank lines, one paragraph per line of the column;
// quiet text uses the secondary ink.
@Composable
private fun paragraphsContent(text: String, quiet: Boolean, c: RespondColors) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Splits on the exact sequence of two newlines. "A\n\nB\nC" gives "A" and "B\nC", keeping
        // single line breaks inside a paragraph, while "A\n\n\nB" gives "A" and "\nB". An empty
        // text still yields one empty Text.
        for (part in text.split("\n\n")) Text(
            part,
            style = MaterialTheme.typography.bodyLarge.ofContent(),
            color = if (quiet) c.ink2 else c.ink,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun statusMenuLabel(core: RespondCore, value: String) {
    // Shows the core's display name for a status value.
    Text(core.statusName(value))
}

private fun selectStatus(change: (String) -> Unit, value: String, shown: MutableState<Boolean>) {
    // The menu is hidden before the change is applied.
    shown.value = false
    change(value)
}

@Composable
private fun statusItemIcon(value: String, c: RespondColors) {
    // An 18dp icon tinted with the status's own colour.
    Icon(
        RespondIcons.status(value), null,
        Modifier.size(18.dp), tint = c.status(value),
    )
}

@Composable
private fun pointCardMoreIcon(c: RespondColors) {
    Icon(RespondIcons.more, null, tint = c.ink2)
}

@Composable
private fun ColumnScope.pointCardMenu(point: RespondView.Point, project: ProjectModel, menu: MutableState<Boolean>) {
    // The merge item appears only for points marked mergeable, while split is offered for every
    // point.
    if (point.mergeable) {
        // Remembered per project and point, so a new point value yields a fresh action; it closes
        // the menu, then asks the project to merge this point by id.
        val actionMerge = remember(project, point) {
            {
                menu.value = false
                project.merge(point.id)
            }
        }
        DropdownMenuItem(
            { Text(t("mergePoint")) },
            actionMerge,
            leadingIcon = { Icon(RespondIcons.mergeUp, null) },
        )
    }
    // Same pattern for split: close the menu first, then split this point by id.
    val actionSplit = remember(project, point) {
        {
            menu.value = false
            project.split(point.id)
        }
    }
    DropdownMenuItem({ Text(t("splitPoint")) }, actionSplit, leadingIcon = { Icon(RespondIcons.scissors, null) })
}

private fun setPointStatus(project: ProjectModel, point: RespondView.Point, status: String) {
    project.setStatus(point.id, status)
}

private fun setPointNote(project: ProjectModel, point: RespondView.Point, note: String) {
    project.setNote(point.id, note)
}

private fun setStatusDescription(label: String, receiver: SemanticsPropertyReceiver) {
    // Sets the accessibility description on the given semantics receiver.
    receiver.contentDescription = label
}

// One item per known status; the current status gets a trailing mark.
@Composable
private fun ColumnScope.statusMenuItems(
    core: RespondCore,
    status: String,
    change: (String) -> Unit,
    shown: MutableState<Boolean>,
    c: RespondColors,
) {
    // One item per status, in the core's order. Only the current status gets a check mark as
    // trailing icon, and each click lambda is remembered per change callback and value.
    for (value in core.statuses) {
        DropdownMenuItem(
            text = { statusMenuLabel(core, value) },
            onClick = remember(change, value) { { selectStatus(change, value, shown) } },
            leadingIcon = { statusItemIcon(value, c) },
            trailingIcon = if (value == status) { { Text("\u2713") } } else null,
        )
    }
}

private fun noteFieldChanged(
    commit: (String) -> Unit,
    text: MutableState<String>,
    value: String,
) {
    // The local state must be set because the field's value is read from it, so without this the
    // typed text would not show; commit then passes the same value out at once.
    text.value = value
    commit(value)
}

// Shows a placeholder while the note is empty, then the text field itself.
@Composable
private fun noteFieldContainer(
    c: RespondColors,
    text: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    Box(
        Modifier.fillMaxWidth()
            .background(c.soft, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // The placeholder is drawn first and the field after it, so the field lies on top; the
        // placeholder shows only while the text is empty.
        if (text.value.isEmpty()) {
            Text(t("pointNote"), color = c.ink2, style = MaterialTheme.typography.bodyMedium)
        }
        inner()
    }
}

/**
 * Runs the given content inside an AnimatedVisibilityScope without adding anything around it.
 */
@Composable
private fun AnimatedVisibilityScope.disclosureBody(
    content: @Composable () -> Unit,
) = content()

@Composable
private fun FlowRowScope.tableCopyButtons(
    project: ProjectModel,
    scope: CoroutineScope,
    copied: MutableState<Boolean>,
    c: RespondColors,
) {
    // Remembered per project and scope; copied is the caller's remembered state, read through each
    // time the lambda runs.
    val copy: () -> Unit = remember(project, scope) {
        {
            // Copies the table, shows the notice, then launches a timed hide. Each press launches
            // its own reset, so with presses 1000ms apart the first reset hides the notice 500ms
            // after the second press.
            project.copyTable()
            copied.value = true
            // Hide the "copied" notice again after a short while.
            scope.launch {
                delay(1500)
                copied.value = false
            }
        }
    }
    QuietButton(copy, Modifier.testTag("ui.table.copy")) {
        Text(t("copyTable"))
    }
    // The copied notice fades in and out with the copied flag.
    AnimatedVisibility(copied.value) {
        Text(t("copiedTable"), color = c.ink2, style = MaterialTheme.typography.bodySmall)
    }
}

// Body of the letter card: the heading, then either the letter's rounds and the
// paste/clear row, or the placeholder with the paste button.
@Composable
private fun ColumnScope.letterCardContent(
    view: RespondView,
    project: ProjectModel,
    c: RespondColors,
    onPaste: () -> Unit,
    onClear: () -> Unit,
) {
    // The heading carries the letter's progress, or none when no letter exists yet.
    CardHeading(t("letterTitle"), view.letter?.progress)
    val letter = view.letter
    if (letter != null) {
        // Once the project sets this message, it shows above the rounds with a check icon; null
        // hides it.
        val justSplit = project.justSplit
        if (justSplit != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    RespondIcons.checkCircle,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = c.ink2,
                )
                Text(justSplit, style = MaterialTheme.typography.bodySmall, color = c.ink2)
            }
        }
        for (round in letter.rounds) {
            // Keyed by round number so each disclosure keeps its open state with its round. A
            // titled round is collapsible and starts open only if it is the latest, while an
            // untitled one shows its content directly.
            key(round.round) {
                val title = round.title
                if (title != null) {
                    Disclosure(title, initiallyOpen = round.latest, strong = true) {
                        RoundContent(round, project)
                    }
                } else {
                    RoundContent(round, project)
                }
            }
        }
        FlowRow(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            letterCardPasteRow(onPaste, onClear, c)
        }
    } else {
        // Without a letter, the card offers only the placeholder text, the primary paste button
        // and a privacy note.
        Text(t("letterPlaceholder"), style = MaterialTheme.typography.bodyMedium, color = c.ink2)
        PrimaryButton(
            onPaste,
            modifier = Modifier.testTag("ui.letter.paste"),
        ) {
            Icon(RespondIcons.pencil, contentDescription = null, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(8.dp))
            Text(t("pasteLetter"))
        }
        Text(t("letterPrivacy"), style = MaterialTheme.typography.labelSmall, color = c.ink2)
    }
}

// The next round's paste button and the clear-letters button, placed by the caller's FlowRow.
@Composable
private fun letterCardPasteRow(onPaste: () -> Unit, onClear: () -> Unit, c: RespondColors) {
    // Both buttons hand control back to ProjectScreen, which raises the paste dialog or the clear
    // confirmation.
    QuietButton(onPaste, Modifier.testTag("ui.letter.next")) {
        IconLabel(RespondIcons.clipboard, t("letterNextRound"))
    }
    QuietButton(onClear, Modifier.testTag("ui.letter.clear")) {
        IconLabel(RespondIcons.trash, t("clearLetter"))
    }
}

// The intro paragraphs of a round.
@Composable
private fun roundContentIntro(round: RespondView.Round, c: RespondColors) {
    // One Text per intro paragraph, in secondary ink and spaced 8dp apart.
    Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        for (paragraph in round.intro) {
            Text(
                paragraph,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium.ofContent(),
                color = c.ink2,
            )
        }
    }
}

// The body of the table card: the copy-table hint and its chips.
@Composable
private fun ColumnScope.TableCardBody(
    c: RespondColors,
    project: ProjectModel,
    scope: CoroutineScope,
    copied: MutableState<Boolean>,
) {
    // The hint comes before a wrapping row that holds the copy button and its timed notice.
    Text(t("copyTableHint"), style = MaterialTheme.typography.bodyMedium, color = c.ink2)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) { tableCopyButtons(project, scope, copied, c) }
}
