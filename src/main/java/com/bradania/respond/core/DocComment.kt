package com.bradania.respond.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * A review comment in a document: an opening note with its [anchor], a resolved flag
 * and its [replies].
 */
@Serializable
data class DocComment(
    val id: String,
    val author: String,
    val text: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val created: String? = null,
    @EncodeDefault val resolved: Boolean = false,
    @EncodeDefault val anchor: String = "",
    @EncodeDefault val replies: List<Reply> = emptyList(),
) {
    /**
     * A reply keeps only its author and text, with no id, time or anchor of its own.
     */
    @Serializable
    data class Reply(val author: String, val text: String)
}
