package com.bradania.respond.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondView

// Body of the letter card: the heading, then either the letter's rounds and the
// paste/clear row, or the placeholder with the paste button.
@Composable
private fun ColumnScope.letterCardContent(
    view: RespondView,
    project: ProjectModel,
    c: RespondColors,
    onPaste: () -> Unit,
    onClear: () -> Unit,
) {
    CardHeading(t("letterTitle"), view.letter?.progress)
    val letter = view.letter
    if (letter != null) {
        val justSplit = project.justSplit
        // The confirmation line appears above the rounds only while justSplit is set.
        if (justSplit != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative: the text beside it carries the meaning, so it has no
                // content description.
                Icon(
                    RespondIcons.checkCircle,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = c.ink2,
                )
                Text(justSplit, style = MaterialTheme.typography.bodySmall, color = c.ink2)
            }
        }
        for (round in letter.rounds) {
            // Keying by the round value keeps each round's composition, including its Disclosure
            // open or closed state, attached to that round when rounds are added or reordered,
            // rather than to its position in the list.
            key(round.round) {
                val title = round.title
                if (title != null) {
                    // Only the latest round starts expanded. A round without a title is drawn
                    // inline with no Disclosure, so it is always visible.
                    Disclosure(title, initiallyOpen = round.latest, strong = true) {
                        RoundContent(round, project)
                    }
                } else {
                    RoundContent(round, project)
                }
            }
        }
        // SpaceBetween pushes the paste and clear items to opposite edges. On narrow widths they
        // wrap onto a new line, 4dp apart.
        FlowRow(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            letterCardPasteRow(onPaste, onClear, c)
        }
    } else {
        Text(t("letterPlaceholder"), style = MaterialTheme.typography.bodyMedium, color = c.ink2)
        PrimaryButton(
            onPaste,
            modifier = Modifier.testTag("ui.letter.paste"),
        ) {
            Icon(RespondIcons.edit, contentDescription = null, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(8.dp))
            Text(t("pasteLetter"))
        }
        Text(t("letterPrivacy"), style = MaterialTheme.typography.labelSmall, color = c.ink2)
    }
}

// The intro paragraphs of a round.
@Composable
private fun roundContentIntro(round: RespondView.Round, c: RespondColors) {
    Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        for (paragraph in round.intro) {
            Text(
                paragraph,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium.ofContent(),
                color = c.ink2,
            )
        }
    }
}
