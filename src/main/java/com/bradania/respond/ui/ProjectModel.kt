package com.bradania.respond.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.respond.core.Project
import com.bradania.respond.core.RespondView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Actions against one project.
 */
class ProjectModel(
    private val app: RespondModel,
    project: Project,
) {
    /** The project as last returned by the library. */
    var project: Project by mutableStateOf(project)
        private set

    /** The current review view. */
    var view: RespondView? by mutableStateOf(null)
        private set

    /**
     * Summary of the last [paste]'s split, shown as a confirmation. Null until something is
     * pasted; merging, splitting and clearing letters reset it.
     */
    var justSplit by mutableStateOf<String?>(null)

    /** The message left after reading a Word document. */
    var documentMessage by mutableStateOf<String?>(null)
        private set

    private val core get() = app.core
    private val telemetry get() = app.telemetry

    /**
     * Mutations read the CURRENT project fresh under this lock, so two quick edits (status twice,
     * note then status, …) can't overwrite each other.
     */
    private val editing = Mutex()

    init {
        // The view stays null until this first launch finishes.
        refresh()
    }

    /** Recomputes the view. */
    fun refresh(): Job =
        app.scope.launch {
            editing.withLock { view = core.view(project.points, project.comments) }
        }

    /**
     * Runs one change under the edit lock: [change] gets the current project, and what the library
     * returns from the update becomes the project. A null from [change] leaves everything as it was
     * and skips [after].
     */
    private fun save(
        redraw: Boolean = true,
        after: () -> Unit = {},
        change: suspend (Project) -> Project?,
    ): Job = app.scope.launch {
        editing.withLock {
            // A null from change returns before the update, so the project, the view, progress and
            // after() all stay as they were.
            val next = change(project) ?: return@withLock
            // The project becomes the library's returned value, not next, so whatever update hands
            // back is what later edits start from.
            project = app.library.update(next)
            if (redraw) {
                view = core.view(project.points, project.comments)
                app.refreshProgress(project)
            }
            after()
        }
    }

    /**
     * Pastes the comments for one letter and takes the split points as the project's.
     */
    fun paste(letter: String): Job =
        app.scope.launch {
            editing.withLock {
                // A null paste leaves the project, the view and justSplit unchanged.
                val pasted = core.paste(project.points, letter) ?: return@withLock
                // This is read before the view is recomputed below, so it is true only when the
                // view shown before this paste had no letter.
                val first = view?.letter == null
                project =
                    app.library.update(
                        project.copy(
                            points = pasted.file,
                        ),
                    )
                view = core.view(project.points, project.comments)
                app.refreshProgress(project)
                telemetry.letterSplit(
                    first,
                    pasted.reviewers,
                    pasted.points,
                )
                justSplit = pasted.summary
            }
        }

    // Edits go through [save], on the fresh project under the edit lock.

    fun setStatus(id: String, status: String): Job =
        save(after = { telemetry.statusChanged(comment = false, to = status) }) { p ->
            p.copy(points = core.setStatus(p.points, id, status))
        }

    /**
     * With redraw off, the view and progress are not recomputed after a note change.
     */
    fun setNote(id: String, note: String): Job =
        save(redraw = false) { p -> p.copy(points = core.setNote(p.points, id, note)) }

    fun merge(id: String) {
        // This is cleared at once, before the queued save runs, even when split then returns null
        // and nothing changes.
        justSplit = null
        save(after = { telemetry.pointsEdited(merge = true) }) { p ->
            p.copy(points = core.merge(p.points, id))
        }
    }

    fun split(id: String) {
        justSplit = null
        save(after = { telemetry.pointsEdited(merge = false) }) { p ->
            core.split(p.points, id)?.let { p.copy(points = it) }
        }
    }

    fun clearLetters() {
        justSplit = null
        save { p -> p.copy(points = core.clearLetters(p.points)) }
    }

    fun setCommentStatus(id: String, status: String): Job =
        save(after = { telemetry.statusChanged(comment = true, to = status) }) { p ->
            val comment = p.comments?.firstOrNull { it.id == id } ?: return@save null
            p.copy(points = core.setCommentStatus(p.points, comment, status))
        }

    fun setCommentNote(id: String, note: String): Job =
        save(redraw = false) { p ->
            val comment = p.comments?.firstOrNull { it.id == id } ?: return@save null
            p.copy(points = core.setCommentNote(p.points, comment, note))
        }

    /** Reads comments from a picked Word file. */
    fun openDocument(): Job =
        app.scope.launch {
            // A cancelled pick returns quietly, leaving documentMessage untouched.
            val doc = app.platform.pickDocument() ?: return@launch
            read(doc, again = false)
        }

    /** Reads the linked Word file again. */
    fun reread(): Job =
        app.scope.launch {
            val location = project.documentLocation
            val bytes = location?.let { app.platform.readDocument(it) }
            // This covers both a missing location and a failed read.
            if (bytes == null) {
                // Nothing could be read from the linked location.
                documentMessage = core.t("documentMissing")
                return@launch
            }
            // An empty name here falls back to the recorded name inside read.
            read(PickedDocument(project.documentName.orEmpty(), bytes, location), again = true)
        }

    internal suspend fun read(picked: PickedDocument, again: Boolean) {
        // A document whose comments can't be read leaves the project untouched; a blank picked
        // name keeps the name already recorded.
        // A picked document without bytes is read through the platform from its location.
        val content = picked.bytes ?: picked.location?.let { app.platform.readDocument(it) }
        val parsed = content?.let { bytes -> runCatching { app.readComments(bytes) }.getOrNull() }
        if (parsed == null) {
            documentMessage = core.t("documentUnreadable")
            telemetry.documentFailed(again)
            return
        }
        // join waits for the save, so documentRead is only shown after the new comments are
        // stored.
        save { p ->
            p.copy(
                comments = parsed,
                documentName = picked.name.ifBlank { p.documentName },
                documentLocation = picked.location,
            )
        }.join()
        documentMessage = core.t("documentRead")
        telemetry.documentOpened(comments = parsed.size, again = again)
    }

    fun rename(title: String) {
        val trimmed = title.trim()
        // Whitespace-only titles are ignored, and the trimmed title is what gets stored.
        if (trimmed.isEmpty()) return
        save(redraw = false) { p -> p.copy(title = trimmed) }
    }

    /** Puts the reply tables on the clipboard. */
    fun copyTable(): Job =
        app.scope.launch {
            // Only the table is built under the lock, so the clipboard write doesn't hold up
            // edits.
            val t = editing.withLock { core.table(project.points, project.comments) }
            app.platform.copyTable(t.text, t.html)
            telemetry.tableCopied()
        }
}
