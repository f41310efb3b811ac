package com.bradania.common

/**
 * The dependency seam between the Telemetry engine and the telemetry SDK.
 */
interface TelemetrySink {
    /** Starts sending under [appId]; [testMode] marks non-release builds,
     *  [user] identifies the user to the SDK. */
    fun start(appId: String, testMode: Boolean, user: String)

    /** Stops sending after consent was revoked. */
    fun stop()

    /**
     * Called only while Telemetry is running. Parameters may already include the first session
     * date.
     */
    fun signal(name: String, parameters: Map<String, String>)
}
