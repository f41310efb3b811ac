package com.bradania.common

/**
 * TelemetryDeck telemetry, gated by consent and by a verified app ID.
 *
 * The app ID is checked by [TelemetryDeckAppIdGuard] against the build's
 * profile; an ID the guard does not allow never starts sending. Signals
 * carry `TelemetryDeck.Acquisition.firstSessionDate` as a parameter when
 * a first session date is known.
 */
internal class Telemetry(
    private val prefix: String,
    private val sink: TelemetrySink?,
    appId: String?,
    guard: TelemetryDeckAppIdGuard,
    private val isRelease: Boolean,
    /** `false` keeps Telemetry OFF regardless of the consent setting. */
    private val sendingEnabled: Boolean,
    private val firstSessionDate: () -> String? = { null },
    private val user: () -> String,
) {
    /** The app ID that may start sending: only a structurally valid ID
     *  that the identity guard allows under the build's profile.
     *  Computed once at construction. */
    val appId: String? = ObservabilityConfig.validAppId(appId)
        ?.takeIf { guard.mayStart(guard.verdict(it), isRelease) }

    // Written only inside the synchronized apply. Volatile lets send read it without taking the
    // lock.
    @Volatile var running: Boolean = false
        private set

    /** Consent transition: starts the sink when sending is allowed and a
     *  verified ID and sink exist, stops it otherwise. Failing SDK calls
     *  are swallowed so they cannot take the app down. */
    @Synchronized
    fun apply(allowed: Boolean) {
        // Local copies let the check below smart-cast both to non-null.
        val id = appId
        val s = sink
        if (allowed && sendingEnabled && id != null && s != null) {
            // Repeated consent calls never restart a sink that is already running.
            if (!running) {
                runCatching {
                    // Test mode everywhere except release builds.
                    s.start(id, testMode = !isRelease, user = user())
                    // Set only after start returns, so a throwing start leaves running false and
                    // the next allowed apply retries.
                    running = true
                }
            }
        } else if (running) {
            runCatching { s?.stop() }
            // Cleared even when stop throws, so the sink counts as stopped either way.
            running = false
        }
    }

    /** Sends a signal named [prefix] + [name]; no-op while not running. */
    fun signal(name: String, parameters: Map<String, String> = emptyMap()) {
        send(prefix + name, parameters)
    }

    /** Sends the unprefixed new-install signal; no-op while not running. */
    fun newInstall() = send(NEW_INSTALL, emptyMap())

    private fun send(type: String, parameters: Map<String, String>) {
        // Signals sent before consent or after revocation are dropped, not queued.
        if (!running) return
        runCatching {
            // The known first session date overrides a caller-supplied FIRST_SESSION_DATE entry,
            // because the right side of map plus wins.
            sink?.signal(
                type,
                firstSessionDate()?.let { parameters + (FIRST_SESSION_DATE to it) } ?: parameters,
            )
        }
    }

    companion object {
        /** Unprefixed signal type of a detected new install. */
        const val NEW_INSTALL = "TelemetryDeck.Acquisition.newInstallDetected"

        /** Signal parameter key carrying the first session date. */
        const val FIRST_SESSION_DATE = "TelemetryDeck.Acquisition.firstSessionDate"

        /** True only when sending is enabled, the switch is on and the
         *  start check passed. */
        fun sharingAllowed(sendingEnabled: Boolean, switchOn: Boolean, startPassed: Boolean): Boolean = sendingEnabled && switchOn && startPassed
    }
}
