package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.bradania.respond.core.RespondView

// CommentCard draws one comment with its anchor, text, replies, actions and note field.
// It uses these members, declared elsewhere in this file:
//   @Composable private fun Paragraphs(text: String, quiet: Boolean)
//   @Composable private fun NoteField(note: String, commit: (String) -> Unit)
//   @Composable private fun CommentActions(comment: RespondView.Comment, project: ProjectModel, c: RespondColors, scope: FlowRowScope)
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CommentCard(comment: RespondView.Comment, project: ProjectModel) {
    val c = LocalColors.current
    // Only "done" and "no-change" count as sent and mute the comment text; any other status,
    // including empty, shows it at full strength.
    val sent = comment.status == "done" || comment.status == "no-change"
    Column(
        Modifier.padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An empty anchor drops the whole quote row, bar included.
        if (comment.anchor.isNotEmpty()) {
            // Intrinsic min height makes the row as tall as the quoted text, so the 3dp bar's
            // fillMaxHeight matches the text instead of collapsing or stretching.
            Row(Modifier.height(IntrinsicSize.Min)) {
                Box(Modifier.width(3.dp).fillMaxHeight().background(c.mark))
                // Long anchors are cut to three lines with an ellipsis.
                Text(
                    comment.anchor,
                    modifier = Modifier.weight(1f).padding(start = 10.dp),
                    style = MaterialTheme.typography.bodySmall.ofContent(),
                    color = c.ink2,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Paragraphs(comment.text, quiet = sent)
        // Each reply: the author in bold (a dash when unnamed), then the reply text.
        for (reply in comment.replies) {
            val who = reply.author
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append(who.ifEmpty { "—" })
                    }
                    append("  ")
                    append(reply.text)
                },
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
                style = MaterialTheme.typography.bodySmall.ofContent(),
                color = c.ink2,
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The flow row's scope is passed in explicitly because CommentActions takes it as a
            // parameter rather than being called as a FlowRowScope extension.
            CommentActions(comment, project, c, this)
        }
        // Each commit sends a "respond_note" action keyed by the comment id with the entered text.
        NoteField(comment.note) { project.act("respond_note", id = comment.id, text = it) }
    }
}
