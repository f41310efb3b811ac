package com.bradania.common

/**
 * Sends a request with the given headers; the result is null when there is no response.
 */
interface Http {
    /**
     * A null result means no response came back, which is distinct from a non-success status.
     */
    suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
    ): HttpResponse?
}
