package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
private fun PasteLetterDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    val platform = LocalPlatform.current
    val c = rc
    // Saveable, so pasted text survives recreation. The FocusRequester below is plain remember
    // because it is recreated with the field.
    val text = rememberSaveable { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val title = t("paste_title")
    // Confirms the trimmed text only. Input that is only whitespace never reaches onConfirm, so
    // the caller always gets a non-empty string.
    val split: (String) -> Unit = { body ->
        val cleaned = body.trim()
        if (cleaned.isNotEmpty()) onConfirm(cleaned)
    }
    // With the platform width off, the Surface can fill the whole screen. Back dismisses through
    // onDismiss, but a tap outside never does.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
        ),
    ) {
        // Runs once, after the dialog content is composed. runCatching covers requestFocus
        // throwing when the requester is not yet attached to the field.
        LaunchedEffect(Unit) {
            runCatching { focus.requestFocus() }
        }
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = c.bg,
            contentColor = c.ink,
            shape = RoundedCornerShape(0.dp),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // SpaceBetween puts Cancel at the start and Read at the end. The row wraps when
                // both do not fit.
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    QuietButton(onClick = onDismiss) {
                        // Decorative, because the Text beside it carries the label.
                        Icon(RespondIcons.back, contentDescription = null)
                        Text(t("cancel"))
                    }
                    CalmButton(
                        onClick = { split(text.value) },
                        label = t("paste_read"),
                        icon = IconButton@{ Icon(RespondIcons.arrow, contentDescription = null, modifier = Modifier.size(16.dp)) },
                        enabled = text.value.isNotBlank(),
                        modifier = Modifier.testTag("ui.paste.next"),
                    )
                }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            heading()
                            testTag = "ui.paste.title"
                        },
                        color = c.ink,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .background(c.surface, RoundedCornerShape(12.dp))
                            .border(1.dp, c.line, RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        val textStyle =
                            MaterialTheme.typography.bodyLarge.ofContent().copy(
                                color = c.ink,
                            )
                        BasicTextField(
                            value = text.value,
                            onValueChange = { s -> text.value = s },
                            modifier = Modifier
                                .fillMaxSize()
                                .focusRequester(focus)
                                .testTag("ui.paste.text"),
                            textStyle = textStyle,
                            cursorBrush = SolidColor(c.accent),
                        )
                        // Checks isEmpty rather than isBlank, so typed spaces hide the placeholder
                        // even though Read stays disabled.
                        if (text.value.isEmpty()) {
                            Text(
                                text = t("letterPlaceholder"),
                                color = c.ink2,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(
                            RespondIcons.lock,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp).padding(top = 1.dp),
                            tint = c.ink2,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = t("letterPrivacy"),
                            color = c.ink2,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(12.dp))
                        QuietButton(
                            onClick = {
                                platform.clipboardText()?.let { pasted ->
                                    text.value = pasted
                                }
                            },
                        ) {
                            Icon(RespondIcons.paste, contentDescription = null)
                            Text(t("pasteLetter"))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SendingScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(rc.bg),
        contentAlignment = Alignment.Center,
    ) {
        GlowOrb(size = 56.dp)
    }
}

@Composable
private fun SendingDialog() {
    // Nothing the user does can close this dialog: the dismiss callback is empty and back and
    // outside taps are off. It goes away only when the caller stops showing it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = rc.bg,
            contentColor = rc.ink,
            modifier = Modifier.padding(24.dp),
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                GlowOrb(size = 44.dp)
                Text(t("sending"), color = rc.ink2, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
