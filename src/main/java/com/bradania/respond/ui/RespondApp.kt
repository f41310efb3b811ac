/*
 * Lays out the window from the model's state on each recomposition. When model.updates.blocks is
 * set, the composition stops and RequiredUpdate is shown alone. Otherwise the measured width picks
 * one of two layouts: a 300 dp Sidebar beside the open project or StartPage, or one pane at a
 * time. The recommended-update notice is drawn over the panes. The paste and settings dialogs
 * follow flags on the model, which the Sidebar and StartPage buttons set and the dialogs'
 * callbacks clear.
 */
package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.common.AppUpdatePolicy

/**
 * The window content: the sidebar with the saved projects beside the open project or the start
 * page; a narrow window shows one pane at a time. A required update replaces everything.
 */
@Composable
fun RespondApp(model: RespondModel) {
    RespondTheme(model.core) {
        CompositionLocalProvider(LocalPlatform provides model.platform) {
            val c = LocalColors.current
            // Returning from the provider lambda skips the panes, the notice and both dialogs, so
            // while an update blocks, pastingNew and showsSettings show nothing even when set.
            if (model.updates.blocks) {
                RequiredUpdate(model, c)
                return@CompositionLocalProvider
            }
            BoxWithConstraints(Modifier.fillMaxSize().background(c.ground)) {
                val open = model.open
                // At 760 dp or wider both panes fit. An 800 dp window gets the 300 dp sidebar plus
                // roughly 500 dp of content, while a 700 dp window shows a single pane.
                if (maxWidth >= 760.dp) {
                    Row(Modifier.fillMaxSize()) {
                        Sidebar(model, c, Modifier.width(300.dp).fillMaxHeight(), startWhenEmpty = false)
                        VerticalDivider(color = c.line)
                        Box(Modifier.weight(1f).fillMaxHeight()) {
                            // Keying on the project id makes Compose drop ProjectScreen's
                            // remembered state when another project opens, rather than carrying it
                            // over. No back button is needed because the sidebar stays visible.
                            if (open != null) key(open.project.id) { ProjectScreen(model, open, showBack = false) } else StartPage(model, c)
                        }
                    }
                } else if (open != null) {
                    // Narrow with a project open: the project fills the window, and showBack gives
                    // the way back because the sidebar is hidden.
                    key(open.project.id) { ProjectScreen(model, open, showBack = true) }
                } else {
                    // Narrow with nothing open: the sidebar fills the window and shows StartPage
                    // when there are no projects. The wide layout passes false because StartPage
                    // already fills its right pane.
                    Sidebar(model, c, Modifier.fillMaxSize(), startWhenEmpty = true)
                }
                // Drawn after the panes so it sits over them at the bottom centre; null means
                // nothing is shown.
                model.updates.notice?.let { notice ->
                    UpdateNotice(model, notice, c, Modifier.align(Alignment.BottomCenter))
                }
            }
            // Dismissing only clears the flag, so pasteDraft is kept for the next opening. Split
            // clears both the flag and the draft before handing the text to newFromLetter.
            if (model.pastingNew) {
                PasteLetterDialog(
                    t("newFromLetter"),
                    model.pasteDraft,
                    onDismiss = { model.pastingNew = false },
                    split = { text ->
                        model.pastingNew = false
                        model.pasteDraft = ""
                        model.newFromLetter(text)
                    },
                )
            }
            if (model.showsSettings) SettingsDialog(model, onDismiss = { model.showsSettings = false })
        }
    }
}

/** The app's top bar, the new-project menu and the saved projects with their progress lines. */
@Composable
private fun Sidebar(model: RespondModel, c: RespondColors, modifier: Modifier, startWhenEmpty: Boolean) {
    // Recomposes the sidebar whenever the library's project list changes.
    val projects by model.library.projects.collectAsState()
    // adding opens the new-project menu. menuFor and deleting each hold a project id or null and
    // are shared with the rows; a non-null deleting brings up the confirmation below.
    val adding = remember { mutableStateOf(false) }
    val menuFor = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf<String?>(null) }
    Column(modifier.background(c.surface)) {
        TopBar(t("appName"), navigation = {
            IconButton(onClick = { model.showsSettings = true }) { Icon(RespondIcons.gear, t("settings"), tint = c.ink) }
        }, actions = {
            Box {
                IconButton(onClick = { adding.value = true }) { Icon(RespondIcons.plus, t("newProject"), tint = c.accent) }
                DropdownMenu(expanded = adding.value, onDismissRequest = { adding.value = false }) {
                    // Each item closes the menu before it acts, so the menu is gone by the time
                    // the dialog or the new project appears.
                    DropdownMenuItem(
                        text = ComposableSingletons.newFromLetterText,
                        leadingIcon = ComposableSingletons.clipboardIcon,
                        onClick = { adding.value = false; model.pastingNew = true },
                    )
                    DropdownMenuItem(
                        text = ComposableSingletons.newFromDocumentText,
                        leadingIcon = ComposableSingletons.docIcon,
                        onClick = { adding.value = false; model.newFromDocument() },
                    )
                    DropdownMenuItem(
                        text = ComposableSingletons.openSampleText,
                        leadingIcon = ComposableSingletons.sparklesIcon,
                        onClick = { adding.value = false; model.openSample() },
                    )
                }
            }
        })
        // Only the narrow layout swaps an empty list for StartPage; the wide layout shows the
        // empty list here.
        if (startWhenEmpty && projects.isEmpty()) {
            StartPage(model, c)
        } else {
            // row is called with each lazy item's scope and index.
            val row = ManuscriptItemContent(projects, model, c, menuFor, deleting)
            LazyColumn(Modifier.fillMaxSize()) {
                // Keyed by project id so a row keeps its state when projects are added, removed or
                // reordered.
                items(projects.size, key = { projects[it].id }) { index -> row(this, index) }
            }
        }
    }
    // Confirming clears deleting before model.delete, so the dialog closes along with the request.
    deleting.value?.let { id ->
        ConfirmDialog(t("deleteConfirm"), t("delete"),
            onDismiss = { deleting.value = null }, onConfirm = { deleting.value = null; model.delete(id) })
    }
}

/** The start page: the three ways to begin, and the share-usage switch. */
@Composable
private fun StartPage(model: RespondModel, c: RespondColors) {
    Box(Modifier.fillMaxSize().background(c.ground).padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 460.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(t("startTitle"), style = MaterialTheme.typography.headlineSmall, color = c.ink)
            Text(t("startBody"), style = MaterialTheme.typography.bodyMedium, color = c.ink2)
            // Only sets pastingNew; RespondApp shows the paste dialog from that flag.
            PrimaryButton(onClick = { model.pastingNew = true }, content = ComposableSingletons.clipboardButtonLabel)
            QuietButton(onClick = { model.newFromDocument() }, content = ComposableSingletons.docButtonLabel)
            TextButton(onClick = { model.openSample() }) {
                ComposableSingletons.sparklesIcon()
                ComposableSingletons.openSampleText()
            }
            ShareSwitch(model, Modifier.fillMaxWidth())
        }
    }
}

/** A required update: nothing but its title, message and the Update action. */
@Composable
private fun RequiredUpdate(model: RespondModel, c: RespondColors) {
    // There is no way to dismiss this screen: the only action is update(), which takes no
    // decision, unlike the notice's update(notice).
    Box(Modifier.fillMaxSize().background(c.ground).padding(24.dp), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 460.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(model.updateTexts.requiredTitle, style = MaterialTheme.typography.headlineSmall, color = c.ink)
            Text(model.updates.message(model.updateTexts), color = c.ink2)
            PrimaryButton(onClick = { model.updates.update() }) { Text(model.updateTexts.action) }
        }
    }
}

/** A recommended update's notice, with Update and Later. */
@Composable
private fun UpdateNotice(model: RespondModel, notice: AppUpdatePolicy.Decision, c: RespondColors, modifier: Modifier) {
    Box(modifier.widthIn(max = 520.dp).padding(16.dp)) {
        Card {
            CardHeading(model.updateTexts.availableTitle)
            // A decision without a version passes an empty string to the body.
            Text(model.updateTexts.availableBody(notice.version.orEmpty()), color = c.ink2)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryButton(onClick = { model.updates.update(notice) }) { Text(model.updateTexts.action) }
                QuietButton(onClick = { model.updates.dismissNotice() }) { Text(model.updateTexts.later) }
            }
        }
    }
}
