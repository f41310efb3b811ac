package com.bradania.respond.core

import com.bradania.common.CrashReporting
import com.bradania.common.Telemetry
import com.bradania.common.TelemetrySink
import java.util.Locale

/**
 * The one consent router for every automatic signal of the app.
 *
 * Backed by the family guard ([RespondIds.telemetryGuard]). Every signal
 * is consent-gated. Counts are bucketed by pointBand/reviewerBand; exact
 * counts never become signal parameters.
 */
class RespondTelemetry(
    private val settings: RespondSettings,
    sink: TelemetrySink?,
    appId: String?,
    isRelease: Boolean,
    private val sendingEnabled: Boolean,
    private val crashReporting: CrashReporting?,
) {
    /**
     * The settings are passed as lambdas, so they are read when Telemetry asks for them, not when
     * it is built.
     */
    private val telemetry = Telemetry(
        "Respond.",
        sink,
        appId,
        RespondIds.telemetryGuard,
        isRelease,
        sendingEnabled,
        { settings.firstSessionDate },
        { settings.analyticsId },
    )

    /** Whether diagnostics may leave the device at this moment, as decided by [Telemetry.sharingAllowed]. */
    val isSharingAllowed: Boolean
        get() = Telemetry.sharingAllowed(
            sendingEnabled,
            settings.shareUsage,
            settings.startPassed,
        )

    /** Applies this session's policy, then emits `launched`. */
    fun start() {
        // Read only for its side effect: the first-session date is stored on the first launch even
        // while sharing is off.
        settings.firstSessionDate // create-if-absent
        // Policy is applied before the signal, so `launched` follows this session's consent.
        applySharing()
        signal("launched")
    }

    /** The one-way start-page pass; re-applies sharing once the flag is set. */
    fun passStart() {
        // The pass is one-way; repeat calls return without re-applying policy.
        if (settings.startPassed) return
        // Set before applySharing, because isSharingAllowed reads startPassed.
        settings.startPassed = true
        applySharing()
    }

    /** Re-applies consent and crash policy; call on toggles and after [passStart]. */
    fun applySharing() {
        val allowed = isSharingAllowed
        telemetry.apply(allowed)
        // With no crash reporter, only telemetry follows the consent.
        crashReporting?.apply(allowed)

        // Once-ever on this install.
        if (telemetry.running && !settings.newInstallSent) {
            // The flag is set only after newInstall returns, so if it throws, the signal is tried
            // again on the next apply.
            telemetry.newInstall()
            settings.newInstallSent = true
        }
    }

    fun sampleOpened() = signal("sample.opened")

    fun letterSplit(first: Boolean, reviewers: Int, points: Int) = signal(
        "letter.split",
        mapOf(
            "round" to if (first) "first" else "next",
            "reviewers" to reviewerBand(reviewers),
            "points" to pointBand(points),
        ),
    )

    /** A document was opened; band-only, no contents. */
    fun documentOpened(comments: Int, again: Boolean) = signal(
        "document.opened",
        mapOf(
            "comments" to pointBand(comments),
            "again" to again.toString(),
        ),
    )

    fun documentFailed(again: Boolean) = signal(
        "document.failed",
        mapOf("again" to again.toString()),
    )

    /**
     * Only known statuses are signalled; the parameters are the kind and
     * the target status, never the point itself.
     */
    fun statusChanged(comment: Boolean, to: String) {
        // Statuses outside RespondCore.STATUSES are dropped, so free text never becomes a
        // parameter value.
        if (to !in RespondCore.STATUSES) return
        signal(
            "status.changed",
            mapOf(
                "kind" to if (comment) "comment" else "point",
                "to" to to,
            ),
        )
    }

    /** Manual merge/split of points; the points themselves never leave. */
    fun pointsEdited(merge: Boolean) =
        signal("points.edited", mapOf("action" to if (merge) "merge" else "split"))

    fun tableCopied() = signal("table.copied")

    fun updateShown(required: Boolean) = signal(
        "update.shown",
        mapOf("kind" to if (required) "required" else "recommended"),
    )

    /**
     * Family cross-link: which sister app was opened and whether it was
     * installed. The target is the app id.
     */
    fun familyOpened(app: FamilyApp, installed: Boolean) = signal(
        "family.opened",
        mapOf(
            "app" to app.id.lowercase(Locale.ROOT),
            "installed" to installed.toString(),
        ),
    )

    /** A fixed signal name plus optional band/choice parameters only. */
    private fun signal(name: String, parameters: Map<String, String> = emptyMap()) =
        telemetry.signal(name, parameters)

    companion object {
        /** Reviewer bands: 0 / 1 / 2 / 3+. */
        fun reviewerBand(count: Int): String = when {
            // Zero and negative counts both give "0"; for example, 5 reviewers give "3+".
            count <= 0 -> "0"
            count == 1 -> "1"
            count == 2 -> "2"
            else -> "3+"
        }

        /** Point bands: 0 / 1-9 / 10-29 / 30+. */
        fun pointBand(count: Int): String = when {
            // For example, 9 points give "1-9", 10 give "10-29" and 30 give "30+"; negative counts
            // give "0".
            count <= 0 -> "0"
            count <= 9 -> "1-9"
            count <= 29 -> "10-29"
            else -> "30+"
        }
    }
}
