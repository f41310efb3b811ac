package com.bradania.common

import java.net.URI
import java.util.UUID

/**
 * Validation of the configured observability settings.
 */
object ObservabilityConfig {
    /**
     * The trimmed [value] when it is a UUID app id in its standard form, otherwise null.
     */
    fun validAppId(value: String?): String? {
        // Null and whitespace-only values both give null, and the trimmed form is what gets
        // returned.
        val id = value?.trim() ?: return null
        if (id.isEmpty()) return null
        // A real id is exactly the UUID with its standard hyphens; anything longer is not one
        return if (runCatching { UUID.fromString(id) }.getOrNull() != null && id.length == 36) id else null
    }

    /**
     * The trimmed [value] when it is an https URI with user info and a host containing a dot,
     * otherwise null.
     */
    fun validDsn(value: String?): String? {
        val dsn = value?.trim() ?: return null
        if (dsn.isEmpty()) return null
        // A string that java.net.URI cannot parse gives null instead of throwing.
        val uri = runCatching { URI(dsn) }.getOrNull() ?: return null
        if (uri.scheme != "https") return null
        // The key lives in the user info, and a collector with no host is not reachable
        if (uri.rawUserInfo.isNullOrEmpty()) return null
        // URI.host is null when the authority is not a plain server host, so those values are
        // rejected.
        val host = uri.host
        // The dot requirement rejects single-label hosts such as localhost.
        if (host == null || '.' !in host) return null
        return dsn
    }
}
