package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Rounded sheet shown in a dialog: edge-to-edge on narrow screens,
 *  a centred panel filling ~90% of the viewport otherwise. */
@Composable
fun Sheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val c = RespondColors
    // Turning off the platform default width lets the dialog window span the whole screen;
    // otherwise the compact sheet could not go edge-to-edge.
    Dialog(onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Filling the window makes maxWidth the real viewport width, which the 600 dp test below
        // relies on.
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // On a phone the sheet goes edge-to-edge; on a wider screen it's a
            // rounded panel capped at 640 x 760 dp and ~90% of the viewport.
            val compact = maxWidth < 600.dp
            // Each cap comes before its fraction, so the smaller value wins. For example, a 900 x
            // 800 dp viewport gives min(810, 640) = 640 wide and min(720, 760) = 720 tall.
            Box(
                (if (compact) Modifier.fillMaxSize()
                 else Modifier.widthIn(max = 640.dp).fillMaxWidth(.9f)
                                   .heightIn(max = 760.dp).fillMaxSize(.9f))
                    .background(c.ground, RoundedCornerShape(if (compact) 0.dp else 14.dp)),
            ) { content() }
        }
    }
}

/** Sheet where the user pastes a letter's text and splits it. */
@Composable
fun PasteLetterDialog(onDismiss: () -> Unit, split: (String) -> Unit) {
    val c = RespondColors
    // Plain remember keeps the text across recompositions but not across activity recreation.
    var text by remember { mutableStateOf("") }
    Sheet(onDismiss) {
        Column(Modifier.padding(Pad.M), verticalArrangement = Arrangement.spacedBy(Pad.M)) {
            // FlowRow lets the two buttons wrap when translated labels do not fit on one line.
            FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                TextButton(onClick = onDismiss) { Text(t("cancel"), color = c.accent) }
                // Split is enabled only for non-blank text, but split receives the text exactly as
                // typed, untrimmed.
                TextButton(
                    onClick = { split(text) },
                    modifier = Modifier.testTag("ui.paste.split"),
                    enabled = text.isNotBlank()) {
                    // The colour follows the same isNotBlank check as enabled, so the label greys
                    // out exactly when the button is disabled.
                    Text(t("letterSplit"), color = if (text.isNotBlank()) c.accent else c.ink2,
                        fontWeight = FontWeight.SemiBold)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(Pad.M)) {
                Column {
                    Text(t("pasteLetterTitle"), style = RespondType.h3, color = c.ink,
                        modifier = Modifier.semantics { heading() })
                    Text(t("pasteLetterDesc"), style = RespondType.footnote, color = c.ink2)
                }
                Row(
                    Modifier.fillMaxWidth()
                        .background(c.amberSoft, RoundedCornerShape(7.dp))
                        .padding(10.dp, 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { Text(t("pasteLetterPrivacy"), style = RespondType.caption, color = c.ink) }
                // The height is fixed at 200 dp and maxLines caps the visible lines at 10, so
                // longer text scrolls inside the field.
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().height(200.dp),
                    placeholder = { Text(t("pasteLetterPlaceholder"), color = c.ink2) }, maxLines = 10,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = c.accent, unfocusedBorderColor = c.line,
                        focusedTextColor = c.ink, unfocusedTextColor = c.ink,
                        focusedContainerColor = c.ground,
                        unfocusedContainerColor = c.ground,
                        cursorColor = c.accent))
            }
        }
    }
}
