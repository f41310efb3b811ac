package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.respond.core.RespondView
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

@Composable
fun ProjectScreen(model: RespondModel, project: ProjectModel, showBack: Boolean) {
    val c = LocalColors.current
    var pasting by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    val view = project.view
    val scroll = rememberScrollState()
    // For 'letter' land at the live letter card; 'table' at the bottom.
    val scene = model.platform.launch.scene

    var letterTop by remember { mutableStateOf(0f) }
    // Keyed on whether a view exists, not on the view itself. It runs once when a view first
    // appears or the scene changes, not on every view update.
    LaunchedEffect(view != null, scene) {
        if (view == null || (scene != "letter" && scene != "table")) return@LaunchedEffect
        // Waits until the content is taller than the viewport, since scrolling before then does
        // nothing. If everything fits on screen, this suspends until the effect is cancelled and
        // no scroll happens.
        snapshotFlow { scroll.maxValue }.first { it > 0 }
        // letterTop and maxValue are read only after this pause, so the scroll uses their values
        // at that point.
        delay(300)
        if (scene != "letter") scroll.scrollTo(scroll.maxValue)
        else scroll.scrollTo(letterTop.toInt())
    }

    Column(Modifier.fillMaxSize().background(c.ground)) {
        TopBar(project.project.title, navigation = {
            if (showBack) IconButton(onClick = { model.goHome() }) {
                Icon(RespondIcons.chevronRight2, t("back"), Modifier.size(22.dp), tint = c.ink)
            }
        }, actions = {
            Box {
                IconButton(onClick = { menu = true }) {
                    Icon(RespondIcons.ellipsis, null, Modifier.size(22.dp), tint = c.ink3)
                }
                // Every item closes the menu before raising its dialog, so the two never show at
                // once.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text(t("newFromLetter")) },
                        leadingIcon = { Icon(RespondIcons.refresh, null, modifier = Modifier.size(18.dp), tint = c.ink3) },
                        onClick = { menu = false; pasting = true })
                    DropdownMenuItem(text = { Text(t("rename")) },
                        leadingIcon = { Icon(RespondIcons.edit, null, modifier = Modifier.size(18.dp), tint = c.ink3) },
                        onClick = { menu = false; renaming = true })
                    DropdownMenuItem(text = { Text(t("delete")) },
                        leadingIcon = { Icon(RespondIcons.trash, null, modifier = Modifier.size(18.dp), tint = c.danger) },
                        onClick = { menu = false; deleting = true })
                }
            }
        }, true)

        // Without a view only the top bar is drawn, but the menu dialogs still work.
        if (view != null) {
            Box(Modifier.fillMaxSize().verticalScroll(scroll), contentAlignment = Alignment.TopCenter) {
                Column(Modifier.widthIn(max = 780.dp).fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    if (project.project.sample) Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(RespondIcons.sparkles, null, Modifier.size(16.dp), tint = c.ink2)
                        Text(t("sampleNote"), color = c.ink2, style = MaterialTheme.typography.bodySmall)
                    }
                    // Shown when either comments or a document message is present.
                    if (project.project.comments != null || project.documentMessage != null) {
                        DocumentCard(project, view)
                    }
                    // The wrapper Box reports where the letter card is placed. letterTop is its y
                    // offset in pixels within the Column and is refreshed on every placement.
                    Box(Modifier.onPlaced { letterTop = it.positionInParent().y }) {
                        LetterCard(project, view, { pasting = true }, { clearing = true })
                    }
                    // The table appears only once there are rows.
                    if (view.rows > 0) TableCard(project, scene == "table")
                }
            }
        }
    }

    // The title depends on whether a letter already exists. Each dialog clears its flag before
    // acting, so it closes even if the action recomposes the screen.
    if (pasting) PasteLetterDialog(
        if (view?.letter == null) t("newFromLetter") else t("letterNextRound"),
        onDismiss = { pasting = false },
        onSave = { text -> pasting = false; project.markLetter(text) })
    // Inside this lambda, t is the new title and hides the t() text lookup.
    if (renaming) RenameDialog(project.project.title, onDismiss = { renaming = false }) { t ->
        renaming = false; project.rename(t)
    }
    if (deleting) ConfirmDialog(t("deleteConfirm"), t("delete"),
        onDismiss = { deleting = false }, onConfirm = { deleting = false; model.delete(project) })
    if (clearing) ConfirmDialog(t("clearLetterConfirm"), t("clearLetter"),
        onDismiss = { clearing = false }, onConfirm = { clearing = false; project.clearLetter() })
}

private val LetterTextFieldStyle = androidx.compose.ui.text.TextStyle(
    fontSize = 15.sp, lineHeight = 24.sp,
    fontWeight = androidx.compose.ui.text.font.FontWeight.W500)

private val LetterPinchTextStyle = androidx.compose.ui.text.TextStyle(
    fontSize = 24.sp,
    fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
    textDecoration = TextDecoration.Underline)

private val LetterNotDetectedTextStyle = androidx.compose.ui.text.TextStyle(
    fontSize = 15.sp, lineHeight = 24.sp)
