package com.bradania.respond.core

import com.bradania.common.SentryDsnGuard
import com.bradania.common.TelemetryDeckAppIdGuard

/**
 * Respond's product identity and its compiled-in guard fingerprints.
 */
object RespondIds {
    /**
     * These are compile-time constants inlined into callers, so callers must be recompiled to pick
     * up a change.
     */
    const val PRODUCT = "respond"
    const val PACKAGE = "com.bradania.respond"

    /** TelemetryDeck App ID digest expected for this product. */
    const val EXPECTED_DIGEST =
        "38c5c18713f822a56a7e704655ced8f876d621fba38f6874177894c714b1d691"

    /** Digests of the other products, handed to the telemetry guard. */
    val OTHER_DIGESTS = listOf(
        "582a21398308b5658062a2781678142e94a618ce2cacc9845d2f30f34587638e",
        "61f941e3d4c0bde98de7d5540b773b9391f92c491bd921e1708a725c1502c980",
        "38eef6b5973ee4e5b51d999f694fe86e25eaa9f79d722b6c440e4533d1dc49f2",
        "2f77b65b610c80f11a690d107abf48046b6a0b4b921a41d6404b9b1c024f4ce4",
        "9d20f20ba18444331d0ac0135d92a3232d8f95911e70c2ea44c417ae7e162866",
        "24ac2ce39bf0f81c8176e47c067dd968ed3a3423286b6231765c870f9e240e5a",
        "76843880dcb0db73bf4cf18c6295ff5a6f19b24a3e4a81a54b732a92c6d71b69",
        "eaccd402851c3eea17191d168b2d607fb574559e76d5ad340c5a1aeb7378ce7b",
        "b25487d0173f060b39ff4af19e96a6885fe28268df3057b348d5c34029b79a04",
    )

    /** Sentry DSN digest expected for this product. */
    const val EXPECTED_PROJECT_DIGEST =
        "78e8a0bb6f6b8ce69333bdf59950becf75f0dec90ba8d2b70dd52d7603a72c17"

    /**
     * Object properties initialize in declaration order, so OTHER_DIGESTS must stay above this
     * line or the guard would receive null.
     */
    val telemetryGuard = TelemetryDeckAppIdGuard(EXPECTED_DIGEST, OTHER_DIGESTS)

    /**
     * Unlike the telemetry guard, this guard gets only this product's digest, with no list of
     * other products.
     */
    val sentryGuard = SentryDsnGuard(EXPECTED_PROJECT_DIGEST)
}
