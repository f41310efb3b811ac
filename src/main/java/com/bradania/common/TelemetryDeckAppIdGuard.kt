package com.bradania.common

/**
 * Identity check for TelemetryDeck app IDs. The guard judges by SHA-256
 * of the whitespace-free, uppercased ID.
 *
 * Verdicts: [Verdict.EXPECTED] = the digest of this build's ID,
 * [Verdict.OTHER_PRODUCT] = one of [otherDigests], [Verdict.UNKNOWN] =
 * any other valid ID, [Verdict.MISSING] = no valid ID at all.
 * [mayStart] is the single start authority: release builds start only
 * on [Verdict.EXPECTED]; other builds also start on [Verdict.UNKNOWN].
 */
class TelemetryDeckAppIdGuard(
    val expectedDigest: String,
    val otherDigests: List<String>,
) {
    enum class Verdict { MISSING, EXPECTED, OTHER_PRODUCT, UNKNOWN }

    /**
     * Returns MISSING for null, or when the normalized ID fails validAppId.
     */
    fun verdict(appId: String?): Verdict {
        // No structurally valid ID after normalizing means nothing to verify.
        val valid = ObservabilityConfig.validAppId(appId?.let { normalize(it) }) ?: return Verdict.MISSING
        // valid is already normalized; digest normalizes it again and gets the same string.
        return verdictOfDigest(digest(valid))
    }

    fun verdictOfDigest(digest: String): Verdict =
        when {
            // Checked first, so a digest also listed in otherDigests still counts as EXPECTED.
            digest == expectedDigest -> Verdict.EXPECTED
            digest in otherDigests -> Verdict.OTHER_PRODUCT
            else -> Verdict.UNKNOWN
        }

    fun mayStart(verdict: Verdict, isRelease: Boolean): Boolean =
        when (verdict) {
            Verdict.EXPECTED -> true
            // Another product's ID never starts, not even outside release.
            Verdict.MISSING, Verdict.OTHER_PRODUCT -> false
            // Unknown IDs never start a release.
            Verdict.UNKNOWN -> !isRelease
        }

    companion object {
        /**
         * Example: " ab c " becomes "ABC", so spacing and case never change the digest.
         */
        fun normalize(appId: String): String = appId.filterNot { it.isWhitespace() }.uppercase()

        /** The digest for [appId]: SHA-256 of its normalized form. */
        fun digest(appId: String): String = sha256(normalize(appId))
    }
}
