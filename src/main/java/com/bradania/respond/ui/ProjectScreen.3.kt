package com.bradania.respond.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondView

@Composable
private fun LetterCard(project: ProjectModel, view: RespondView, onPaste: () -> Unit, onClear: () -> Unit) {
    val c = LocalColors.current
    Card {
        letterCardContent(view, project, c, onPaste, onClear)
    }
}

// ---- Round content ----

@Composable
private fun RoundContent(round: RespondView.Round, project: ProjectModel) {
    val c = LocalColors.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // An empty intro shows no disclosure at all.
        if (round.intro.isNotEmpty()) Disclosure(t("sectionLetter"), false, false) { roundIntroContent(round, c) }

        for (section in round.sections) {
            Column {
                Text(
                    section.title,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    color = c.ink2,
                    modifier = Modifier.padding(top = 6.dp, bottom = 2.dp)
                )
                for (point in section.points) {
                    // Keying by id keeps each card's remembered state with its point when points
                    // are added, removed or reordered, rather than with its position in the list.
                    key(point.id) {
                        // The divider sits inside the key so it moves with its card; every point,
                        // including the first, gets one above it.
                        HorizontalDivider(color = c.line)
                        PointCard(point, project)
                    }
                }
            }
        }
    }
}
