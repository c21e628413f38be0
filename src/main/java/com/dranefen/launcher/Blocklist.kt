package com.dranefen.launcher

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Decides which apps a child may open:
 *  - Browsers, social, video streaming are blocked by a package
 *    blocklist, keyword match + intent-capability detection (any app
 *    that can open https = treated as a browser).
 *  - Some packages can never be approved by a parent.
 */
object Blocklist {

    /** Default-blocked packages: video/streaming/social + common browsers. */
    val PACKAGES = setOf(
        // Video & streaming
        "com.google.android.youtube",
        "com.google.android.apps.youtube.kids",
        "com.google.android.apps.youtube.music",
        "com.netflix.mediaclient",
        "com.amazon.avod.thirdpartyclient",
        "in.startv.hotstar",
        "com.jio.media.ondemand",
        "com.mxtech.videoplayer.ad",
        "com.mxtech.videoplayer.pro",
        "tv.twitch.android.app",
        "com.zee5.android",
        "com.sonyliv",
        "com.vimeo.android.videoapp",
        // Social
        "com.instagram.android",
        "com.facebook.katana",
        "com.facebook.lite",
        "com.facebook.orca",
        "com.zhiliaoapp.musically",      // TikTok
        "com.ss.android.ugc.trill",      // TikTok
        "com.snapchat.android",
        "com.whatsapp",
        "com.whatsapp.w4b",
        "org.telegram.messenger",
        "com.twitter.android",
        "com.reddit.frontpage",
        "com.pinterest",
        "com.discord",
        "in.mohalla.sharechat",
        "com.moj.app",
        "com.josh.app",
        // Browsers
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "org.mozilla.firefox",
        "com.opera.browser",
        "com.opera.mini.native",
        "com.microsoft.emmx",            // Edge
        "com.brave.browser",
        "com.sec.android.app.sbrowser",  // Samsung
        "com.UCMobile.intl",
        "com.duckduckgo.mobile.android",
        "com.mi.globalbrowser",
        "com.android.browser",
        "com.google.android.googlequicksearchbox",
        "com.heytap.browser",
        "com.vivo.browser",
    )

    /** Packages that must never be approvable. */
    val NEVER_ALLOW = setOf(
        "com.android.vending",               // Play Store
        "com.android.settings",              // Settings
        "com.google.android.packageinstaller",
        "com.android.packageinstaller",
        "com.android.documentsui",
        "com.google.android.apps.nbu.files",
        "com.google.android.gm",             // mail
        "com.android.camera",
        "com.android.camera2",
        "com.google.android.GoogleCamera",
        "com.google.android.apps.photos",
        "com.google.android.apps.maps",
    )

    /**
     * Case-insensitive substring match, so any package whose name contains one of these words is
     * blocked even if it is absent from PACKAGES.
     */
    private val KEYWORDS =
        listOf("browser", "youtube", "tiktok", "instagram", "facebook", "netflix", "chrome")

    /** Packages that can open a generic web URL — any app that can handle
     *  https is treated as a browser. */
    fun browserPackages(pm: PackageManager): Set<String> {
        // The URL only probes which apps handle https. CATEGORY_BROWSABLE limits the match to
        // activities that links can open.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // MATCH_ALL counts every handler, not just the default one, so any app able to open the
        // link lands in the set.
        return pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }
            .toSet()
    }

    /**
     * Any one check blocks the app. The browsers set comes from the caller, so browserPackages can
     * run once and be reused for many packages.
     */
    fun isBlocked(pkg: String, browsers: Set<String>): Boolean =
        pkg in PACKAGES ||
            pkg in browsers ||
            KEYWORDS.any { pkg.contains(it, ignoreCase = true) }

    /** Can a parent explicitly approve this app? (= not blocked, not in
     *  the never-approve list). */
    fun canBeApproved(pkg: String, browsers: Set<String>): Boolean =
        !isBlocked(pkg, browsers) && pkg !in NEVER_ALLOW
}
