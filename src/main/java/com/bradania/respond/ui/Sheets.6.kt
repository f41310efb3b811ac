package com.bradania.respond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of a family button row: the open-family text when the app is installed,
// otherwise the platform's family page text.
@Composable
private fun RowScope.quietButtonLabel(installed: Boolean, platform: RespondPlatform) {
    // The RowScope receiver means this can only be called inside a Row.
    Text(
        when (installed) {
            true -> t("familyOpen")
            // The key comes from the platform, so each platform can supply its own wording.
            false -> t(platform.familyPageKey)
        }
    )
}
