package com.bradania.respond.desktop

import com.bradania.common.ClientInfo
import com.bradania.common.TelemetrySink
import com.bradania.common.sha256
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * [TelemetrySink] that posts each signal to TelemetryDeck's ingest API (v2) on one background
 * daemon thread. The user is sent only as a SHA-256 digest, each start opens a new random
 * session, and every signal carries the app version, build and os of [client]. Failures are
 * swallowed; after [stop], signals still waiting are dropped.
 */
class DesktopTelemetryDeck(private val client: ClientInfo) : TelemetrySink {
    private class Session(val appId: String, val testMode: Boolean, val user: String, val id: String)

    @Volatile
    private var session: Session? = null

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "TelemetryDeck").apply { isDaemon = true } }
    private val http: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build() }

    override fun start(appId: String, testMode: Boolean, user: String) {
        session = Session(appId, testMode, sha256(user), UUID.randomUUID().toString())
    }

    override fun stop() {
        session = null
    }

    override fun signal(name: String, parameters: Map<String, String>) {
        val s = session ?: return
        val body = buildJsonArray {
            addJsonObject {
                put("appID", s.appId)
                put("clientUser", s.user)
                put("sessionID", s.id)
                put("type", name)
                put("isTestMode", s.testMode)
                putJsonObject("payload") {
                    parameters.forEach { (key, value) -> put(key, value) }
                    put("TelemetryDeck.AppInfo.version", client.version)
                    put("TelemetryDeck.AppInfo.buildNumber", client.build)
                    put("TelemetryDeck.Device.platform", client.os)
                }
            }
        }.toString()
        runCatching {
            executor.execute {
                // A stop, or a new start, between queueing and sending drops the signal.
                if (session === s) runCatching { post(body) }
            }
        }
    }

    private fun post(body: String) {
        val request = HttpRequest.newBuilder(URI(ENDPOINT))
            .timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/json; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        http.send(request, HttpResponse.BodyHandlers.discarding())
    }

    companion object {
        /** TelemetryDeck's ingest endpoint. */
        const val ENDPOINT = "https://nom.telemetrydeck.com/v2/"
    }
}
