package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondView

@Composable
private fun PointCard(point: RespondView.Point, project: ProjectModel) {
    val c = localColors.current
    // Open state is remembered per card, so it survives recomposition but not recreation of the
    // composition.
    var menu by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Label, place, status and the menu icon on one line.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // RoundedCornerShape(50) means 50% corners, giving a pill; background and border use
            // the same shape so their edges match.
            Text(
                point.label,
                color = c.ink,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier
                    .background(c.soft, RoundedCornerShape(50))
                    .border(1.dp, c.line, RoundedCornerShape(50))
                    .padding(horizontal = 7.dp, vertical = 3.dp),
            )
            // The weighted Box takes all width left after the label, status and icon, so a long
            // place is cut to one line with an ellipsis. It stays even when the place is empty,
            // which keeps the status and icon pushed to the right edge.
            Box(Modifier.weight(1f)) {
                if (point.place.isNotEmpty()) {
                    Text(
                        point.place,
                        color = c.ink2,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            StatusMenu(point.status) { onStatusChange(project, point, it) }
            // A small icon that pops a DropdownMenu.
            Box {
                val desc = t("more")
                IconButton(
                    onClick = { menu = true },
                    modifier = Modifier
                        .size(36.dp)
                        .semantics { contentDescription = desc },
                ) {
                    menuIconContent(c)
                }
                // The menu sits in the same Box as the button so it opens anchored to the icon.
                DropdownMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                ) {
                    // Items get a callback that closes the menu once one is chosen.
                    menuItems(point, project) { menu = false }
                }
            }
        }

        // The point's text, selectable for copying; dimmed once done or unchanged.
        Paragraphs(
            point.text,
            quiet = point.status == "done" || point.status == "no-change",
        )

        // Editable note for the point.
        NoteField(point.note) { onNoteChange(project, point, it) }
    }
}
@Composable
private fun Paragraphs(text: String, quiet: Boolean) {
    val c = localColors.current
    SelectionContainer {
        paragraphsContent(text, quiet, c)
    }
}
