package com.bradania.respond.desktop

/**
 * Build info and observability credentials for desktop builds.
 */
object DesktopBuild {
    const val VERSION = "1.0.1"
    const val BUILD = "2"
    const val TELEMETRYDECK_APP_ID = "TELEMETRYDECK_APP_ID_PLACEHOLDER"
    /**
     * Checked by ObservabilityConfig.validDsn before use; a value it rejects keeps crash reporting
     * off.
     */
    const val SENTRY_DSN = "https://public-key@sentry.example/0"
    const val OBSERVABILITY_DEBUG = false
}
