package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Tappable status chip; tapping it opens a dropdown for picking another status.
@Composable
private fun StatusMenu(status: String, change: (String) -> Unit) {
    val c = LocalColors.current; val core = LocalCore.current
    // The open flag lives in remember, so it resets to closed whenever the chip leaves
    // composition.
    val open = remember { mutableStateOf(false) }
    val col = c.status(status)
    val stateLabel = t("status") + ": " + core.statusName(status)
    Box(contentAlignment = Alignment.TopStart) {
        // clickable sits before padding, so the horizontal padding is part of the tap area;
        // heightIn keeps the pill at least 32dp tall.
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
            // Icons pass a null description because the pill's contentDescription already
            // announces the status.
            Icon(RespondIcons.status(status), null, modifier = Modifier.size(16.dp), tint = col)
            Text(core.statusName(status), style = MaterialTheme.typography.bodyMedium, color = c.ink)
            Icon(RespondIcons.upDown, null, modifier = Modifier.size(12.dp), tint = c.ink2)
        }
        // Sharing the Box with the chip anchors the menu to the chip's top-start corner.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            STATUSES.forEach { s ->
                val sc = c.status(s)
                DropdownMenuItem(
                    text = { Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(RespondIcons.status(s), null, modifier = Modifier.size(14.dp), tint = sc)
                        Spacer(Modifier.width(8.dp))
                        Text(core.statusName(s), style = MaterialTheme.typography.bodyMedium, color = c.ink)
                    } },
                    leadingIcon = { if (s == status) Icon(RespondIcons.statusAchieved, null, tint = c.teal) },
                    onClick = { change(s); open.value = false },
                )
            }
        }
    }
}
