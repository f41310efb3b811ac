package com.bradania.common

/**
 * The product name and package id an app's update configuration is built from, so each app only
 * has to supply its [product] and [packageName] rather than repeat every URL.
 */
class AppUpdateNames(
    val product: String,
    val packageName: String,
) {
    /** This app's platform id: the product followed by the os. */
    fun platform(os: String): String = "$product-$os"

    /**
     * The Play listing is keyed by the package id rather than the product name.
     */
    val play: String = "https://play.google.com/store/apps/details?id=$packageName"

    /** The sideload APK download. */
    val androidDownload: String = "${DOWNLOAD}android/$product"

    val windowsDownload: String = "${DOWNLOAD}windows/$product"

    /**
     * Also the base of the Intel build, so product "x" gives a path ending in "mac/x/intel".
     */
    val macDownload: String = "${DOWNLOAD}mac/$product"

    /** The Intel Mac build, kept separate from the default Mac download. */
    val macIntelDownload: String = "$macDownload/intel"

    val linuxDownload: String = "${DOWNLOAD}linux/$product"

    /** The store/download URL for [os], with the Mac build chosen by [arch]. */
    fun storeUrl(
        os: String,
        arch: String = "",
    ): String =
        when (os) {
            "android" -> play
            "windows" -> windowsDownload
            "macos" -> if (arch == "x86_64" || arch == "amd64") macIntelDownload else macDownload
            "linux" -> linuxDownload
            else -> "https://vendor.example/"
        }

    /**
     * Where to send a user for the given release [url] on [os]: the url itself when
     * [AppUpdate.opens] accepts it, otherwise the store URL for [os] and [arch].
     */
    fun target(
        url: String?,
        os: String,
        sideload: Boolean,
        arch: String = "",
    ): String {
        // A null url, or one that AppUpdate.opens rejects, falls back to the store URL for the os
        // and arch.
        val chosen = url?.takeIf { AppUpdate.opens(it, os, sideload) } ?: storeUrl(os, arch)
        // A sideloaded build is sent to the direct download instead of a Play listing.
        return if (sideload && AppUpdate.isPlay(chosen)) androidDownload else chosen
    }

    /**
     * Private, so callers reach the download root only through the per-platform URLs.
     */
    private companion object {
        @Deprecated("Use the per-platform download URLs instead.")
        const val DOWNLOAD: String = "https://vendor.example/download/"
    }
}
