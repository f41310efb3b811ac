package com.bradania.common

/**
 * Removes the user's home folder and user name from crash text before it leaves the device.
 * Pure Kotlin, so the rules are the same whatever crash SDK carries the text.
 */
object CrashScrubber {
    /**
     * The [home] folder and [user] name to scrub; either may be null when unknown or too short to
     * scrub safely.
     */
    data class Environment(val home: String?, val user: String?) {
        /** Every spelling of [home]: as given, with forward slashes and with backslashes. */
        private val homes: List<String> =
            home?.let { listOf(it, it.replace('\\', '/'), it.replace('/', '\\')).distinct().sortedByDescending(String::length) }.orEmpty()

        /** The user name as a whole word: no letter, digit or underscore on either side. */
        private val userWord: Regex? =
            user?.let { Regex("(?<![\\p{L}\\p{N}_])" + Regex.escape(it) + "(?![\\p{L}\\p{N}_])", RegexOption.IGNORE_CASE) }

        /** [text] with the home folder replaced by `~` and the user name by `user`. */
        fun scrub(text: String?): String? {
            if (text.isNullOrEmpty()) return text
            var out: String = text
            for (h in homes) out = out.replace(h, "~", ignoreCase = true)
            return userWord?.replace(out, "user") ?: out
        }

        companion object {
            /** Nothing to scrub. */
            val NONE = Environment(null, null)

            /**
             * From the system's [home] and [user]: a home without trailing slashes and longer than
             * a root, and a user name of at least two characters; others become null.
             */
            fun of(home: String?, user: String?): Environment =
                Environment(
                    home?.trim()?.trimEnd('/', '\\')?.takeIf { it.length >= 2 && !it.endsWith(":") },
                    user?.trim()?.takeIf { it.length >= 2 },
                )
        }
    }
}
