package com.bradania.respond.core

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * A draft: the user's points plus their comments on the document. Timestamps are ISO-8601
 * strings.
 */
@Serializable
data class Project(
    val id: String = UUID.randomUUID().toString().uppercase(), // random UUID, upper case
    val title: String,
    @EncodeDefault val created: String = now(),
    @EncodeDefault val updated: String = now(),
    val points: String,
    val comments: List<DocComment>? = null,
    /** Original document filename. */
    val documentName: String? = null,
    val documentLocation: String? = null,
    // Always written, even when it holds the default.
    @EncodeDefault val sample: Boolean = false,
) {
    /**
     * Each default calls now() separately, so created and updated can differ by a second when a
     * tick falls between them. Truncating drops the fraction, so toString() prints no sub-second
     * digits.
     */
    companion object {
        /** Current time, truncated to whole seconds. */
        fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    }
}
