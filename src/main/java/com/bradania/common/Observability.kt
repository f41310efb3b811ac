package com.bradania.common

import java.security.MessageDigest

/** Lowercase hexadecimal SHA-256 of UTF-8 [text]. */
internal fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
