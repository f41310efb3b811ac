package com.bradania.common

/**
 * This build's name and version, used to describe the client.
 */
data class ClientInfo(
    /** The product name. */
    val product: String,
    /** `android`, `windows`, `macos` or `linux` */
    val os: String,
    /** The version, without a leading `v` */
    val version: String,
    /** The build number as a string, which may be empty */
    val build: String,
    /** The processor architecture, used to pick the Mac application build. Empty where moot. */
    val arch: String = "",
) {
    /** The product with the os added. */
    val platform: String get() = "$product-$os"

    /** The platform, version and build in one line. */
    val header: String get() = "$platform/$version ($build)"

    companion object {
        /** The desktop family for [osName], the value the running operating system reports. */
        fun desktopOs(osName: String): String {
            val name = osName.lowercase()
            return when {
                // Mac is matched before Windows because "darwin" contains "win". The name is
                // lowercased first, so "Mac OS X" matches too. Any unrecognised name counts as
                // linux.
                name.contains("mac") || name.contains("darwin") -> "macos"
                name.contains("win") -> "windows"
                else -> "linux"
            }
        }
    }
}
