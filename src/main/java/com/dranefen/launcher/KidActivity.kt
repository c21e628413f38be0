package com.dranefen.launcher

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.dranefen.launcher.guide.ChikuChoice
import com.dranefen.launcher.guide.ChikuFloat
import com.dranefen.launcher.guide.ChikuTag
import com.dranefen.launcher.guide.ChikuVoice
import com.dranefen.launcher.guide.Robo
import com.dranefen.launcher.screentime.ScreenTime

/**
 * Base for the kid-facing activities: the floating Chiku helper, play-time
 * and screen-time accounting, and the shared game header.
 */
open class KidActivity : Activity() {
    private var resumedAt = 0L            // live play-time accounting
    private var starsView: TextView? = null  // the shared header's counter
    var chiku: ChikuFloat? = null
    /** Bound by activities that can repeat their prompt; fired by the
     *  header's speaker button. */
    var hearAgain: (() -> Unit)? = null

    /** Opt out of Screen Time accounting. */
    open val screenTimeExempt: Boolean get() = false

    /** Adds stars and refreshes the header's counter. */
    fun earnStars(n: Int) {
        Prefs.addStars(this, n)
        // Re-reads the stored total rather than adding n locally, so the counter always shows the
        // saved value.
        starsView?.text = Prefs.stars(this).toString()
    }

    override fun onResume() {
        super.onResume()
        resumedAt = SystemClock.elapsedRealtime()
        ScreenTime.onResumed(this)
        // Show the buddy only when this screen has one and the guide and
        // its floating view are switched on.
        if (showChiku && Robo.on(this) && Robo.floatOn(this)) {
            // A temporary buddy is replaced by a regular one.
            chiku?.let { if (it.temporary) { it.detach(); chiku = null } }
            if (chiku == null) chiku = ChikuFloat(this)
            chiku?.attach()
            ChikuVoice.init(this)
        } else {
            // Only a temporary buddy stays attached here.
            if (chiku?.temporary != true) { chiku?.detach(); chiku = null }
        }
    }

    override fun onPause() {
        chiku?.closeBubble()    // an open bubble never lingers into the next screen
        ChikuVoice.stop()       // an in-flight line never talks over another app
        // Both readings come from elapsedRealtime, so the interval is unaffected by wall-clock
        // changes. Since onPause always follows onResume, resumedAt is set before this runs.
        Robo.played(this, this, SystemClock.elapsedRealtime() - resumedAt)
        ScreenTime.onPaused(this)
        super.onPause()
    }

    /** Whether this screen gets the floating buddy. */
    open val showChiku: Boolean get() = Robo.actFor(this) != null

    /** Tapping Chiku opens a help bubble; a second tap closes it. */
    open fun onChikuTap() {
        val f = chiku ?: return
        if (f.bubbleOpen()) { f.closeBubble(); return }    // second tap = goodbye
        val text = Robo.help(this, this) ?: tr("Hi! I'm Chiku. Tap me whenever you need help!")
        val choices = listOf(ChikuChoice(tr("OK"), Palette.PURPLE) {})
        f.say(text, "point", ChikuTag.HOW, choices, 0L, "idle")
    }

    /** Shows a banner at the top of the window that goes away after 7 seconds. */
    fun showBanner(title: String, sub: String) {
        // With no ViewGroup decor view, no banner is shown.
        val root = window.decorView as? ViewGroup ?: return
        val banner = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(Palette.INK, dpF(22f))
            elevation = dpF(12f)
            setPadding(dp(18), dp(14), dp(18), dp(14))
            addView(label(title, 17f, Color.WHITE, true))
            addView(label(sub, 13f, Color.parseColor("#DFE6E9"), true))
        }
        root.addView(banner, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP).apply {
            setMargins(dp(16), dp(24), dp(16), 0)
        })
        // Each call adds its own banner. Banners shown in quick succession overlap at the top
        // instead of queueing.
        banner.postDelayed({ root.removeView(banner) }, 7000L)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars shown by the shade or a dialog are hidden again once focus returns.
        if (hasFocus) hideSystemBars()
    }

    /** Hide the status and navigation bars. Immersive + the sticky flag
     *  means they auto-hide again after a transient swipe. */
    fun hideSystemBars() {
        // systemUiVisibility is deprecated from API 30 but still honoured.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * A consistent top bar for every game: home button, title, a speaker
     * that fires [hearAgain], and the star counter.
     * Returns the content container to fill.
     */
    fun gameScaffold(title: String, color: Int): LinearLayout {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(lighter(color, 0.88f))
        }
        // 1. Hero band: radial gradient of the accent, rounded bottom corners
        val dome = dpF(34f)
        val band = FrameLayout(this).apply {
            val r = dome
            background = GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                setColors(intArrayOf(
                    lighter(color, 0.25f), color, darker(color, 0.25f),
                ))
                // The centre sits on the top edge, halfway across, so the gradient spreads
                // downward from the top.
                setGradientCenter(0.5f, 0f)
                gradientRadius = dpF(380f)
                // Radii come in x,y pairs clockwise from the top-left corner, so only the two
                // bottom corners are rounded.
                cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
            }
            // Clips BandRays to the band's rounded outline so the rays never spill past the bottom
            // corners.
            clipToOutline = true
            elevation = dpF(4f)
            addView(BandRays(context), FrameLayout.LayoutParams(MATCH, MATCH))
        }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(16), dp(16), dp(18))
        }
        bar.addView(label("🏠", 24f).apply {
            gravity = Gravity.CENTER
            background = chunkyBg(Color.WHITE, 18f)
            setPadding(0, 0, 0, dp(6))
            contentDescription = tr("Home")
        }.also { it.pressable(); it.setOnClickListener { finish() } }, lp(dp(60), dp(62)))
        // 2. Title + speaker beside it; the font shrinks for long titles
        val name = tr(title)
        // The length is measured after translation. A 17-character title gets 21sp, while a
        // 12-character one keeps 25sp.
        bar.addView(label(name, if (name.length > 12) 21f else 25f, Color.WHITE, true).apply {
            setPadding(dp(12), 0, dp(6), 0); maxLines = 1
            setShadowLayer(1f, 0f, dpF(3f), 0x2E000000)
        }, lp(0, WRAP, 1f))
        bar.addView(FrameLayout(this).apply {
            background = chunkyBg(Color.WHITE, 16f)
            setPadding(0, 0, 0, dp(6))
            // SPEAKER = "hear again"
            addView(IconView(context, "speaker", color), FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER))
            pressable()
            setOnClickListener { hearAgain?.invoke() }
            contentDescription = tr("Hear again")
        }, lp(dp(54), dp(56)).also { it.rightMargin = dp(10) })
        // 3. Star counter
        val coin = label(Prefs.stars(this).toString(), 17f, Color.WHITE, true)
        // Points earnStars at this scaffold's counter. If a screen never builds a scaffold, stars
        // are still saved but nothing on screen refreshes.
        starsView = coin
        bar.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // A 999dp radius is far more than half the height, so the background draws as a pill.
            background = rounded(0x33000000, dpF(999f))
            setPadding(dp(6), dp(5), dp(12), dp(5))
            addView(label("⭐", 13f).apply {
                gravity = Gravity.CENTER
                background = rounded(Color.parseColor("#FFD43B"), dpF(13f))
            }, lp(dp(26), dp(26)).also { it.rightMargin = dp(6) })
            addView(coin)
        })
        band.addView(bar, FrameLayout.LayoutParams(MATCH, WRAP))
        root.addView(band, lp(MATCH, WRAP))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(16), dp(12), dp(16), dp(16))
        }
        // Zero height with weight 1 lets the content fill everything below the band.
        root.addView(content, lp(MATCH, 0, 1f))
        // This replaces any existing content view, so build the scaffold before adding game views
        // to the returned container.
        setContentView(root)
        return content
    }
}
