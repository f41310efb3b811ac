package com.bradania.respond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once, so callers receive the same instance on every recomposition.
 */
internal object ComposableSingletons {
    val newFromLetterText: @Composable () -> Unit = {
        Text(t("newFromLetter"))
    }

    /**
     * A null content description marks the icon decorative for accessibility services.
     */
    val clipboardIcon: @Composable () -> Unit = {
        Icon(RespondIcons.Clipboard, null)
    }

    val newFromDocumentText: @Composable () -> Unit = {
        Text(t("newFromDocument"))
    }

    val docIcon: @Composable () -> Unit = {
        Icon(RespondIcons.Doc, null)
    }

    val openSampleText: @Composable () -> Unit = {
        Text(t("openSample"))
    }

    val sparklesIcon: @Composable () -> Unit = {
        Icon(RespondIcons.Sparkles, null)
    }

    val clipboardButtonLabel: @Composable RowScope.() -> Unit = {
        IconLabel(RespondIcons.Clipboard, t("newFromLetter"))
    }

    val docButtonLabel: @Composable RowScope.() -> Unit = {
        IconLabel(RespondIcons.Doc, t("newFromDocument"))
    }

    // Empty content slots that render nothing.
    val placeholderLambda: @Composable () -> Unit = {}

    val placeholderLambda2: @Composable () -> Unit = {}

    /**
     * Both the flag and the callback are ignored, so this renders nothing whatever is passed.
     */
    val booleanLambda: @Composable (Boolean, () -> Unit) -> Unit = { _, _ -> }
}
