package com.bradania.respond.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// --- Dialogs / settings -----------------------------------------------------
@Composable
fun Sheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val c = LocalColors.current
    // Turning off the platform default width lets the sheet body size itself instead of being held
    // to the system dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) { sheetBody(c, content) }
}

@Composable
fun PasteLetterDialog(
    title: String,
    initial: String = "",
    onDismiss: () -> Unit,
    split: (String) -> Unit,
) {
    val c = LocalColors.current
    val platform = LocalPlatform.current
    // The remembered state reads initial only on first composition, so a later change to initial
    // does not replace what the user has typed.
    val text = remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }

    Sheet(onDismiss) { pasteLetterBody(onDismiss, split, c, text, title, focus, platform) }

    // Keyed on Unit, this runs once each time the dialog enters composition. runCatching keeps a
    // focus request that fails, such as before the requester is attached, from crashing the
    // dialog.
    LaunchedEffect(Unit) {
        // Fresh entry -> focus the body so typing/pasting goes straight in.
        if (initial.isEmpty()) runCatching { focus.requestFocus() }
    }
}

@Composable
fun RenameDialog(current: String, onDismiss: () -> Unit, save: (String) -> Unit) {
    val c = LocalColors.current
    // current seeds the field once, so edits survive recomposition.
    val text = remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { renameConfirmButton(save, text, c) },
        dismissButton = { renameDismissButton(onDismiss, c) },
        title = {
            Text(
                "Rename",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = { renameTextField(c, text) },
    )
}

@Composable
fun SettingsDialog(model: RespondModel, onDismiss: () -> Unit) {
    val c = LocalColors.current
    val platform = model.platform
    Sheet(onDismiss) { settingsBody(onDismiss, c, platform, model) }
}
