package com.bradania.respond.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondCore
import com.bradania.respond.core.RespondView

// The round's body sits in a selection container so its text can be copied.
@Composable
private fun roundContentSelection(round: RespondView.Round, c: RespondColors) {
    SelectionContainer { roundContentInner(round, c) }
}

// Shows the text split on blank lines, one paragraph per line of the column;
// quiet text uses the secondary ink.
@Composable
private fun paragraphsContent(text: String, quiet: Boolean, c: RespondColors) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Splits only on exactly two newlines, so "a\n\n\nb" gives "a" and "\nb", and four
        // newlines in a row give an empty paragraph. Empty text still shows one empty row.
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
    Text(core.statusName(value))
}

private fun selectStatus(change: (String) -> Unit, value: String, shown: MutableState<Boolean>) {
    // Hides the menu before reporting the choice, in the same order as the point card actions.
    shown.value = false
    change(value)
}

@Composable
private fun statusItemIcon(value: String, c: RespondColors) {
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
    if (point.mergeable) {
        // Keyed on project and point, so the lambda is rebuilt when either changes and never acts
        // on a stale point id.
        val actionMerge = remember(project, point) {
            {
                // The menu is closed before the merge runs, so it is already hidden when the
                // project changes.
                menu.value = false
                project.merge(point.id)
            }
        }
        DropdownMenuItem(
            { Text(Strings.mergePoint) },
            actionMerge,
            leadingIcon = { Icon(RespondIcons.merge, null) },
        )
    }
    // Split is always offered, while merge is offered only for mergeable points.
    val actionSplit = remember(project, point) {
        {
            menu.value = false
            project.split(point.id)
        }
    }
    DropdownMenuItem({ Text(Strings.splitPoint) }, actionSplit, leadingIcon = { Icon(RespondIcons.split, null) })
}

private fun setPointStatus(project: ProjectModel, point: RespondView.Point, status: String) {
    project.setStatus(point.id, status)
}

private fun setPointNote(project: ProjectModel, point: RespondView.Point, note: String) {
    project.setNote(point.id, note)
}

/**
 * Overwrites any content description already set on this receiver.
 */
private fun setStatusDescription(label: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = label
}
