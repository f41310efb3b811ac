package com.bradania.common

/**
 * Decides whether a running build should prompt the user, from the [AppUpdateInfo] the server
 * returned and the version/build that is running.
 */
object AppUpdatePolicy {
    /** Minimum time between update checks. */
    const val CHECK_INTERVAL_MILLIS: Long = 6 * 60 * 60 * 1000L // 6 hours

    enum class Kind { NONE, RECOMMENDED, REQUIRED }

    /** What a launch should do, with the target [version], [build] and [url] of the update. */
    data class Decision(
        val kind: Kind,
        val version: String? = null,
        val build: Int? = null,
        val url: String? = null,
    ) {
        /**
         * Identifies the release behind this notice. The build is part of it so that two releases
         * sharing a version string are not treated as the same one.
         */
        val noticeKey: String get() = "${version.orEmpty()}+${build ?: ""}"

        companion object {
            val NONE = Decision(Kind.NONE)
        }
    }

    /**
     * The running [version] and [build] against what the server publishes. Below the minimum is
     * required; below latest but not below minimum, recommended. Anything at or above both gives
     * no update, as does a running version that is not a valid version.
     */
    fun decide(
        version: String,
        build: Int?,
        info: AppUpdateInfo,
    ): Decision {
        if (!AppUpdateInfo.isVersion(version)) return Decision.NONE
        // The higher of latest and minimum, so a minimum published above latest still becomes the
        // target; null when neither is set.
        val latest = listOfNotNull(info.latestVersion, info.minimumVersion).maxWithOrNull(AppUpdateInfo::compareVersions)
        // A build target is given only when the running build is known.
        val latestBuild = build?.let { listOfNotNull(info.latestBuild, info.minimumBuild).maxOrNull() }
        return when {
            // Required is checked first, so being below the minimum never yields just a
            // recommendation. Either the version or the build being below is enough.
            below(version, info.minimumVersion) || belowBuild(build, info.minimumBuild) ->
                Decision(Kind.REQUIRED, latest, latestBuild, info.url)
            below(version, info.latestVersion) || belowBuild(build, info.latestBuild) ->
                Decision(Kind.RECOMMENDED, latest, latestBuild, info.url)
            else -> Decision.NONE
        }
    }

    /**
     * Whether the cache should be refreshed. Also true when there is no check yet and when the
     * clock moved backward.
     */
    fun isStale(
        lastCheckedAtMillis: Long?,
        nowMillis: Long,
    ): Boolean =
        lastCheckedAtMillis == null ||
            nowMillis - lastCheckedAtMillis >= CHECK_INTERVAL_MILLIS ||
            nowMillis < lastCheckedAtMillis

    /**
     * A missing bound never counts as below.
     */
    private fun below(
        version: String,
        other: String?,
    ): Boolean = other != null && AppUpdateInfo.compareVersions(version, other) < 0

    /**
     * If either build is missing, the build is never below.
     */
    private fun belowBuild(
        build: Int?,
        other: Int?,
    ): Boolean = build != null && other != null && build < other
}
