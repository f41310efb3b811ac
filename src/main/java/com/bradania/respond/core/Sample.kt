/*
 * Builds a demo project from two classpath resources: a letter text and a JSON map from language
 * code to sample content. The letter is pasted into an empty file, and the content's marks then
 * set statuses and notes on its points and comments. Each core call returns a new file value,
 * which is passed on to the next call. Null is returned if either resource is missing, the JSON
 * cannot be decoded, no entry exists for the current language or "en", or pasting fails.
 */
package com.bradania.respond.core

import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** The bundled sample project, built from the letter and marks shipped as resources. */
object Sample {

    @Serializable
    data class Mark(val label: String? = null, val id: String? = null, val status: String, val note: String)

    @Serializable
    data class Content(
        val documentName: String,
        val comments: List<DocComment>,
        val letterMarks: List<Mark>,
        val commentMarks: List<Mark>,
    )

    fun letter(): String? = resource("/respond/Sample/letter.txt")

    /**
     * The today date is used only for the paste step.
     */
    suspend fun make(core: RespondCore, today: LocalDate = LocalDate.now()): Project? {
        val text = letter() ?: return null
        val content = resource("/respond/Sample/sample.json")?.let {
            // Any decoding failure is caught and becomes null. That null then makes make return
            // null instead of throwing.
            runCatching { RespondCore.JSON.decodeFromString(MapSerializer(String.serializer(), Content.serializer()), it) }.getOrNull()
        }?.let { localized -> localized[core.language] ?: localized["en"] } ?: return null

        val pasted = core.paste(core.emptyFile(), text, today) ?: return null
        var file = pasted.file

        // Map each point label to the id of its first point, computed once before any marks are applied.
        val view = core.view(file, null)
        val labelToId = (view.letter?.rounds ?: emptyList())
            .flatMap { it.sections }
            .flatMap { it.points }
            .groupBy { it.label }
            .mapValues { it.value.first().id }
        /**
         * A mark without a label, or with a label matching no point, is skipped. An empty note
         * leaves the point's note untouched.
         */
        for (m in content.letterMarks) {
            val label = m.label ?: continue
            val id = labelToId[label] ?: continue
            file = core.setStatus(file, id, m.status)
            if (m.note.isNotEmpty()) file = core.setNote(file, id, m.note)
        }
        for (m in content.commentMarks) {
            // The first comment whose id equals the mark's id is used. A mark with a null or
            // unmatched id is skipped.
            val comment = content.comments.firstOrNull { it.id == m.id } ?: continue
            file = core.setCommentStatus(file, comment, m.status)
            if (m.note.isNotEmpty()) file = core.setCommentNote(file, comment, m.note)
        }

        return Project(
            title = core.t("sampleTitle"),
            points = file,
            comments = content.comments,
            documentName = content.documentName,
            sample = true,
        )
    }

    /**
     * Reads the whole resource and decodes it as UTF-8, closing the stream afterwards. Returns
     * null when the path is absent.
     */
    private fun resource(path: String): String? =
        Sample::class.java.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }
}
