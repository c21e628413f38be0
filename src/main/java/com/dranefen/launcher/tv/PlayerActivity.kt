/*
 * Hosts the YouTube IFrame player inside one WebView and meters watch time with a ticker that runs
 * once a second. onCreate sets up the WebView once. After that, layout() builds the view tree
 * around it, and load() swaps in new page HTML for each video. The JavaScript bridge sets playing,
 * and the overlay screens set overlay. The ticker counts only while playing is true and overlay is
 * null. onResume starts the ticker and onPause stops it, so time spent away from the screen is not
 * charged.
 */
package com.dranefen.launcher.tv

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.Palette
import com.dranefen.launcher.WRAP
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.kidButton
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

// Inline YouTube playback inside DraneFen (YouTube IFrame API): full screen
// or a portrait layout with the channel's next videos, a minutes-left pill,
// autoplay of the next video from the same channel when one ends, a stop at
// the daily limit and at bedtime, and a 60-second stretch break after every
// 20 minutes. The WebView is moved between layouts instead of being rebuilt.
class PlayerActivity : KidActivity() {

    private lateinit var web: WebView
    private lateinit var frame: FrameLayout
    private var videoId = ""
    private var channelId = ""
    private var full = false
    /**
     * Non-null while a break or stop screen covers the player. The ticker and the up-next list
     * both check it.
     */
    private var overlay: View? = null
    private var pill: TextView? = null
    /**
     * Set from player states reported through Bridge, and cleared whenever the code pauses the
     * video itself.
     */
    private var playing = false
    private var continuous = 0 // seconds since the last stretch break
    private val tick = Handler(Looper.getMainLooper())

    /**
     * Reschedules itself every second, even while nothing is counted, so counting resumes as soon
     * as playback does.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (playing && overlay == null) {
                TvStore.addUsed(this@PlayerActivity, 1)
                continuous += 1
                // Rounds up to whole minutes. For example, 61 s gives (61+59)/60 = 2, 60 s gives
                // 1, and 0 s gives 0.
                pill?.text = "${(TvStore.secondsLeft(this@PlayerActivity) + 59) / 60} " +
                        tr("min left")
                // The checks run in order: the daily limit wins over bedtime, and both win over
                // the stretch break. At most one screen opens per tick, and once it is up, overlay
                // stops further checks.
                when {
                    TvStore.secondsLeft(this@PlayerActivity) <= 0 -> stopWith(
                        tr("Time's up for today"),
                        tr("Great watching! Let's play a learning game now."),
                        canResume = false
                    )
                    TvStore.isBedtime(this@PlayerActivity) -> stopWith(
                        tr("It's bedtime"),
                        tr("DraneFen TV is sleeping. See you tomorrow!"),
                        canResume = false
                    )
                    TvStore.breakOn(this@PlayerActivity) && continuous >= 20 * 60 -> stretchBreak()
                }
            }
            tick.postDelayed(this, 1000)
        }
    }

    /**
     * Exposed to the page as KZ. JavascriptInterface methods are not called on the main thread, so
     * state changes are posted to the UI thread.
     */
    inner class Bridge {
        @JavascriptInterface
        fun state(s: Int) {
            runOnUiThread {
                // In the IFrame API, 1 means playing. Paused, buffering and other states all stop
                // the count.
                playing = s == 1
                if (s == 0) playNext() // 0 = ended: continue with the channel
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a video id there is nothing to play. This happens before web is assigned, which
        // is why onDestroy checks isInitialized.
        videoId = intent.getStringExtra("id") ?: run { finish(); return }
        channelId = intent.getStringExtra("channel") ?: ""
        full = TvStore.alwaysFull(this)
        web = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the onReady handler start playback without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.setSupportMultipleWindows(false)
            addJavascriptInterface(Bridge(), "KZ")
            webViewClient = object : WebViewClient() {
                // Returning true cancels navigation. Links whose host contains neither the page's
                // base host nor "youtube" are not opened.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    !request.url.host.orEmpty().let {
                        it.contains("tvplayer.example") || it.contains("youtube")
                    }
            }
        }
        // Checked after the WebView exists, so onDestroy still destroys it. Finishing in onCreate
        // skips onResume, so the ticker is never posted.
        if (TvStore.secondsLeft(this) <= 0 || TvStore.isBedtime(this)) { finish(); return }
        layout()
        load(videoId)
    }

    private fun load(id: String) {
        videoId = id
        // The id is placed directly into the script. onStateChange forwards every player state to
        // Bridge.state.
        val html = """
            <!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>html,body,#p{margin:0;width:100%;height:100%;background:#000;overflow:hidden}</style></head>
            <body><div id="p"></div>
            <script src="https://www.youtube.com/iframe_api"></script>
            <script>
              var player;
              function onYouTubeIframeAPIReady(){
                player = new YT.Player('p', { width:'100%', height:'100%', videoId:'$id',
                  playerVars:{ autoplay:1, playsinline:1, rel:0, modestbranding:1, fs:0, iv_load_policy:3, origin:'https://tvplayer.example' },
                  events:{ onReady:function(e){ e.target.playVideo(); }, onStateChange:function(e){ KZ.state(e.data); } } });
              }
            </script></body></html>
        """.trimIndent()
        // The base URL matches the origin given in playerVars, so the page and the player agree on
        // the origin.
        web.loadDataWithBaseURL("https://tvplayer.example/", html, "text/html", "utf-8", null)
    }

    /**
     * The try/catch lets calls made before player is assigned fail quietly instead of raising a
     * page error.
     */
    private fun js(code: String) = web.evaluateJavascript("try{$code}catch(e){}", null)

    // ----- Mode layouts: Fullscreen or Theater, same WebView ----------
    private fun layout() {
        (web.parent as? ViewGroup)?.removeView(web)
        // The new frame has no overlay view, so the reference is cleared to match.
        overlay = null
        requestedOrientation =
            if (full) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        frame = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        frame.addView(web, FrameLayout.LayoutParams(MATCH, MATCH))

        // Top-left: back (leaves full screen first unless it is forced)
        frame.addView(
            squareButton("back") {
                // When full screen is forced, back leaves the player instead of switching layouts.
                if (full && !TvStore.alwaysFull(this)) { full = false; layout() } else finish()
            },
            FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START or Gravity.TOP).apply {
                setMargins(dp(14), dp(14), 0, 0)
            }
        )
        // Top-right: minutes-left pill
        pill = if (TvStore.limitOn(this)) timerPill(this, TvStore.secondsLeft(this), dark = true) else null
        pill?.let {
            frame.addView(
                it, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.END or Gravity.TOP).apply {
                    setMargins(0, dp(20), dp(16), 0)
                }
            )
        }

        if (full) {
            setContentView(frame)
        } else {
            // Bottom-right expand-to-fullscreen button in the portrait layout
            frame.addView(
                squareButton("expand") { full = true; layout() },
                FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END or Gravity.BOTTOM).apply {
                    setMargins(0, 0, dp(12), dp(46))
                }
            )
            val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Palette.BG) }
            // Gives the player a 16:9 box. A 1080 px wide screen gets 1080*9/16 = 607 px.
            screen.addView(frame, lp(MATCH, resources.displayMetrics.widthPixels * 9 / 16))
            val videos = TvStore.visible(this, TvStore.cachedVideos(this))
            val current = videos.firstOrNull { it.id == videoId }
            screen.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(6))
                addView(label(current?.title ?: "", 21f, Palette.INK, true))
                addView(label(current?.channelTitle ?: "", 16f,
                    Color.parseColor("#57606F"), true).apply { setPadding(0, dp(4), 0, 0) })
            })
            // Lists the other cached videos from the same channel in cache order, excluding the
            // one now playing. Only the first 15 are shown.
            val upNext = videos.filter { it.channelId == channelId && it.id != videoId }
            if (upNext.isNotEmpty()) {
                screen.addView(label(tr("UP NEXT FROM") + " " +
                        (current?.channelTitle?.uppercase() ?: tr("THIS CHANNEL")), 13f, TV_RED, true).apply {
                    letterSpacing = 0.06f; setPadding(dp(16), dp(10), 0, dp(8))
                })
                val up = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(20)) }
                upNext.take(15).forEach { v ->
                    up.addView(LinearLayout(this).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        background = rounded(Color.WHITE, dpF(20f))
                        elevation = dpF(2f)
                        setPadding(dp(8), dp(8), dp(8), dp(8))
                        val box = FrameLayout(this@PlayerActivity).apply {
                            background = rounded(Color.parseColor("#DFE6E9"), dpF(14f)); clipToOutline = true
                        }
                        box.addView(ImageView(this@PlayerActivity).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP; TvStore.loadThumb(v.id, this)
                        }, FrameLayout.LayoutParams(MATCH, MATCH))
                        addView(box, lp(dp(136), dp(78)))
                        addView(label(v.title, 15f, Palette.INK, true).apply {
                            maxLines = 3; setPadding(dp(12), 0, 0, 0)
                        }, lp(0, WRAP, 1f))
                        // Relayout so the title and the up-next list follow the new video. While a
                        // break or stop screen covers the player, the list waits.
                        setOnClickListener { if (this@PlayerActivity.overlay == null) { load(v.id); layout() } }
                    }, lp(MATCH, WRAP).apply { bottomMargin = dp(10) })
                }
                screen.addView(ScrollView(this).apply { addView(up) }, lp(MATCH, 0, 1f))
            }
            setContentView(screen)
        }
    }

    private fun squareButton(icon: String, onTap: () -> Unit) = FrameLayout(this).apply {
        background = rounded(0x73000000, dpF(14f))
        // The expand button reuses the grid icon, and every other name is passed through as the
        // icon.
        addView(IconView(this@PlayerActivity, if (icon == "expand") "grid" else icon),
            FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        contentDescription = if (icon == "expand") tr("Full screen") else tr("Back")
        setOnClickListener { onTap() }
    }

    private fun playNext() {
        // Uses the same visible, same-channel list as the up-next section, so autoplay follows the
        // order shown.
        val same = TvStore.visible(this, TvStore.cachedVideos(this)).filter { it.channelId == channelId }
        // If the current id is missing, indexOfFirst gives -1, so playback starts at index 0. For
        // [a,b,c] with c playing, index 3 is past the end, getOrNull gives null, and playback
        // stops.
        val next = same.getOrNull(same.indexOfFirst { it.id == videoId } + 1) ?: return
        load(next.id)
        if (!full) layout() // keep the info under the player in sync
    }

    private fun showOverlay(v: View) {
        // Keeps at most one overlay. It is added last, so it draws above the WebView and the
        // corner buttons.
        overlay?.let { frame.removeView(it) }
        overlay = v
        frame.addView(v, FrameLayout.LayoutParams(MATCH, MATCH))
    }

    private fun overlayBox(title: String, body: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(0xE6141830.toInt())
        // Consumes taps so they do not reach the player or the buttons underneath.
        isClickable = true
        addView(IconView(this@PlayerActivity, "tvlogo", color = TV_RED), lp(dp(72), dp(72)))
        addView(label(title, 26f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(6))
        }, lp(MATCH, WRAP))
        addView(label(body, 17f, Color.parseColor("#E6E8EF"), true).apply {
            gravity = Gravity.CENTER; setPadding(dp(24), 0, dp(24), 0)
        }, lp(MATCH, WRAP))
    }

    /**
     * Finishing is the only way out. The ticker keeps running but skips counting while overlay is
     * set.
     */
    private fun stopWith(title: String, body: String, canResume: Boolean) {
        js("player.pauseVideo()")
        playing = false
        val box = overlayBox(title, body)
        box.addView(kidButton(tr("Back to DraneFen"), Palette.PURPLE, 18f) { finish() },
            lp(WRAP, dp(56)).apply { topMargin = dp(20) })
        showOverlay(box)
    }

    private fun stretchBreak() {
        js("player.pauseVideo()")
        playing = false
        // The 20-minute count restarts at the break, not when watching resumes.
        continuous = 0
        var left = 60
        val box = overlayBox(tr("Stretch break!"),
            tr("Stand up, reach for the sky and wiggle!") + " 60")
        // Index 2 is the body label, after the icon and the title added by overlayBox. Changing
        // that order breaks the countdown.
        val body = box.getChildAt(2) as TextView
        val keep = kidButton(tr("Keep watching"), Palette.GREEN, 18f) {
            overlay?.let { frame.removeView(it) }
            overlay = null
            // Once the player reports state 1 again, the ticker resumes counting.
            js("player.playVideo()")
        }.apply { isEnabled = false; alpha = 0.4f }
        box.addView(keep, lp(WRAP, dp(56)).apply { topMargin = dp(20) })
        showOverlay(box)
        tick.postDelayed(object : Runnable {
            override fun run() {
                // Stops the countdown if this box was replaced by a stop screen, dismissed, or
                // dropped by a relayout.
                if (overlay !== box) return
                left -= 1
                body.text = if (left > 0) tr("Stand up, reach for the sky and wiggle!") + " " + left
                else tr("All done — great stretching!")
                if (left > 0) tick.postDelayed(this, 1000) else { keep.isEnabled = true; keep.alpha = 1f }
            }
        }, 1000)
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // Removing the callback first prevents a second ticker chain when onResume runs again.
        tick.removeCallbacks(ticker); tick.postDelayed(ticker, 1000)
    }

    override fun onPause() {
        js("player.pauseVideo()")
        playing = false
        web.onPause()
        tick.removeCallbacks(ticker)
        super.onPause()
    }

    override fun onDestroy() {
        // Passing null clears the ticker and any break countdown still queued.
        tick.removeCallbacksAndMessages(null)
        if (::web.isInitialized) web.destroy()
        super.onDestroy()
    }

    @Deprecated("Back leaves full screen first")
    override fun onBackPressed() {
        // Mirrors the on-screen back button, so hardware back also leaves full screen first.
        if (full && !TvStore.alwaysFull(this)) { full = false; layout() } else finish()
    }
}
