/*
 * Hosts an in-app web sign-in for YouTube: a top bar with a back button and a title sits above a
 * WebView that fills the rest of the screen. The WebView starts at Google's login page and refuses
 * navigation to hosts outside a few Google and YouTube domains. After each page load it flushes
 * cookies and checks TvStore.signedIn(), closing the screen with a toast once that holds on a
 * YouTube page. The WebView is created in onCreate and destroyed in onDestroy.
 */
package com.dranefen.launcher.tv

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

/**
 * Embedded Google sign-in for YouTube. The session is kept as cookies in the
 * app's CookieManager.
 */
class TvSignInActivity : KidActivity() {

    override val screenTimeExempt = true
    /**
     * Assigned in onCreate, which must run before onDestroy uses it.
     */
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.BG)
        }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(10))
            addView(FrameLayout(this@TvSignInActivity).apply {
                background = rounded(Color.WHITE, dpF(14f))
                elevation = dpF(2f)
                contentDescription = tr("Back")
                addView(IconView(this@TvSignInActivity, "back", Palette.INK),
                    FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                setOnClickListener { finish() }
            }, lp(dp(44), dp(44)))
            addView(label(tr("Sign in to YouTube"), 22f, Palette.INK,
                true).apply { setPadding(dp(12), 0, 0, 0) })
        }
        col.addView(bar)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies are accepted for this WebView so the cookies set across the
            // Google and YouTube domains during login are stored.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webViewClient = object : WebViewClient() {
                // Returning true cancels the load, so a URL with no host is blocked as well;
                // suffix matching lets hosts such as accounts.google.com and m.youtube.com
                // through.
                override fun shouldOverrideUrlLoading(
                    view: WebView, request: WebResourceRequest,
                ): Boolean =
                    // Only Google/YouTube domains load in the sign-in flow;
                    // anything else is blocked.
                    request.url.host?.let { host ->
                        !(host.endsWith("google.com") || host.endsWith("youtube.com") ||
                          host.endsWith("gstatic.com") || host.endsWith("google.co.in"))
                    } ?: true

                override fun onPageFinished(view: WebView, url: String) {
                    // The flush runs before the sign-in check so that the session cookies reach
                    // storage before finish() can close the screen.
                    CookieManager.getInstance().flush()
                    // Signed in and back on a YouTube page outside the accounts pages.
                    if (TvStore.signedIn() && url.contains("youtube.com") &&
                        !url.contains("accounts.")) {
                        Toast.makeText(this@TvSignInActivity,
                            tr("Signed in"), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        }
        // A height of 0 with weight 1 gives the WebView all the vertical space left below the bar.
        col.addView(web, lp(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(col)
        // Start at Google's sign-in page, continuing to mobile YouTube afterwards.
        web.loadUrl("https://accounts.google.com/ServiceLogin" +
            "?service=youtube&continue=https%3A%2F%2Fm.youtube.com%2F")
    }

    override fun onDestroy() { web.destroy(); super.onDestroy() }
}
