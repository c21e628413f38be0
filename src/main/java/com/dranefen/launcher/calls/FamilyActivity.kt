/*
 * Shows every paired peer from CallStore as a card with live presence and a call button, plus a
 * header and a Wi-Fi banner. render throws away and rebuilds the whole view tree each time it
 * runs. Two things drive it: a self-reposting four-second loop on the main thread and
 * CallManager's listener list. Both are attached only between onResume and onPause. The list field
 * carries the old ScrollView across rebuilds so the scroll position survives.
 */
package com.dranefen.launcher.calls

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.screentime.ScreenTime
import com.dranefen.launcher.tr

/**
 * "Call family" — every linked family phone, with online/offline presence
 * live, and one tap to ring.
 */
class FamilyActivity : KidActivity() {

    private val refresh = Handler(Looper.getMainLooper())
    /**
     * Held in a field so that onPause removes the same instance onResume added; a fresh lambda
     * would not match and would stay registered.
     */
    private val listener: () -> Unit = { render() }
    private var list: ScrollView? = null
    private val loop = object : Runnable {
        // Renders, then schedules itself again 4,000 ms later, so presence and the Wi-Fi banner
        // refresh at that pace while it runs.
        override fun run() { render(); refresh.postDelayed(this, 4_000) }
    }

    // Stays usable under the screen-time lock when calls are allowed.
    override val screenTimeExempt: Boolean
        get() = ScreenTime.allowCalls(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Make sure the call service is running.
        CallService.ensure(this)
    }

    /**
     * No content view is set in onCreate, so the first screen appears when this posted loop first
     * runs.
     */
    override fun onResume() { super.onResume(); CallManager.listeners.add(listener); refresh.post(loop) }
    /**
     * Removing the callbacks breaks the repost chain; without it the screen would keep rebuilding
     * after it is hidden.
     */
    override fun onPause() { CallManager.listeners.remove(listener); refresh.removeCallbacks(loop); super.onPause() }

    private fun render() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.BG); setPadding(dp(16), dp(20), dp(16), dp(20))
        }

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(FrameLayout(this@FamilyActivity).apply {
                background = rounded(Color.WHITE, dpF(14f))
                elevation = dpF(2f)
                contentDescription = tr("Home")
                addView(IconView(this@FamilyActivity, "home", Palette.INK), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                setOnClickListener { finish() }
            }, lp(dp(44), dp(44)))
            addView(FrameLayout(this@FamilyActivity).apply {
                background = rounded(Palette.GREEN, dpF(12f))
                addView(IconView(this@FamilyActivity, "phone"), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            }, lp(dp(40), dp(40)).apply { leftMargin = dp(12) })
            addView(label(tr("Call family"), 26f, Palette.INK, bold = true).apply {
                setPadding(dp(12), 0, 0, 0)
            })
        })

        root.addView(label(tr("Who do you want to talk to?"), 17f,
            Color.parseColor("#57606F"), true).apply {
            setPadding(dp(4), dp(16), 0, dp(12))
        })

        // One card per paired phone.
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val peers = CallStore.peers(this)
        // With no peers this message stands alone, since the loop below adds nothing.
        if (peers.isEmpty()) col.addView(label(
            tr("No family phones yet. Ask a parent to pair their phone in Parent Controls."),
            17f, Palette.INK, true).apply { setPadding(dp(4), dp(20), dp(4), 0) })
        for (p in peers) {
            val on = CallManager.isOnline(p.id)
            col.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Offline cards stay tappable; startCall then shows its not-online toast instead
                // of ringing.
                alpha = if (on) 1f else 0.55f
                background = rounded(Color.WHITE, dpF(28f))
                elevation = dpF(3f)
                setPadding(dp(18), dp(18), dp(18), dp(18))
                addView(callAvatar(p.name, 84), lp(dp(84), dp(84)))
                addView(LinearLayout(this@FamilyActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(16), 0, dp(8), 0)
                    addView(label(p.name, 26f, Palette.INK, true))
                    addView(onlineDot(on, tr(if (on) "At home" else "Not at home")))
                }, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(callButton(on, sizeDp = 64) { startCall(p) },
                    lp(dp(64), dp(64)))
                // The whole card rings too, not only the button.
                setOnClickListener { startCall(p) }
            }, lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14) })
        }
        // The new list keeps the old one's scroll place, once it is laid out.
        val y = list?.scrollY ?: 0
        // The scroll is posted because before layout the new view has no content height to scroll
        // into. If the old list was at 300 px, the new one moves there once it is measured.
        root.addView(ScrollView(this).apply { addView(col); list = this; post { scrollTo(0, y) } },
            lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = rounded(Color.WHITE, dpF(18f))
            setPadding(dp(14), dp(12), dp(14), dp(12))
            val wifiText = if (onWifi()) "Works on home Wi-Fi only" else "Not on Wi-Fi — calls need home Wi-Fi"
            addView(label(tr(wifiText), 14f, Palette.INK, true))
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Replaces the previous tree, which drops the old views and their click listeners.
        setContentView(root)
        hearAgain = null
    }
}
