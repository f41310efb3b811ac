package com.bradania.respond.core

import com.bradania.common.JsCore
import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Runs respond-core.js through [JsCore]: the review view, pastes, edits of the response
 * file and the search table.
 *
 * Built by [load]; owned until [close] or [closeWhenIdle].
 */
class RespondCore private constructor(
    private val js: JsCore,
    /** The language resolved from the preferred list. */
    val language: String,
    private val strings: Map<String, String>,
) {
    /** The response statuses. */
    val statuses: List<String> = STATUSES

    /** The UI string for [key], falling back to the key itself. */
    fun t(key: String): String = strings[key] ?: key

    /** Whether [language] is written right to left. */
    fun isRightToLeft(): Boolean = language in RIGHT_TO_LEFT

    /** The localized name of [status]. */
    fun statusName(status: String): String = t("status.$status")

    /** The view for [points]; any failure gives [RespondView.EMPTY]. */
    suspend fun view(points: String, comments: List<DocComment>?): RespondView {
        val raw = runCatching {
            // Null comments reach the script as null, not as an empty list.
            js.string("view", arrayOf(points, comments?.let { commentsJson(it) }, language))
        }.getOrNull() ?: return RespondView.EMPTY
        // A result that does not decode also gives the empty view.
        return runCatching { JSON.decodeFromString<RespondView>(raw) }.getOrDefault(RespondView.EMPTY)
    }

    /** The result of a paste. */
    @Serializable
    data class Pasted(
        val file: String,
        val reviewers: Int,
        val points: Int,
        val summary: String,
    )

    /** Pastes [letter] into [points]; null on any failure. */
    suspend fun paste(points: String, letter: String, today: LocalDate = LocalDate.now()): Pasted? {
        val raw = runCatching {
            // The date goes as its ISO-8601 text, in yyyy-MM-dd form.
            js.string("paste", arrayOf(points, letter, today.toString(), language))
        }.getOrNull() ?: return null
        return runCatching { JSON.decodeFromString<Pasted>(raw) }.getOrNull()
    }

    /** Sets the status of point [id]. Returns the file text. */
    suspend fun setStatus(points: String, id: String, status: String): String =
        edit("setStatus", points, arrayOf(id, status))

    /** Replaces the note of point [id]. Returns the file text. */
    suspend fun setNote(points: String, id: String, note: String): String =
        edit("setNote", points, arrayOf(id, note))

    /** Merges point [id]. Returns the file text. */
    suspend fun merge(points: String, id: String): String =
        edit("merge", points, arrayOf(id))

    /** Splits point [id]; null on failure. */
    suspend fun split(points: String, id: String): String? =
        runCatching { js.string("split", arrayOf(points, id, -1)) }
            .getOrNull()

    /** Clears the letters from [points]. Returns the file text. */
    suspend fun clearLetters(points: String): String = edit("clearLetters", points, arrayOf())

    /** Sets the status of [comment]. Returns the file text. */
    suspend fun setCommentStatus(
        points: String,
        comment: DocComment,
        status: String,
    ): String = edit("setCommentStatus", points, arrayOf(JSON.encodeToString(comment), status))

    /** Replaces the note of [comment]. Returns the file text. */
    suspend fun setCommentNote(
        points: String,
        comment: DocComment,
        note: String,
    ): String = edit("setCommentNote", points, arrayOf(JSON.encodeToString(comment), note))

    /** The text of an empty response file, or "" on failure. */
    suspend fun emptyFile(): String =
        runCatching { js.string("emptyFile", arrayOf()) }.getOrNull() ?: ""

    /** The search table for [points]; any failure gives an empty table. */
    suspend fun table(points: String, comments: List<DocComment>?): Table {
        val raw = runCatching {
            js.string("table", arrayOf(points, comments?.let { commentsJson(it) }, language))
        }.getOrNull() ?: return Table("", "")
        // A result that does not decode also gives the empty table.
        return runCatching { JSON.decodeFromString<Table>(raw) }.getOrDefault(Table("", ""))
    }

    /** The search table as text and as HTML. */
    @Serializable
    data class Table(val text: String, val html: String)

    /** Runs the script's [name] edit on [points]; falls back to [points] on failure. */
    private suspend fun edit(name: String, points: String, arguments: Array<Any?>): String =
        runCatching { js.string(name, arrayOf(points, *arguments)) }
            .getOrNull() ?: points

    /**
     * This closes at once, even with a call in flight; closeWhenIdle waits instead.
     */
    fun close() = js.close()

    /** Closes the engine once no call is in flight. */
    suspend fun closeWhenIdle() = js.closeWhenIdle()

    companion object {
        /** The script API version this app expects; [load] checks it against the script's "api". */
        const val API = 1

        // The leading slash makes getResourceAsStream resolve from the classpath root, not from
        // this class's package.
        const val RESOURCE = "/respond/respond-core.js"

        val STATUSES: List<String> = listOf("open", "change", "no-change", "discuss", "done")

        // Codes are compared exactly, so isRightToLeft is true only when language is one of these
        // bare codes.
        private val RIGHT_TO_LEFT = setOf("ar", "he", "ur")

        // Unknown keys are ignored, so the script can add fields to its results without breaking
        // the decoding of RespondView, Pasted or Table.
        internal val JSON = Json { ignoreUnknownKeys = true }

        private fun commentsJson(comments: List<DocComment>): String =
            JSON.encodeToString(ListSerializer(DocComment.serializer()), comments)

        /** The bundled script, read from [RESOURCE]. */
        fun script(): String =
            requireNotNull(RespondCore::class.java.getResourceAsStream(RESOURCE)) { "no $RESOURCE in the app" }
                .use { it.readBytes().decodeToString() }

        /**
         * Loads [script], checks its API and resolves the language and UI strings from
         * [preferred]; the engine is closed when any of that fails.
         */
        suspend fun load(
            preferred: List<String>,
            script: String = script(),
        ): RespondCore {
            // Every failure after this point closes the engine before rethrowing, so a failed load
            // never leaves a live JsCore behind. Throwable is caught, so cancellation closes it
            // too.
            val js = JsCore.load(script, "RespondCore", "respond-core.js")
            try {
                // A missing or non-numeric "api" property gives null, which never equals API, so
                // such a script is rejected as well.
                val resolved = (js.property("api") as? Number)?.toInt()
                // The version must match exactly; a script with a newer or older API is refused
                // rather than half-used.
                if (resolved != API) {
                    error("respond-core.js speaks api $resolved, the app $API")
                }
                // Only the first preferred language is passed to the script. An empty list asks
                // for "en", and a null answer also falls back to "en".
                val language = js.string("languageFor", arrayOf(preferred.firstOrNull() ?: "en"))
                    ?: "en"
                // Without strings the map is empty, so t() returns every key unchanged.
                val raw = js.string("strings", arrayOf(language)) ?: "{}"
                // Malformed strings JSON throws here and so aborts the load.
                val strings = JSON.decodeFromString<Map<String, String>>(raw)
                return RespondCore(js, language, strings)
            } catch (e: Throwable) {
                js.close()
                throw e
            }
        }
    }
}
