package com.bradania.respond.core

import com.bradania.common.Prefs
import java.time.LocalDate
import java.util.UUID

/**
 * The app's small, persistent preferences.
 *
 * Installation-wide state (analytics consent, the start-page flag, the
 * analytics identity and its first-session date). Every key is namespaced
 * under "respond.". The analytics identity is a random UUID.
 */
class RespondSettings(private val prefs: Prefs) {

    /** Whether the user allowed usage analytics; an unset or unreadable value counts as allowed. */
    var shareUsage: Boolean
        get() = prefs.string(SHARE_USAGE)?.toBooleanStrictOrNull() ?: true
        set(value) { prefs.putString(SHARE_USAGE, value.toString()) }

    /**
     * Whether the user has passed the consent start page. Raw value "true",
     * so an unset value never authorizes anything.
     */
    var startPassed: Boolean
        get() = prefs.string(START_PASSED) == "true"
        set(value) { prefs.putString(START_PASSED, value.toString()) }

    /** The analytics identity; a random UUID created on first read. */
    val analyticsId: String
        /**
         * Synchronized so two first reads on this instance cannot each create and store a
         * different UUID.
         */
        @Synchronized get() {
            var id = prefs.string(ANALYTICS_ID)
            if (id == null) {
                id = UUID.randomUUID().toString()
                // Stored before returning, so every later read, in this session or the next, gets
                // the same id.
                prefs.putString(ANALYTICS_ID, id)
            }
            return id
        }

    /** The first-session date; created on first read. */
    val firstSessionDate: String
        @Synchronized get() {
            var d = prefs.string(FIRST_SESSION_DATE)
            if (d == null) {
                // Stored as an ISO local date string, so the first session's date is kept and
                // never overwritten.
                d = LocalDate.now().toString()
                prefs.putString(FIRST_SESSION_DATE, d)
            }
            return d
        }

    /** Whether the once-ever new-install signal has been sent from this device. */
    var newInstallSent: Boolean
        get() = prefs.string(NEW_INSTALL_SENT) == "true"
        set(value) { prefs.putString(NEW_INSTALL_SENT, value.toString()) }

    companion object {
        /** Namespace of all settings keys. */
        const val PREFIX = "respond"

        /** Analytics consent: "true" / "false"; unset counts as allowed. */
        const val SHARE_USAGE = "$PREFIX.shareUsage"

        /** Start-page consent gate passed: "true"/"false". */
        const val START_PASSED = "$PREFIX.startPassed"

        /** Random UUID; not derived from any personal data. */
        const val ANALYTICS_ID = "$PREFIX.analyticsId"

        /** ISO local date of the first session. */
        const val FIRST_SESSION_DATE = "$PREFIX.firstSessionDate"

        /** Whether the once-ever new-install signal was sent: "true"/unset. */
        const val NEW_INSTALL_SENT = "$PREFIX.newInstallSent"
    }
}
