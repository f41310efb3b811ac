package com.bradania.respond.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The reviewable view of a session's documents: an optional parsed response letter and the
 * anchored comments grouped by author.
 *
 * `@Serializable` so it can be delivered to a client as-is; `text` fields hold the raw string
 * the client formats.
 */
@Serializable
data class RespondView(
    val letter: Letter? = null,
    val comments: Comments? = null,
    /** How many reviewable rows the view offers. */
    val rows: Int = 0,
) {
    /** A parsed response letter: rounds of point sections. */
    @Serializable
    data class Letter(
        val progress: String,
        val done: Int,
        val total: Int,
        val summary: String,
        val rounds: List<Round>,
    )

    /** One round: an optional title, its intro lines and the point sections. */
    @Serializable
    data class Round(
        val round: Int,
        val title: String? = null,
        val latest: Boolean,
        val intro: List<String>,
        val sections: List<Section>,
    )

    /** A keyed, titled group of point blocks. */
    @Serializable
    data class Section(val key: String, val title: String, val points: List<Point>)

    /** One point block of a letter section. */
    @Serializable
    data class Point(
        val id: String,
        val label: String,
        /** The point's location; serialized as `where`. */
        @SerialName("where") val place: String,
        /** The flat prose block. */
        val text: String,
        /** The disposition status. */
        val status: String,
        /** The note attached to the disposition. */
        val note: String,
        /** Whether the point can be merged. */
        val mergeable: Boolean,
    )

    /** Anchored comments, grouped by author. */
    @Serializable
    data class Comments(
        val progress: String,
        val done: Int,
        val total: Int,
        val groups: List<Group>,
    )

    /**
     * One author's comment threads. The author string is the grouping key within Comments.groups.
     */
    @Serializable
    data class Group(val author: String, val comments: List<Comment>)

    /** One comment thread with its replies, status and reply note. */
    @Serializable
    data class Comment(
        val id: String,
        val anchor: String,
        val text: String,
        val replies: List<DocComment.Reply>,
        val resolved: Boolean,
        val status: String,
        val note: String,
    )

    companion object {
        /**
         * Every field takes its default here: no letter, no comments and zero rows. Under a
         * default kotlinx Json configuration, which omits properties equal to their defaults, this
         * encodes as an empty object. Data class equality means a view equals EMPTY only when all
         * three fields hold their defaults.
         */
        val EMPTY: RespondView = RespondView()
    }
}
