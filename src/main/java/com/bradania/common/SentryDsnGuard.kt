package com.bradania.common

/**
 * Checks whether a Sentry DSN belongs to the expected project, judged by
 * the SHA-256 digest of the DSN's normalized project part.
 *
 * Release rule: the DSN's project must match [expectedProjectDigest].
 * Non-release builds do not enforce the project.
 */
class SentryDsnGuard(val expectedProjectDigest: String) {

    /** True iff the project digest of [dsn] equals [expectedProjectDigest]. */
    fun isExpectedProject(dsn: String): Boolean =
        sha256(project(dsn)) == expectedProjectDigest

    /** True iff the Sentry layer may initialize: always outside release,
     *  in release only for the expected project. */
    fun mayStart(dsn: String, isRelease: Boolean): Boolean = !isRelease || isExpectedProject(dsn)

    companion object {
        /** The part of the DSN identifying the project: `{scheme}://{key}@{host}/{path}`
         *  reduced to host and path — whitespace, scheme, key userinfo and
         *  trailing slashes removed, lowercased. */
        fun project(dsn: String): String =
            dsn.filterNot { it.isWhitespace() }
                .replace(Regex("^[A-Za-z]+://"), "")
                .replace(Regex("^[^@/]*@"), "")
                .replace(Regex("/+$"), "")
                .lowercase()
    }
}
