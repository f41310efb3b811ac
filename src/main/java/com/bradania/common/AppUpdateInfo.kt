package com.bradania.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What the update server publishes for one platform: the latest and minimum version and build,
 * the release [url] and the update message per language.
 *
 * The server's answer holds one entry per platform id (see [AppUpdateNames.platform]):
 * `{"platforms": {"respond-linux": {"latestVersion": "1.2.0", "latestBuild": 5,
 * "minimumVersion": "1.0.0", "minimumBuild": 1, "url": "https://...",
 * "messages": {"en": "...", "de": "..."}}}}`. Every field may be missing.
 */
@Serializable
data class AppUpdateInfo(
    val latestVersion: String? = null,
    val minimumVersion: String? = null,
    val latestBuild: Int? = null,
    val minimumBuild: Int? = null,
    val url: String? = null,
    /** Messages keyed by language tag, such as `en`, `de` or `de-AT`. */
    val messages: Map<String, String> = emptyMap(),
) {
    /**
     * The message for [languageTag]: the exact tag first, then its language ("de-DE" -> "de"),
     * then English; null when none of them has a non-blank message.
     */
    fun messageFor(languageTag: String): String? {
        val byTag = messages.mapKeys { it.key.replace('_', '-').lowercase() }
        val tag = languageTag.replace('_', '-').lowercase()
        return listOf(tag, tag.substringBefore('-'), "en").firstNotNullOfOrNull { byTag[it]?.takeIf(String::isNotBlank) }
    }

    @Serializable
    private class Answer(val platforms: Map<String, AppUpdateInfo>)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val version = Regex("""\d{1,9}(\.\d{1,9})*""")

        /** Whether [value] is a dotted numeric version such as `1.0.1`. */
        fun isVersion(value: String): Boolean = version.matches(value)

        /** Compares two versions part by part as numbers; a missing or non-numeric part counts as 0. */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toLongOrNull() ?: 0 }
            val y = b.split('.').map { it.toLongOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        /**
         * Every platform's entry in the server's [answer], or null when it is not an answer.
         * Versions that are not [isVersion] are dropped, so they never take part in a decision.
         */
        fun platforms(answer: String): Map<String, AppUpdateInfo>? =
            runCatching { json.decodeFromString<Answer>(answer).platforms }.getOrNull()?.mapValues { (_, info) ->
                info.copy(
                    latestVersion = info.latestVersion?.takeIf(::isVersion),
                    minimumVersion = info.minimumVersion?.takeIf(::isVersion),
                )
            }

        /** The entry for [platform] in the server's [answer]; null when there is none. */
        fun parse(answer: String, platform: String): AppUpdateInfo? = platforms(answer)?.get(platform)
    }
}
