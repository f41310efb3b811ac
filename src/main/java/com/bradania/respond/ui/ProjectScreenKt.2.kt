package com.bradania.respond.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// This file shows part of the ProjectScreenKt class: the body of the card that holds the
// copy-table hint and its chips, which TableCard declares elsewhere in the class.
// Members used here, declared in other parts:
//   private fun TableCard(project: ProjectModel, initiallyCopied: Boolean)
//   private fun TableCardFlowContent(project: ProjectModel, scope: CoroutineScope, copied: MutableState<Boolean>, c: RespondColors, scope2: FlowRowScope)

@Composable
private fun ColumnScope.TableCardBody(
    c: RespondColors,
    project: ProjectModel,
    scope: CoroutineScope,
    copied: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The hint sits above the chips because this body runs in the caller's ColumnScope.
    Text(t("copyTableHint"), style = MaterialTheme.typography.bodyMedium, color = c.ink2)
    // Chips wrap onto new rows when the card is narrow, 12dp apart in a row and 6dp between rows.
    // The FlowRowScope goes on as this, and copied is the caller's own state, so a chip's change
    // reaches the caller.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { TableCardFlowContent(project, scope, copied, c, this) }
}
