package com.bradania.respond.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondView

@Composable
private fun ColumnScope.DocumentCardContent(project: ProjectModel, view: RespondView, c: RespondColors) {
    // The title falls back to a generic label, and the header marks the card as file-backed only
    // when a document name exists.
    CardHeading(
        title = project.project.documentName ?: t("documentTitle"),
        progress = view.comments?.progress,
        fileBacked = project.project.documentName != null,
    )
    project.documentMessage?.let {
        Text(text = it, style = MaterialTheme.typography.bodySmall, color = c.ink2)
    }
    view.comments?.let { comments ->
        if (comments.groups.isEmpty()) {
            Text(
                text = t("commentsEmpty"),
                color = c.ink2,
            )
        }
        comments.groups.forEach { group ->
            Column {
                Text(
                    text = group.author.ifEmpty { "—" },
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                    style = MaterialTheme.typography.titleSmall
                        .copy(fontWeight = FontWeight.SemiBold)
                        .ofContent(),
                    color = c.ink2,
                )
                // Keying by comment id keeps each card's composition state with its comment when
                // comments are added, removed or reordered.
                group.comments.forEach { comment ->
                    key(comment.id) {
                        HorizontalDivider(color = c.line)
                        CommentCard(comment, project)
                    }
                }
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight lets the privacy note take the leftover width, pushing the button to the row's
        // end.
        Text(
            text = t("documentPrivacy"),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall,
            color = c.ink2,
        )
        // Rereading is offered only when the document has a location to read from.
        if (project.project.documentLocation != null) {
            Spacer(Modifier.width(8.dp))
            val label = t("documentReread")
            QuietButton(
                onClick = { project.reread() },
                modifier = Modifier.semantics { contentDescription = label },
            ) {
                Text(text = t("documentReread"), style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.width(Space.xxs))
                // The button's semantics already carry the label, so the icon is left undescribed.
                Icon(
                    imageVector = Icons.Default.FolderOpen,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
