/*
 * Pairs an offered app build with the version on the device, where a negative installed code means
 * the app is absent.
 */
package com.dranefen.launcher.updates

/** One app with its available and installed version. */
data class AppUpdate(
    val pkg: String,
    val name: String,
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val autoInstall: Boolean,
    val installed: Long,           // negative if not installed at all
    val installedName: String?,
) {
    val isInstalled get() = installed >= 0
    /**
     * With installed 5 and versionCode 7 this is true; with installed -1 it is false however high
     * versionCode is.
     */
    val hasUpdate get() = isInstalled && versionCode > installed
}
