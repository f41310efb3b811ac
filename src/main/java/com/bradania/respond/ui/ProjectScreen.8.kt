package com.bradania.respond.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Card for the project's table; [initiallyCopied] seeds the "copied" state.
 */
@Composable
private fun TableCard(project: ProjectModel, initiallyCopied: Boolean) {
    val c = LocalColors.current
    val scope = rememberCoroutineScope()
    // remember reads initiallyCopied only on first composition, so a later change to that argument
    // does not reset copied.
    var copied by remember { mutableStateOf(initiallyCopied) }
    Card {
        Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(t("table"), color = c.ink, modifier = Modifier.weight(1f))
            // copied turns true only after copyTable() returns without throwing. The scope belongs
            // to this composition, so a copy still running when the card leaves is cancelled and
            // the label stays unchanged.
            IconButton(onClick = { scope.launch { project.copyTable(); copied = true } }) {
                // Nothing sets copied back to false, so "copied" stays shown for as long as the
                // card is kept.
                Text(t(if (copied) "copied" else "copy"), color = c.accent)
            }
        }
    }
}

/**
 * Navigation icon of the project screen's top bar: a back button to the
 * manuscript list, or a small spacer when there is nowhere to go back to.
 */
@Composable
private fun BackNavigation(showBack: Boolean, model: RespondModel, c: RespondColors) {
    if (showBack) {
        val label = t("manuscripts")
        IconButton(
            onClick = { model.select(null) },
            modifier = Modifier.semantics { contentDescription = label }
        ) {
            // The button's semantics carry the label, so the icon has no description of its own.
            Icon(RespondIcons.Back, null, tint = c.accent)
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
        Icon(RespondIcons.More, null, tint = c.accent)
    }
}

/** Closes the overflow menu, then opens the project's document. */
private fun openDocumentFromMenu(project: ProjectModel, menu: MutableState<Boolean>) {
    // The menu is closed first, so it stays closed even if openDocument() throws.
    menu.value = false
    project.openDocument()
}

/** Label of the destructive "delete" menu entry. */
@Composable
private fun DeleteLabel(c: RespondColors) {
    Text(t("delete"), color = c.danger)
}
