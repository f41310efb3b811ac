/*
 * Starts or stops the Sentry crash client to follow the diagnostics consent passed to apply.
 * Sentry starts only when sharing is allowed, the configured DSN validates and the family guard
 * permits it. It is closed again once consent is withdrawn or the DSN is unusable, and isReady
 * keeps repeated calls from initializing or closing twice.
 */
package com.bradania.respond.desktop

import com.bradania.common.ClientInfo
import com.bradania.common.CrashReporting
import com.bradania.common.ObservabilityConfig
import com.bradania.common.sentry.SentryScrubber
import com.bradania.respond.core.RespondIds
import io.sentry.Sentry

/** Sentry Desktop lifecycle; crash diagnostics share the diagnostics consent. */
class DesktopCrashReporting(
    private val client: ClientInfo,
    private val isRelease: Boolean,
    private val debug: Boolean,
) : CrashReporting {
    @Volatile
    var isReady = false
        private set

    /**
     * Synchronized so concurrent toggles cannot both see isReady false and initialize twice.
     */
    @Synchronized
    override fun apply(allowed: Boolean) {
        val dsn = ObservabilityConfig.validDsn(DesktopBuild.SENTRY_DSN)
            ?.takeIf { RespondIds.sentryGuard.mayStart(it, isRelease) }
        if (allowed && dsn != null && !isReady) {
            runCatching {
                Sentry.init { options ->
                    SentryScrubber.configure(
                        options,
                        dsn,
                        "${RespondIds.PACKAGE}@${client.version}+${client.build}",
                        if (isRelease) "production" else "debug",
                        debug,
                    )
                    options.setTag("platform", "desktop")
                    options.setTag("os", client.os)
                }
                // Set only after init returns; if init throws, runCatching swallows it, isReady
                // stays false, and the next allowed apply retries.
                isReady = true
            }
        } else if ((!allowed || dsn == null) && isReady) {
            runCatching { Sentry.close() }
            // Cleared even when close throws, so a later apply may initialize again.
            isReady = false
        }
    }
}
