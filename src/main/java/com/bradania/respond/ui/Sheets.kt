/*
 * Holds shared composable lambdas for sheets: the clipboard-paste button's icon-and-label content,
 * a rename title, and a fixed horizontal gap.
 */
package com.bradania.respond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the quiet "paste from clipboard" button.
internal val quietButtonIcon: @Composable RowScope.() -> Unit = {
    IconLabel(RespondIcons.clipboard, t("pasteFromClipboard"))
}

/**
 * The title string is looked up through t on every composition.
 */
internal val renameTitle: @Composable () -> Unit = { Text(t("renameTitle")) }

/**
 * Only width is set, so this gap takes no height.
 */
internal val spacer: @Composable () -> Unit = { Spacer(Modifier.width(8.dp)) }
