/*
 * Holds the app update decision and notice as Compose state, taken from an optional checker, and
 * turns a decision's URL into an action through the injected target and openUrl functions.
 * checkIfStale revalidates in the background, then refresh copies the checker's decision and
 * notice into state. The companion factory builds the checker only for enabled clients with a
 * valid version, and PrefsStore keeps the checker's state in namespaced Prefs keys.
 */
package com.bradania.common.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.common.AppUpdate
import com.bradania.common.AppUpdateChecker
import com.bradania.common.AppUpdateInfo
import com.bradania.common.AppUpdateNames
import com.bradania.common.AppUpdatePolicy
import com.bradania.common.ClientInfo
import com.bradania.common.Prefs
import com.bradania.common.UrlConnectionHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Platform-agnostic controller for force/soft app update flow.
 * Owns decision state, mandatory text selection, URL opening, and notice dismissal.
 */
class AppUpdateModel(
    val checker: AppUpdateChecker?,
    private val target: (String?) -> String,
    private val openUrl: (String) -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Starts from the checker's state, or NONE without a checker; only refresh reassigns it
     * afterwards, and Compose readers recompose on change.
     */
    var decision: AppUpdatePolicy.Decision by mutableStateOf(checker?.decision ?: AppUpdatePolicy.Decision.NONE)
        private set
    var notice: AppUpdatePolicy.Decision? by mutableStateOf(checker?.notice)
        private set

    /**
     * True only for the REQUIRED kind; any other kind, NONE included, does not block.
     */
    val blocks: Boolean get() = decision.kind == AppUpdatePolicy.Kind.REQUIRED

    /** Convenience: revalidate if needed, refresh state, then invoke [onDone]. */
    fun checkIfStale(onDone: () -> Unit = {}) {
        // Without a checker this returns at once and onDone is never called.
        val c = checker ?: return
        scope.launch {
            // runCatching drops any failure, so refresh and onDone still run; both run on the
            // scope's dispatcher, IO by default.
            runCatching { c.checkIfStale() }
            refresh()
            onDone()
        }
    }

    fun refresh() {
        val c = checker ?: return
        decision = c.decision
        notice = c.notice
    }

    /**
     * Mandatory: cached server message for [UpdateTexts.languageTag] when available, else client fallback.
     */
    fun message(texts: UpdateTexts): String =
        checker?.cachedInfo?.messageFor(texts.languageTag) ?: texts.requiredBody

    fun dismissNotice() {
        // Does nothing when no notice is shown; otherwise the checker records the dismissal before
        // local state is cleared.
        val n = notice ?: return
        checker?.dismiss(n)
        notice = null
    }

    /** Opens the target URL for the given decision (default: current decision). */
    fun update(decision: AppUpdatePolicy.Decision = this.decision) {
        // The decision's URL may be null; target still has to map it to a string to open.
        openUrl(target(decision.url))
    }

    companion object {
        /** Wires the version endpoint from the shared base; enabled=false yields a model without a checker. */
        fun of(
            client: ClientInfo,
            names: AppUpdateNames,
            prefs: Prefs,
            keyPrefix: String,
            apiBase: String,
            sideload: Boolean,
            openUrl: (String) -> Unit,
            enabled: Boolean = true,
        ): AppUpdateModel {
            // The checker exists only when enabled and the version passes isVersion; a non-numeric
            // build becomes null.
            val checker = if (enabled && AppUpdateInfo.isVersion(client.version)) {
                val source = AppUpdate.source(UrlConnectionHttp(), AppUpdate.endpoint(apiBase), client)
                AppUpdateChecker(PrefsStore(prefs, keyPrefix), client.platform, client.version, client.build.toIntOrNull(), source)
            } else null
            return AppUpdateModel(checker, { names.target(it, client.os, sideload, client.arch) }, openUrl)
        }
    }

    /** Namespaced [Prefs]-backed store for checker state. */
    class PrefsStore(private val prefs: Prefs, keyPrefix: String) : AppUpdateChecker.Store {
        /**
         * Keys are prefixed so several stores can share one Prefs, e.g. prefix "app" gives
         * "app.appUpdate.checkedAt".
         */
        private val checkedAt = "$keyPrefix.appUpdate.checkedAt"
        private val body = "$keyPrefix.appUpdate.body"
        private val bodyAt = "$keyPrefix.appUpdate.bodyAt"
        private val dismissedLatest = "$keyPrefix.appUpdate.dismissedLatest"
        /**
         * Timestamps are stored as strings; a value that does not parse as a Long reads back as
         * null.
         */
        override var checkedAtMillis: Long?
            get() = prefs.string(checkedAt)?.toLongOrNull()
            set(value) = prefs.putString(checkedAt, value?.toString())
        override var answer: String?
            get() = prefs.string(body)
            set(value) = prefs.putString(body, value)
        override var dismissed: String?
            get() = prefs.string(dismissedLatest)
            set(value) = prefs.putString(dismissedLatest, value)
        override var answeredAtMillis: Long?
            get() = prefs.string(bodyAt)?.toLongOrNull()
            set(value) = prefs.putString(bodyAt, value?.toString())

        /** All keys this store owns. */
        val keys: List<String> get() = listOf(checkedAt, body, bodyAt, dismissedLatest)
    }
}
