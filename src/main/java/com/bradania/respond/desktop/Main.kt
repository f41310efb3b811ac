/*
 * Starts the desktop app. It points QuickJS at a bundled native library, builds the platform and
 * wipes its app folder when a reset launch is requested, then gives the crash scrubber the user's
 * home and name. It loads the core before any window exists and opens a Compose window around a
 * single shared model, which starts once and checks for updates whenever the window gains focus.
 */
package com.bradania.respond.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.bradania.common.CrashScrubber
import com.bradania.common.sentry.SentryScrubber
import com.bradania.respond.core.RespondCore
import com.bradania.respond.ui.RespondApp
import com.bradania.respond.ui.RespondModel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking

@JvmField
internal val os: String = System.getProperty("os.name").lowercase(Locale.ROOT)

@JvmField
internal val home: File = File(System.getProperty("user.home"))

fun main() {
    useBundledQuickJs()
    val platform = DesktopPlatform()
    // The wipe happens before the core loads, so the load cannot read files from the folder being
    // reset.
    if (platform.launch.reset) platform.appFolder.deleteRecursively()
    SentryScrubber.setEnvironment(CrashScrubber.Environment.of(System.getProperty("user.home"), System.getProperty("user.name")))
    // RespondCore.load suspends, so runBlocking completes it on the main thread; the window title
    // needs core.t before the window opens.
    val core = runBlocking { RespondCore.load(platform.languages) }
    val model = RespondModel(platform, core)
    application {
        val state = rememberWindowState(width = 1100.dp, height = 800.dp)
        Window(
            state = state,
            onCloseRequest = ::exitApplication,
            title = core.t("appName")
        ) {
            // Keyed on Unit, so start runs once per window composition and not on every
            // recomposition.
            LaunchedEffect(Unit) { model.start() }
            val focused = LocalWindowInfo.current.isWindowFocused
            // Keyed on focus, so this reruns on each focus change but only checks for updates when
            // focus is gained.
            LaunchedEffect(focused) { if (focused) model.checkUpdates() }
            RespondApp(model)
        }
    }
}

// Points QuickJS at the native library shipped with the packaged app, if present.
private fun useBundledQuickJs() {
    // When the property is unset, which means the app is not running from a package, the function
    // returns without changing anything.
    val directory = File(System.getProperty("compose.application.resources.dir") ?: return)
    // listFiles returns null for a missing or unreadable directory; orEmpty treats that as no
    // library being present.
    if (directory.listFiles().orEmpty().any { it.name.startsWith("libquickjs.") }) {
        System.setProperty("com.dokar.quickjs.library.path", directory.absolutePath)
    }
}
