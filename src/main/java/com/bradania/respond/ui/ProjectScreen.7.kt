package com.bradania.respond.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// A collapsible disclosure section: a clickable header row toggles content that animates open and closed.
@Composable
private fun Disclosure(title: String, initiallyOpen: Boolean, strong: Boolean, content: @Composable () -> Unit) {
    val colors = LocalColors.current
    // remember has no key, so initiallyOpen is read only on first composition and later changes to
    // it are ignored. The open state is also lost when this leaves composition or the
    // configuration changes.
    var open by remember { mutableStateOf(initiallyOpen) }
    Column {
        // clickable comes before padding, so the vertical padding is part of the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open = !open }
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the leftover width and pushes the chevron to the row's end.
            Text(
                title,
                style = if (strong) MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold) else MaterialTheme.typography.bodyMedium,
                color = if (strong) colors.ink else colors.ink2,
                modifier = Modifier.weight(1f),
            )
            Icon(imageVector = if (open) RespondIcons.chevronDown else RespondIcons.chevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.accent)
        }
        // Collapsed content leaves composition after the exit animation, so its remembered state
        // resets on reopen.
        AnimatedVisibility(visible = open) {
            content()
        }
    }
}
