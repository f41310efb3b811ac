/*
 * Renders one manuscript row of a lazy list: the title, an optional progress line, and a
 * background that marks the selected manuscript. A click hands the id to the model's select, and a
 * long press opens the row's dropdown menu. Two MutableState values are shared with the caller.
 * menuFor holds the id of the row whose menu is open, so at most one menu shows at a time.
 * deleting receives the id picked for deletion.
 */
package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.respond.core.Project

/**
 * The list calls invoke once per visible index. The index must lie within items, or items[index]
 * throws.
 */
internal class ManuscriptItemContent(
    private val items: List<Project>,
    private val model: RespondModel,
    private val colors: RespondColors,
    private val menuFor: MutableState<String?>,
    private val deleting: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val manuscript = items[index]
        // A row is highlighted only when its id equals the model's current selection. If the
        // selection is null, no row is highlighted.
        val selected = manuscript.id == model.selection

        Box {
            // Background and clickable come before padding, so both the tint and the touch area
            // cover the padded space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (selected) colors.soft else colors.surface)
                    // Long press opens the item's menu, a click selects the manuscript.
                    .combinedClickable(
                        onLongClick = remember(manuscript) { { menuFor.value = manuscript.id } },
                        onClick = remember(model, manuscript) { { model.select(manuscript.id) } },
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = manuscript.title,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium).ofContent(),
                    color = colors.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The second line appears only when the progress map has an entry for this id.
                // Otherwise the row shows the title alone.
                model.progress[manuscript.id]?.let { progress ->
                    Text(
                        text = progress,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.ink2,
                    )
                }
            }

            // Setting menuFor to another row's id closes this menu and opens that one. Dismissing
            // sets it to null and closes every menu.
            DropdownMenu(
                expanded = menuFor.value == manuscript.id,
                onDismissRequest = remember { { menuFor.value = null } },
            ) {
                manuscriptMenu(
                    manuscript = manuscript,
                    colors = colors,
                    menuFor = menuFor,
                    deleting = deleting,
                )
            }
        }

        // Each row, including the last, is followed by a divider.
        HorizontalDivider(color = colors.line)
    }
}

/**
 * The row's menu: "delete" closes the menu and sets [deleting] to the row's id; the caller asks
 * for confirmation.
 */
@Composable
private fun ColumnScope.manuscriptMenu(
    manuscript: Project,
    colors: RespondColors,
    menuFor: MutableState<String?>,
    deleting: MutableState<String?>,
) {
    // The icon has no content description, so the text label alone describes this entry to
    // accessibility services.
    DropdownMenuItem(
        text = { Text(t("delete"), color = colors.danger) },
        leadingIcon = { Icon(RespondIcons.trash, null, Modifier.size(18.dp), tint = colors.danger) },
        onClick = { menuFor.value = null; deleting.value = manuscript.id },
    )
}
