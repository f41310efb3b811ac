/*
 * Holds fixed Compose content lambdas for menu text, icons and button labels, created once as
 * object properties so each caller reuses the same instance.
 */
package com.bradania.respond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val newFromLetterText: @Composable () -> Unit = {
        Text(t("newFromLetter"))
    }

    /**
     * The null content description marks the icon as decorative, so accessibility services read
     * nothing for it.
     */
    val clipboardIcon: @Composable () -> Unit = {
        Icon(RespondIcons.clipboard, null)
    }

    val newFromDocumentText: @Composable () -> Unit = {
        Text(t("newFromDocument"))
    }

    val docIcon: @Composable () -> Unit = {
        Icon(RespondIcons.doc, null)
    }

    val openSampleText: @Composable () -> Unit = {
        Text(t("openSample"))
    }

    val sparklesIcon: @Composable () -> Unit = {
        Icon(RespondIcons.sparkles, null)
    }

    /**
     * The RowScope receiver means it can only be invoked where a RowScope exists, such as a
     * Button's content.
     */
    val clipboardButtonLabel: @Composable RowScope.() -> Unit = {
        IconLabel(RespondIcons.clipboard, t("newFromLetter"))
    }

    val docButtonLabel: @Composable RowScope.() -> Unit = {
        IconLabel(RespondIcons.doc, t("newFromDocument"))
    }

    // Empty content slots that render nothing.
    val placeholderLambda: @Composable () -> Unit = {}

    val placeholderLambda2: @Composable () -> Unit = {}

    /**
     * Ignores both the Boolean and the callback and draws nothing.
     */
    val booleanLambda: @Composable (Boolean, () -> Unit) -> Unit = { _, _ -> }
}
