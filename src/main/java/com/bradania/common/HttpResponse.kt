/*
 * Carries one HTTP reply's status code and its raw body bytes.
 */
package com.bradania.common

class HttpResponse(
    val status: Int,
    val body: ByteArray,
)
