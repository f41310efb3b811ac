package com.bradania.respond.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.common.AppUpdateNames
import com.bradania.common.AppUpdatePolicy
import com.bradania.common.ui.AppUpdateModel
import com.bradania.common.ui.UpdateTexts
import com.bradania.respond.core.DocComment
import com.bradania.respond.core.DocxComments
import com.bradania.respond.core.Library
import com.bradania.respond.core.Project
import com.bradania.respond.core.RespondCore
import com.bradania.respond.core.RespondIds
import com.bradania.respond.core.RespondSettings
import com.bradania.respond.core.RespondTelemetry
import com.bradania.respond.core.Sample
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared Respond view model. Owns the library and the cross-project state the
 * screens observe.
 */
class RespondModel(
    val platform: RespondPlatform,
    val core: RespondCore,
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /** The user's choices, backed by the platform preferences. */
    val settings = RespondSettings(platform.prefs)

    /** Projects live under the app folder's `Projects` directory. */
    val library = Library(platform.appFolder.resolve("Projects"))

    /** Usage analytics and crash reporting. */
    val telemetry = RespondTelemetry(
        settings = settings,
        sink = platform.telemetrySink,
        appId = platform.telemetryDeckAppId,
        isRelease = platform.isRelease,
        sendingEnabled = platform.isRelease || platform.observabilityDebug,
        crashReporting = platform.crashReporting,
    )

    /** In-app update checks. */
    val updates = AppUpdateModel.of(
        client = platform.client,
        names = AppUpdateNames(RespondIds.PRODUCT, RespondIds.PACKAGE),
        prefs = platform.prefs,
        keyPrefix = RespondSettings.PREFIX,
        apiBase = platform.apiBase,
        sideload = platform.sideload,
        openUrl = { platform.openUrl(it) },
        enabled = platform.launch.scene == null,
    )

    // Respond's local update copy.
    val updateTexts = UpdateTexts(
        requiredTitle = core.t("updateRequiredTitle"),
        requiredBody = core.t("updateRequiredBody"),
        availableTitle = core.t("updateAvailableTitle"),
        availableBody = { core.t("updateAvailableBody").replace("%@", it) },
        action = core.t("updateAction"),
        later = core.t("updateLater"),
        languageTag = core.language,
    )

    /** The sidebar selection. */
    var selection by mutableStateOf<String?>(null)
        private set

    /** The open project, or null when nothing is open. */
    var open by mutableStateOf<ProjectModel?>(null)
        private set

    /** The settings sheet is showing. */
    var showsSettings by mutableStateOf(false)

    /** The paste-a-letter sheet is showing. */
    var pastingNew by mutableStateOf(false)

    /** Draft text for the paste sheet. */
    var pasteDraft by mutableStateOf("")

    /** Cached share-usage choice; the settings sheet's toggle tracks this. */
    var shareUsage by mutableStateOf(settings.shareUsage)
        private set

    /** Per-project progress line, refreshed as projects change. */
    val progress = mutableStateMapOf<String, String>()

    /**
     * Starts at NONE so a REQUIRED decision already held at start counts as a change.
     */
    private var lastDecision = AppUpdatePolicy.Kind.NONE
    private var noticeShown = false

    fun start() {
        telemetry.start()
        // Seed the progress line for every restored project without opening it.
        for (project in library.projects.value) {
            refreshProgress(project)
        }
        // Acts on the decision already held before a fresh check is started.
        updateDecided()
        checkUpdates()
        // Runs last, after the update decision, so a scene never opens past a required update at
        // launch.
        applyScene()
    }

    /** Cancel the model's work and let the core close once idle. */
    fun close() {
        scope.cancel()
        // The model's scope was just cancelled, so closing the core needs its own scope to run at
        // all.
        CoroutineScope(Dispatchers.Default).launch { core.closeWhenIdle() }
    }

    /** Checks for updates if the last check is stale. */
    fun checkUpdates() {
        updates.checkIfStale {
            // Re-enters the model's scope, which by default runs on Main, so the state writes in
            // updateDecided happen there.
            scope.launch { updateDecided() }
        }
    }

    private fun updateDecided() {
        val kind = updates.decision.kind
        // Acts only on the change into REQUIRED, so repeated checks don't log again or close
        // sheets the user reopened.
        if (kind == AppUpdatePolicy.Kind.REQUIRED && lastDecision != AppUpdatePolicy.Kind.REQUIRED) {
            // A required update blocks the app; close the sheets and the open project.
            telemetry.updateShown(required = true)
            showsSettings = false
            pastingNew = false
            select(null)
        }
        lastDecision = kind

        val showing = updates.notice != null
        // Logs the notice once each time it appears, not on every check while it stays up.
        if (showing && !noticeShown) {
            telemetry.updateShown(required = false)
        }
        noticeShown = showing
    }

    fun changeShareUsage(on: Boolean) {
        settings.shareUsage = on
        shareUsage = on
        telemetry.applySharing()
    }

    fun select(id: String?) {
        // Returns early only when the id is unchanged and either nothing is selected or its
        // project is already open; re-selecting an id whose project failed to open looks it up
        // again.
        if (id == selection && (id == null || open != null)) return
        selection = id
        val existing = library.project(id)
        open = existing?.let { ProjectModel(this, it) }
    }

    /** Convert a pasted letter and open the resulting editor. */
    fun newFromLetter(letter: String): Job = scope.launch {
        val blank = core.emptyFile()
        // A null paste result leaves no project and sends no telemetry.
        val result = core.paste(blank, letter) ?: return@launch
        telemetry.passStart()
        telemetry.letterSplit(
            first = true,
            reviewers = result.reviewers,
            points = result.points,
        )
        val now = LocalDate.now()
        val locale = Locale.forLanguageTag(core.language)
        val date = platform.formatDate(now, locale)
        // The title reads as the translated letter title, a middle dot, then the local date.
        val title = core.t("letterTitle") + " \u00b7 " + date
        val created = library.add(Project(title = title, points = result.file))
        refreshProgress(created)
        select(created.id)
        // Set after select so the summary lands on the newly opened project.
        open?.justSplit = result.summary
    }

    /** Pick a document, then open the editor with it read. */
    fun newFromDocument(): Job = scope.launch {
        val picked = platform.pickDocument() ?: return@launch
        telemetry.passStart()
        val title = picked.name.ifBlank { core.t("untitled") }
        val blank = core.emptyFile()
        val created = library.add(Project(title = title, points = blank))
        select(created.id)
        open?.read(picked, again = false)
    }

    /** Add the sample letter as a project (only once). */
    fun openSample(): Job = scope.launch {
        telemetry.passStart()
        telemetry.sampleOpened()
        // Reuses an existing sample instead of adding a second one.
        library.projects.value.firstOrNull { it.sample }?.let {
            select(it.id)
            return@launch
        }
        val made = Sample.make(core) ?: return@launch
        library.add(made)
        refreshProgress(made)
        select(made.id)
    }

    fun delete(id: String) {
        // Deselects first so the open project isn't left pointing at a deleted one.
        if (selection == id) select(null)
        library.delete(id)
        progress.remove(id)
    }

    /** Recompute a project's progress line in the background. */
    fun refreshProgress(project: Project) {
        scope.launch {
            val view = core.view(project.points, project.comments)
            val line = view.letter?.progress ?: view.comments?.progress
            // Drops the entry when neither view has a progress line, so no stale line stays.
            if (line == null) progress.remove(project.id) else progress[project.id] = line
        }
    }

    private fun applyScene() {
        val scene = platform.launch.scene ?: return
        // These scenes need no setup.
        if (scene == "empty" || scene == "start") return
        scope.launch {
            // Waits for the sample to be open before the sheet shows over it.
            openSample().join()
            when (scene) {
                "settings" -> showsSettings = true
                "paste" -> {
                    pasteDraft = Sample.letter() ?: ""
                    pastingNew = true
                }
            }
        }
    }

    internal suspend fun readComments(bytes: ByteArray): List<DocComment> =
        withContext(Dispatchers.IO) { DocxComments.read(bytes) }
}
