package com.bradania.respond.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Reset [copied] to false after a short delay. */
suspend fun resetCopiedAfterDelay(copied: MutableState<Boolean>) {
    // Waits 2.5 seconds; if the coroutine is cancelled during the wait, copied stays true.
    delay(2_500)
    copied.value = false
}
