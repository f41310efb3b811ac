/*
 * Supplies the desktop JVM's side of the app's platform interface: client identity, launch and API
 * overrides from environment variables, a per-OS settings folder, document picking and reading,
 * clipboard access and URL opening. Environment variables are read through the injectable env
 * function and are ignored in release builds. Properties initialize top to bottom, so isRelease
 * must stay above anything that calls flag, and appFolder must stay above prefs.
 */
package com.bradania.respond.desktop

import com.bradania.common.ClientInfo
import com.bradania.common.Prefs
import com.bradania.respond.core.FamilyApp
import com.bradania.respond.core.RespondIds
import com.bradania.respond.ui.LaunchOptions
import com.bradania.respond.ui.PickedDocument
import com.bradania.respond.ui.RespondPlatform
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** JVM desktop implementation of the app-specific platform seam. */
class DesktopPlatform(
    private val env: (String) -> String? = System::getenv,
) : RespondPlatform {
    override val name = "desktop"

    override val client =
        ClientInfo(
            product = RespondIds.PRODUCT,
            os = ClientInfo.desktopOs(System.getProperty("os.name")),
            version = DesktopBuild.VERSION,
            build = DesktopBuild.BUILD,
            arch = System.getProperty("os.arch") ?: "",
        )
    /**
     * A build counts as a release when the jpackage.app-path system property is set.
     */
    override val isRelease = System.getProperty("jpackage.app-path") != null

    /**
     * Returns true only for the exact value "1", so values such as "true" or "yes" count as false.
     */
    private fun flag(name: String): Boolean {
        if (isRelease) return false
        return env(name) == "1"
    }

    override val launch =
        if (isRelease) {
            LaunchOptions.NONE
        } else {
            LaunchOptions(
                reset = flag("BRADANIA_RESPOND_RESET"),
                scene = env("BRADANIA_RESPOND_SCENE")?.takeIf { it.isNotBlank() },
            )
        }
    override val apiBase =
        env("BRADANIA_RESPOND_API")
            ?.trim()
            ?.trimEnd('/')
            ?.takeIf { !isRelease && it.startsWith("http") }
            ?: super.apiBase

    // Null when no TelemetryDeck app id is configured.
    override val telemetryDeckAppId: String? = DesktopBuild.TELEMETRYDECK_APP_ID.takeIf { it.isNotBlank() }
    override val observabilityDebug = flag("BRADANIA_RESPOND_OBSERVABILITY_DEBUG")
    override val telemetrySink = DesktopTelemetryDeck(client)
    override val crashReporting = DesktopCrashReporting(client, isRelease, observabilityDebug)

    /**
     * When present and not a release, the override comes ahead of the default locale tag.
     * Otherwise it is null and listOfNotNull drops it.
     */
    override val languages =
        listOfNotNull(
            env("BRADANIA_RESPOND_LANGUAGE")?.takeIf { !isRelease && it.isNotBlank() },
            Locale.getDefault().toLanguageTag(),
        )
    /**
     * The os value is checked for "mac" before "win". Windows uses APPDATA and falls back to the
     * home path. Other systems use XDG_CONFIG_HOME and fall back to home/.config.
     */
    override val appFolder =
        when {
            os.contains("mac") ->
                File(home, "Library/Application Support/com.bradania.respond")
            os.contains("win") ->
                File(env("APPDATA") ?: home.path).resolve("Bradania Respond")
            else ->
                File(env("XDG_CONFIG_HOME") ?: File(home, ".config").path).resolve("bradania-respond")
        }
    override val prefs: Prefs = FilePrefs(File(appFolder, "settings.properties"))
    override val familyApps: List<FamilyApp> = FamilyApp.entries
    override val familyPageKey = "familyDownload"

    override suspend fun pickDocument(): PickedDocument? {
        val file =
            withContext(Dispatchers.Main) {
                // The LOAD dialog is modal, so isVisible = true returns only after it closes. A
                // cancelled dialog leaves file null, which makes pickDocument return null.
                FileDialog(null as Frame?, "", FileDialog.LOAD).apply {
                    // Only .docx files are offered for selection.
                    filenameFilter = java.io.FilenameFilter { _, n -> n.lowercase().endsWith(".docx") }
                    // The Windows dialog ignores the FilenameFilter, so it gets a file pattern instead.
                    if (os.contains("win")) setFile("*.docx")
                    isVisible = true
                }.let { dialog ->
                    val name = dialog.file ?: return@withContext null
                    File(dialog.directory ?: "", name)
                }
            } ?: return null
        // bytes is null when the file is missing, unreadable or too large, and the PickedDocument
        // is still returned with that null.
        val bytes = readDocument(file.absolutePath)
        return PickedDocument(file.nameWithoutExtension, bytes, file.absolutePath)
    }

    // Reads the file at the given path; null if it isn't a readable file within MAXIMUM_DOCUMENT bytes.
    override suspend fun readDocument(location: String): ByteArray? =
        withContext(Dispatchers.IO) {
            val file = File(location)
            runCatching {
                // The limit is 200 MiB, or 209,715,200 bytes, and a file of exactly that size is
                // still read.
                if (file.isFile && file.length() <= MAXIMUM_DOCUMENT) file.readBytes() else null
            }.getOrNull()
        }

    override fun clipboardText(): String? =
        runCatching {
            // Returns null when the clipboard is unavailable or holds no string flavour.
            Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
        }.getOrNull()

    // Place the table on the clipboard in both plain-text and HTML flavours. No-op if setting fails.
    override fun copyTable(text: String, html: String) {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(TableTransfer(text, html), null) }
    }

    override fun familyPage(app: FamilyApp): String = app.downloadUrl(system)

    /**
     * Maps client.os to the name that downloadUrl receives. Anything other than macos or windows
     * is treated as linux.
     */
    private val system: String
        get() =
            when (client.os) {
                "macos" -> "mac"
                "windows" -> "windows"
                else -> "linux"
            }

    override fun openUrl(url: String) {
        // On Linux, try xdg-open first; fall back to java.awt.Desktop if it can't be started.
        if (os.contains("linux")) {
            // Success only means the process started. Its exit status is never checked, so a
            // failing xdg-open does not fall through to Desktop.
            val launched = runCatching { ProcessBuilder("xdg-open", url).redirectErrorStream(true).start() }
            if (launched.isSuccess) return
        }
        runCatching {
            val desktop = Desktop.getDesktop()
            // mailto links go to the mail client and all other URLs to the browser. Any exception,
            // such as an unsupported Desktop action or a malformed URI, is swallowed.
            if (url.startsWith("mailto:")) desktop.mail(URI(url)) else desktop.browse(URI(url))
        }
    }

    companion object {
        const val MAXIMUM_DOCUMENT = 200L * 1024 * 1024
    }
}
