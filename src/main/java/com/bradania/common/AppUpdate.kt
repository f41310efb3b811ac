package com.bradania.common

import java.net.URI
import kotlin.coroutines.cancellation.CancellationException

/**
 * The update server's endpoint, the fetch of its answer, and which release URLs may be opened.
 */
object AppUpdate {
    /** The update endpoint under [apiBase]. */
    fun endpoint(apiBase: String): String = "${apiBase.trimEnd('/')}/v1/app-update"

    /**
     * Fetches the answer at [endpoint] for [AppUpdateChecker]: the body of a 2xx response, or
     * null when there is no response, another status, or the request fails.
     */
    fun source(http: Http, endpoint: String, client: ClientInfo): suspend () -> String? = {
        val headers = mapOf("Accept" to "application/json", "User-Agent" to client.header)
        val response = try {
            http.send("GET", endpoint, headers)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        response?.takeIf { it.status in 200..299 }?.body?.toString(Charsets.UTF_8)
    }

    /**
     * Whether the release [url] may be opened on [os]: https only, and a Play listing only on an
     * Android build that was not sideloaded.
     */
    fun opens(url: String, os: String, sideload: Boolean): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrEmpty()) return false
        return !isPlay(url) || (os == "android" && !sideload)
    }

    /** Whether [url] is a Play store address. */
    fun isPlay(url: String): Boolean =
        runCatching { URI(url).host }.getOrNull().equals("play.google.com", ignoreCase = true)
}
