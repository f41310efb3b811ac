package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

// Editable note text field in the theme's ink and accent colours; every edit is
// reported through the commit callback.
@Composable
private fun NoteField(note: String, commit: (String) -> Unit) {
    val c = LocalColors.current
    // The text is seeded from note only on first composition, so a different note passed in later
    // does not replace what the field shows.
    var text by remember { mutableStateOf(note) }
    // Edits go to local state before commit, so typed text appears at once even if the caller
    // never passes the new value back as note.
    BasicTextField(
        value = text,
        onValueChange = {
            text = it
            commit(it)
        },
        maxLines = 6,
        textStyle = MaterialTheme.typography.bodyMedium.ofContent().copy(color = c.ink),
        cursorBrush = SolidColor(c.accent),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(c.inputBg)
                    .border(1.dp, c.border, RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) { inner() }
        }
    )
}
