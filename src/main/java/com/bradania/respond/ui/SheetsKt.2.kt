package com.bradania.respond.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

// Save stays disabled while the entered name is blank.
@Composable
private fun renameSaveButton(save: (String) -> Unit, text: MutableState<String>, colors: RespondColors) =
    TextButton(onClick = { save(text.value) }, enabled = text.value.isNotBlank()) {
        Text(t("save"), color = colors.accent)
    }

/**
 * Cancel only calls onDismiss and leaves the typed text in state.
 */
@Composable
private fun renameCancelButton(onDismiss: () -> Unit, colors: RespondColors) =
    TextButton(onClick = onDismiss) { Text(t("cancel"), color = colors.accent) }

/**
 * Edits write to the same state the Save button reads, so typing toggles Save and Save receives
 * the text exactly as typed.
 */
@Composable
private fun renameField(colors: RespondColors, text: MutableState<String>) {
    // singleLine keeps a name to one line.
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it },
        textStyle = ofContent(LocalTextStyle.current),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = colors.accent,
            focusedBorderColor = colors.accent
        )
    )
}

@Composable private fun settingsCloseButton(onDismiss: () -> Unit, colors: RespondColors) =
    TextButton(onClick = onDismiss) { Text(t("close"), color = colors.accent, fontWeight = FontWeight.SemiBold) }

/**
 * Tests locate the switch by this tag, so renaming it breaks those lookups.
 */
@Composable
private fun ColumnScope.settingsShareSwitch(model: RespondModel) =
    ShareSwitch(model, Modifier.testTag("ui.settings.share"))

@Composable
private fun ColumnScope.settingsAboutText(colors: RespondColors) =
    Text(t("aboutBody"), color = colors.ink2, style = MaterialTheme.typography.bodyMedium)
