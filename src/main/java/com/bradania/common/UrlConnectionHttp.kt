package com.bradania.common

import java.net.HttpURLConnection
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [Http] built on HttpURLConnection, run on the IO dispatcher.
 * Connect/read timeouts so a dead endpoint can not hang forever; redirects
 * are not followed. Responses with status >= 400 return the error body.
 */
public class UrlConnectionHttp(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
) : Http {

    override suspend fun send(method: String, url: String, headers: Map<String, String>): HttpResponse =
        withContext(Dispatchers.IO) {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                // A 3xx response is returned with its own status rather than followed.
                connection.instanceFollowRedirects = false
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                val status = connection.responseCode
                // HttpURLConnection's inputStream throws on error statuses, so error bodies must
                // come from errorStream.
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                // errorStream may be null when there is no body; that yields an empty array.
                val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
                HttpResponse(status, bytes)
            } finally {
                // Runs even when responseCode throws on a failed connect, so the connection is
                // always released.
                connection.disconnect()
            }
        }
}
