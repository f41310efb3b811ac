package com.bradania.respond.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the settings dialog: a top bar above a scrolling list of cards.
@Composable
private fun settingsDialogContent(
    onDismiss: () -> Unit,
    model: RespondModel,
    platform: RespondPlatform,
    c: RespondColors,
) = Column(Modifier.fillMaxSize()) {
    TopBar(t("settings"), {}, {
        settingsDialogTopBarContent(onDismiss, c)
    })
    // Only this column scrolls, so the top bar stays fixed above the cards.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Card and footer share an inner column so the footer sits 6dp under its card instead of
        // taking the 20dp gap between sections.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Card {
                settingsDialogShareCard(model, this)
            }
            Text(
                t("shareFooter"),
                color = c.ink2,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }

        Card { settingsDialogThemeCard(c, this) }

        Card { settingsDialogPlatformCard(platform, model, c, this) }

        // The family section is only shown when the platform lists other apps.
        if (platform.familyApps.isNotEmpty()) {
            // The header and its card are grouped so they stay 6dp apart, while the whole section
            // keeps the 20dp gap from its neighbours.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    t("familyHeader"),
                    color = c.ink2,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
                Card { settingsDialogFamilyCard(platform, c, model, this) }
            }
        }

        Card { settingsDialogAboutCard(c, platform, this) }

    }
}
