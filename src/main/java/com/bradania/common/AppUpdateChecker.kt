package com.bradania.common

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the update server's last answer in a [Store] and decides from it for the running
 * [platform], [version] and [build]. Asks [source] again only when the last successful check is
 * stale ([AppUpdatePolicy.isStale]); an unreachable server or a bad answer keeps the last answer
 * and leaves the next check free to retry.
 */
class AppUpdateChecker(
    private val store: Store,
    private val platform: String,
    private val version: String,
    private val build: Int?,
    /** Fetches the server's answer; null when there is none (see [AppUpdate.source]). */
    private val source: suspend () -> String?,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Where the checker keeps its state between runs. */
    interface Store {
        /** When the last successful check happened. */
        var checkedAtMillis: Long?
        /** The last valid answer, as the server sent it. */
        var answer: String?
        /** The [AppUpdatePolicy.Decision.noticeKey] of the notice the user dismissed. */
        var dismissed: String?
        /** When [answer] arrived. */
        var answeredAtMillis: Long?
    }

    private val lock = Mutex()

    /** This platform's entry in the stored answer, or null. */
    val cachedInfo: AppUpdateInfo? get() = store.answer?.let { AppUpdateInfo.parse(it, platform) }

    /** The decision from the stored answer; NONE without one. */
    val decision: AppUpdatePolicy.Decision
        get() = cachedInfo?.let { AppUpdatePolicy.decide(version, build, it) } ?: AppUpdatePolicy.Decision.NONE

    /** The recommended update to mention, unless the user dismissed that release; null otherwise. */
    val notice: AppUpdatePolicy.Decision?
        get() = decision.takeIf { it.kind == AppUpdatePolicy.Kind.RECOMMENDED && it.noticeKey != store.dismissed }

    /** Asks the server when the last check is stale; true when a new valid answer was stored. */
    suspend fun checkIfStale(): Boolean =
        lock.withLock {
            if (!AppUpdatePolicy.isStale(store.checkedAtMillis, now())) return@withLock false
            val answer = source()?.takeIf { AppUpdateInfo.platforms(it) != null } ?: return@withLock false
            val at = now()
            store.answer = answer
            store.answeredAtMillis = at
            store.checkedAtMillis = at
            true
        }

    /** Stops showing the notice for [decision]'s release. */
    fun dismiss(decision: AppUpdatePolicy.Decision) {
        store.dismissed = decision.noticeKey
    }
}
