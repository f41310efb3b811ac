package com.bradania.respond.core

/**
 * One app of the family. The constant [id] builds the string keys
 * `"family<id>Name"` and `"family<id>Line"` (see [nameKey] and [lineKey]);
 * [edition] is the last segment of the download URL (see [downloadUrl]).
 */
enum class FamilyApp(
    val id: String,
    /** The edition slug used in the download URL. */
    val edition: String,
    /** The Android package id, used for the Play Store listing. */
    val androidPackage: String,
    val onPlay: Boolean,
) {
    /**
     * Declaration order is the order forPlay returns; SCOUT and LATEX are left out because onPlay
     * is false.
     */
    ZOTERO("Zotero", "zotero", "com.bradania.zotero", true),
    MENDELEY("Mendeley", "mendeley", "com.bradania.mendeley", true),
    READ("Read", "read", "com.bradania.read", true),
    SCOUT("Scout", "scout", "com.bradania.scout", false),
    LATEX("Latex", "latex", "com.bradania.latex", false);

    val nameKey: String get() = "family${id}Name"
    /**
     * Only LATEX breaks the family<id>Line pattern; renaming any id also renames its string keys.
     */
    val lineKey: String get() = if (this == LATEX) "familyLatexLineAndroidPc" else "family${id}Line"

    /** The Play Store listing for [androidPackage]. */
    val playUrl: String get() = "https://play.google.com/store/apps/details?id=$androidPackage"

    /** The download page for this edition on the given operating system. */
    fun downloadUrl(system: String) = "https://download.example/download/$system/$edition"

    companion object {
        /** The apps that are listed on the Play Store. */
        fun forPlay(): List<FamilyApp> = entries.filter { it.onPlay }
    }
}
