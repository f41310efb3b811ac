package com.bradania.respond.ui

/**
 * A document picked from the system. [bytes] may be null, in which case the content is read later
 * by [RespondPlatform.readDocument] via its [location].
 */
class PickedDocument(val name: String, val bytes: ByteArray?, val location: String?)
