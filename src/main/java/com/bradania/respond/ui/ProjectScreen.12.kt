package com.bradania.respond.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// One item per known status; the current status gets a trailing mark.
@Composable
private fun ColumnScope.statusMenuItems(
    core: RespondCore,
    status: String,
    change: (String) -> Unit,
    shown: MutableState<Boolean>,
    c: RespondColors,
) {
    for (value in core.statuses) {
        DropdownMenuItem(
            text = { statusMenuLabel(core, value) },
            onClick = remember(change, value) { { statusMenuSelect(change, value, shown) } },
            leadingIcon = { statusMenuItemText(value, c) },
            trailingIcon = if (value == status) { { Text("\u2713") } } else null,
        )
    }
}

private fun noteFieldChanged(
    commit: (String) -> Unit,
    text: MutableState<String>,
    value: String,
) {
    // The field text is set before commit runs, so the field shows the typed value whatever commit
    // does.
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
        // Box stacks its children in order, so the placeholder is drawn first and the field is
        // drawn over it.
        if (text.value.isEmpty()) {
            Text(t("pointNote"), color = c.ink2, style = MaterialTheme.typography.bodyMedium)
        }
        inner()
    }
}

/**
 * Runs content unchanged; the receiver only limits calls to inside an AnimatedVisibility block.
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
    val copy: () -> Unit = remember(project, scope) {
        {
            project.copyTable()
            copied.value = true
            // Hide the "copied" notice again after a short while.
            scope.launch {
                // The notice stays visible for 1500 ms after a copy.
                delay(1500)
                copied.value = false
            }
        }
    }
    QuietButton(copy, Modifier.testTag("ui.table.copy")) {
        Text(t("copyTable"))
    }
    AnimatedVisibility(copied.value) {
        Text(t("copiedTable"), color = c.ink2, style = MaterialTheme.typography.bodySmall)
    }
}
