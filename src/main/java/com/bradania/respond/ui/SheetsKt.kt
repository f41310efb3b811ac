package com.bradania.respond.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bradania.respond.core.FamilyApp

// A clickable row: leading icon, label and an external-link icon.
@Composable
private fun LinkRow(icon: ImageVector, text: String, onClick: () -> Unit) {
    val c = LocalColors.current
    // Clickable comes before padding, so the vertical padding is part of the touch area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = c.accent)
        Spacer(Modifier.width(12.dp))
        // The label takes all spare width, which pushes the external-link icon to the end edge.
        Text(text, Modifier.weight(1f), color = c.accent)
        Icon(RespondIcons.external, null, Modifier.size(16.dp), tint = c.ink2)
    }
}

// One family app: name, line and a button that opens the app or its store page.
@Composable
private fun FamilyRow(model: RespondModel, app: FamilyApp) {
    val c = LocalColors.current
    val platform = model.platform
    // The install check runs once per app and is kept across recompositions, so an install or
    // removal made while this row is shown is not picked up until the row leaves composition or
    // gets a different app.
    val installed = remember(app) { platform.familyInstalled(app) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(t(app.nameKey), color = c.ink, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
        Text(t(app.lineKey), color = c.ink2, style = MaterialTheme.typography.bodyMedium)
        // Telemetry records the same cached installed value that picks the action, before the app
        // or store page is opened.
        QuietButton(
            onClick = {
                model.telemetry.familyOpened(app, installed)
                if (installed) platform.openFamilyApp(app) else platform.openUrl(platform.familyPage(app))
            },
            modifier = Modifier.padding(top = 4.dp),
        ) {
            Icon(if (installed) RespondIcons.check else RespondIcons.getApp, null, Modifier.size(18.dp), tint = c.ink)
            Spacer(Modifier.width(6.dp))
            Text(if (installed) t("family.open_app") else t("family.get_app"), color = c.ink)
        }
    }
}
