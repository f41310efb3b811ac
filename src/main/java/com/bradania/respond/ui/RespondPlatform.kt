package com.bradania.respond.ui

import com.bradania.common.ClientInfo
import com.bradania.common.CrashReporting
import com.bradania.common.Prefs
import com.bradania.common.TelemetrySink
import com.bradania.respond.core.FamilyApp
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Platform abstraction for the shared UI.
 */
interface RespondPlatform {
    val name: String
    val client: ClientInfo

    /** API origin this build talks to. */
    val apiBase: String get() = "https://vendor.example"
    /**
     * Has no default, unlike sideload and the observability flags, so every platform must supply
     * it.
     */
    val isRelease: Boolean

    /** Whether this is a sideloaded build. */
    val sideload: Boolean get() = false

    /** Device language preferences. */
    val languages: List<String>

    val prefs: Prefs

    /** Pick a document; null when nothing was picked. */
    suspend fun pickDocument(): PickedDocument?

    /** Read a document's bytes from its [PickedDocument.location]; null if unreadable. */
    suspend fun readDocument(location: String): ByteArray?

    fun clipboardText(): String?
    fun copyTable(text: String, html: String)

    /** Open [url] in the system browser / default handler. */
    fun openUrl(url: String)

    /**
     * Medium-style localized date for [locale]; falls back to the ISO form if formatting fails.
     */
    fun formatDate(day: LocalDate, locale: Locale): String = try {
        // The locale decides the MEDIUM pattern, so the same day renders differently in each
        // locale.
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(day)
    } catch (_: Throwable) {
        // Catching Throwable covers any formatter or locale failure. LocalDate.toString gives the
        // ISO yyyy-MM-dd form, which never depends on locale.
        day.toString()
    }

    /** The app's storage folder. */
    val appFolder: File

    /** Telemetry sink, or null. */
    val telemetrySink: TelemetrySink? get() = null

    /** Crash reporting, or null. */
    val crashReporting: CrashReporting? get() = null

    /** TelemetryDeck App ID, or null. */
    val telemetryDeckAppId: String? get() = null

    /** Debug mode for observability. */
    val observabilityDebug: Boolean get() = false

    /** Launch instructions (see [LaunchOptions]); empty by default. */
    val launch: LaunchOptions get() = LaunchOptions.NONE

    /** Page URL for a family app. */
    fun familyPage(app: FamilyApp): String

    /** Key of the family page. */
    val familyPageKey: String

    /** Whether this family member is installed on this platform. */
    fun familyInstalled(app: FamilyApp): Boolean = false

    /** Open the family member; does nothing by default. */
    fun openFamilyApp(app: FamilyApp) {}

    /** Other apps of the family. */
    val familyApps: List<FamilyApp>
}
