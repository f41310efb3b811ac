package com.bradania.respond.ui

/**
 * Links to the legal pages.
 */
object Site {
    private val POLICY_PAGES = setOf(
        "ar", "da", "de", "en", "es", "fr", "hi", "id", "it", "ja", "ko", "nl", "pl",
        "pt-BR", "pt-PT", "ru", "sv", "tr", "zh-Hans", "zh-Hant",
    )

    fun privacyPolicy(language: String): String {
        // Norwegian is served by the Bokmål page.
        val code = if (language == "no") "nb" else language
        // Codes match exactly, case included, so "pt" gets privacy.html while "pt-BR" gets
        // privacy-pt-BR.html. nb is accepted although it is absent from POLICY_PAGES.
        val file = if (code in POLICY_PAGES || code == "nb") "privacy-$code.html" else "privacy.html"
        return "https://vendor.example/legal/$file"
    }

    /** Only `ja` has its own terms page; all other languages get the English one. */
    fun terms(language: String): String =
        if (language == "ja") "https://vendor.example/legal/terms-ja.html"
        else "https://vendor.example/legal/terms-en.html"

    /** Support contact. */
    const val CONTACT = "mailto:support@vendor.example"
}
