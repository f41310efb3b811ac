package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screen for one project: a fixed header with back, title, account box and overflow menu, a lazy
 * body with the letter and the conversation, and dialogs opened by local flags.
 */
@Composable
fun ProjectScreen(
    model: RespondModel,
    project: ProjectModel,
    onOpenSettings: () -> Unit,
    onOpenBilling: () -> Unit,
    onBack: () -> Unit,
) {
    val view by model.reading.collectAsState()
    val sending by model.sending.collectAsState()
    val streaming by model.streaming.collectAsState()
    // These flags use remember, not rememberSaveable, so an open menu or dialog closes again after
    // a configuration change.
    var menu by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var pasting by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf(false) }
    // The letter panel's top edge in the scroll column.
    var letterTop by remember { mutableStateOf(0f) }
    // Keyed on project, so a different ProjectModel instance gets a fresh moveChrome.
    val moveChrome = remember(project) { project.moveChrome() }
    val c = LocalRespondColors.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .statusBarsPadding(),
    ) {
        // sticky header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.testTag("ui.project.back"),
            ) {
                Icon(RespondIcons.chevron(false), contentDescription = t("back"), tint = c.text)
            }
            Column(modifier = Modifier.weight(1f).padding(horizontal = 6.dp)) {
                Text(
                    view.project.name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, color = c.text),
                )
                // Only the "saas" edition shows the job progress tag and the remaining-drafts
                // count.
                if (edition() == "saas") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        JobTag(progress = view.progress)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            t("draftsRemainingAll", "n" to "${view.draftsRemaining}"),
                            style = TextStyle(fontSize = 11.sp, color = c.text3),
                        )
                    }
                }
            }
            RespondBox(onOpenSettings = onOpenSettings, counter = false, onOpenBilling = onOpenBilling)
            // The menu sits in the same Box as its button so it opens anchored to it.
            Box(contentAlignment = Alignment.TopStart) {
                // The button carries the label through semantics and the icon has none, so the
                // label is announced once.
                val more = t("more")
                IconButton(
                    onClick = { menu = true },
                    modifier = Modifier
                        .testTag("ui.project.more")
                        .semantics { contentDescription = more },
                ) {
                    Icon(
                        RespondIcons.more, contentDescription = null, tint = c.text2,
                        modifier = Modifier.size(22.dp),
                    )
                }
                // Each item closes the menu before it sets a dialog flag or acts.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { Text(t("renameProject")) },
                        onClick = {
                            menu = false
                            renaming = true
                        },
                        leadingIcon = { Icon(RespondIcons.pencil, null) },
                    )
                    DropdownMenuItem(
                        text = { Text(t("clearLetters")) },
                        onClick = {
                            menu = false
                            project.clearLetters()
                        },
                        leadingIcon = { Icon(RespondIcons.trash, null) },
                    )
                    // Pasting is offered only while a letter exists.
                    if (view?.letter != null) {
                        DropdownMenuItem(
                            text = { Text(t("pasteLetter")) },
                            onClick = {
                                menu = false
                                pasting = true
                            },
                            leadingIcon = { Icon(RespondIcons.paste, null) },
                        )
                    }
                    // The divider sets the destructive delete apart from the other actions.
                    HorizontalDivider()
                    DropdownMenuItem(
                        text = {
                            Text(
                                t("deleteThisProject"),
                                fontWeight = FontWeight.SemiBold,
                                color = c.danger,
                            )
                        },
                        onClick = {
                            menu = false
                            deleting = true
                        },
                        leadingIcon = { Icon(RespondIcons.trash, null, tint = c.danger) },
                    )
                }
            }
        }
        // scrolling body
        val inbox = remember(view.letter) { view.forLetter(view.letter) }
        // weight(1f) gives the body all the height below the header; the Box lets the pills float
        // over the list.
        Box(Modifier.weight(1f)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("ui.project.scroll"),
                contentPadding = PaddingValues(bottom = 12.dp),
            ) {
                // This zero-size first item records its y offset, so letterTop tracks the top of
                // the scroll content as it moves.
                item("letterTop") {
                    Box(Modifier.onGloballyPositioned { letterTop = it.positionInParent().y })
                }
                val l = view.letter
                // A null or empty letter leaves out the whole letter item.
                if (!l.isNullOrEmpty()) {
                    item("letter") {
                        // An empty background falls back to background1; a null result reaches
                        // paragraphs as -1.
                        val bj = view.background.ifEmpty { view.background1 }
                        // The geometry is rebuilt only when the letter, background or inbox
                        // changes, not on every recomposition.
                        val letterMan = remember(l, bj, inbox) {
                            ManuscriptGeometry.make(
                                ManuscriptShell.paragraphs(l, bj ?: -1).joinToString(separator = "\n\n"),
                                false,
                                emptySet(),
                                emptySet(),
                                inbox,
                            )
                        }
                        Box(Modifier.draggableRailEdge { moveChrome.areaPress(it) }) {
                            Void(text = view.svText) {
                                moveChrome.letterPress()
                                // A reply starts only when canDraft allows it, and it targets the
                                // lowest missing slot as a Long.
                                if (moveChrome.canDraft())
                                    model.runReply(project.project.id, view.lowestMissingSlot().toLong())
                            }
                        }
                    }
                }
                // The count leaves letters out: for 5 entries of which 2 are letters, the label
                // reads "… · 3".
                item("head") {
                    GroupHead(
                        label = t("conversation") + (if (view.project.entries.isEmpty()) "" else " · ${view.project.entries.count { !it.kind.isLetter }}"),
                        first = is_empty(view.project.entries),
                    )
                }
                if (view.project.entries.isEmpty()) {
                    item("empty") {
                        Text(
                            t("emptyBody"), textAlign = TextAlign.Center,
                            style = TextStyle(fontSize = 12.5.sp, color = c.text3),
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                        )
                    }
                } else {
                    // color-matched cardbox: replies right, inbox left
                    items(items = view.project.entries, key = { entryKey(it) }) { entry ->
                        val m = entry as? ProEntry.Msg ?: return@items
                        val by = m.by.ifEmpty { "" }
                        // User and Assistant cards open the reply window on tap; Chat cards take
                        // no tap.
                        when (entry.msg.kind) {
                            // Only the "assistant" role is italic, and an empty role opens the
                            // window as "user".
                            MK.User, MK.Assistant ->
                                CardBox(
                                    side = CardSide.Reply, by = by,
                                    manuscript = entry.msg.raw, reason = null,
                                    italicBody = entry.msg.role == "assistant",
                                    onTap = {
                                        ReplyWindow.open(
                                            rs = project.project.id,
                                            m = entry.msg.raw.orEmpty(),
                                            role = entry.msg.role.ifEmpty { "user" },
                                            fontPx = readerFontPx(c.fontSize),
                                        )
                                    },
                                )
                            MK.Chat ->
                                CardBox(
                                    side = CardSide.Reply, by = by,
                                    manuscript = entry.msg.raw, reason = null, italicBody = false,
                                    help = true, onTap = null, // no book for plural address
                                )
                        }
                        // The timestamp line is drawn only when the stamp is not empty.
                        if (entry.stamp.isNotEmpty())
                            Text(
                                entry.stamp,
                                style = TextStyle(fontSize = 10.sp, color = Color.White.copy(alpha = 0.55f)),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            )
                    }
                }
                // The status row goes after the last entry and before the bottom spacer.
                if (isGenerating(sending, streaming, view.writeOut)) {
                    item("generating") { GeneratingStatus() }
                }
                // Added to the 12dp content padding, this leaves 32dp below the last item.
                item("padding") { Spacer(Modifier.height(20.dp)) }
            }
            // The pills overlay the list; the exchange total and hasExchanges both come from
            // lowestMissingSlot, so zero hides the exchange controls.
            ScrollJumpPills(
                hasParent = view.project.id.isNotEmpty(),
                atLetter = false, mid = false,
                hasDrafts = view.hasSlot,
                draftIdx = 0, draftTotal = 0,
                hasExchanges = view.lowestMissingSlot() > 0,
                exIdx = 0,
                exTotal = view.lowestMissingSlot().toInt(),
                onParent = onBack,
                onTop = { moveChrome.return_home() },
                onLetter = {
                    back_slot = null
                    hero_pulse++
                },
                onDrafts = { moveChrome.areaEdge(1) },
                onDraft = {},
                onTurn = {},
                onOldest = { moveChrome.areaPress(EA) },
                onNewest = { moveChrome.areaPress(ride) },
                onExchanges = { moveChrome.areaPress(0) },
                onExchange = {},
            )
        }
    }

    // dialogs
    if (pasting) {
        // The sheet opens with the current letter, and saving closes it before the paste is
        // applied.
        ReplySheet(initial = view.letter, onSave = {
            pasting = false
            project.paste(it)
        }, onCancel = { pasting = false
        })
    }
    if (renaming) {
        // Both callbacks clear the flag first, so the dialog leaves on the next recomposition.
        RenameProjectDialog(view.project.name, onBody = {
            renaming = false
            project.rename(it)
        }, onCancel = { renaming = false
        })
    }
    if (deleting) {
        // Deletion goes through the shared model by project id, not through the ProjectModel.
        ConfirmDeleteProject(view.project.name, onBody = {
            deleting = false
            model.delete(project.project.id)
        }, onCancel = { deleting = false
        })
    }
    if (clearing) {
        ConfirmClearLetters(
            abort = { clearing = false
            },
        ) {
            clearing = false
            project.clearLetters()
        }
    }
}

private val EA: Int = -1

private val ride: Int = -2

/**
 * This is file-level, not Compose state, so every ProjectScreen shares it for the life of the
 * process.
 */
private var back_slot: Any? = null

/**
 * Raised by one on each onLetter tap; being a plain var, the change does not recompose anything.
 */
private var hero_pulse: Int = 0
