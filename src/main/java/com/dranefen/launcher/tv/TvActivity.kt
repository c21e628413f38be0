/*
 * Shows a children's video feed that is gated by bedtime and a daily time limit. On each resume it
 * draws the cached, visible videos at once, then asks TvStore to refresh and draws again when the
 * answer arrives. render rebuilds the whole view tree from the fields videos, filter, offline and
 * loading, and installs it with setContentView, so each change to those fields here is followed by
 * a render call. Tapping a channel bubble sets filter and redraws; tapping a card opens
 * PlayerActivity for that video.
 */
package com.dranefen.launcher.tv

import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.kidButton
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr
import android.graphics.Color

/**
 * DraneFen TV: channel bubbles and a vertical feed of video cards.
 */
class TvActivity : KidActivity() {

    /**
     * Holds only videos already passed through TvStore.visible; render narrows this list further
     * by the selected channel.
     */
    private var videos: List<Video> = emptyList()
    /**
     * Compared against Channel ids and Video.channelId; the All bubble sets it back to null.
     */
    private var filter: String? = null           // null = show everything
    /**
     * Reassigned each time render reaches the feed branch, so it is only initialized after the
     * feed has been drawn once.
     */
    private lateinit var listBox: LinearLayout
    /**
     * Set from the refresh callback's ok flag; it only changes the section title by adding
     * OFFLINE.
     */
    private var offline = false
    /**
     * Stays true when there are no channels, because no refresh is started then; in that case the
     * no-channels message is shown and this flag is not read.
     */
    private var loading = false   // until the refresh started on resume answers

    override fun onResume() {
        super.onResume()
        // Cached videos are drawn first so the feed appears before the network answers.
        videos = TvStore.visible(this, TvStore.cachedVideos(this))
        loading = true
        render()
        // A refresh is only requested when at least one channel exists.
        if (TvStore.channels(this).isNotEmpty()) {
            TvStore.refresh(this) { fresh, ok ->
                if (isFinishing) return@refresh
                videos = TvStore.visible(this, fresh)
                // loading is cleared whether or not the refresh succeeded, so an empty list then
                // shows "No videos yet." instead of the loading text.
                offline = !ok; loading = false
                render()
            }
        }
    }

    private fun render() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.BG)
            setPadding(dp(16), dp(18), dp(16), 0)
        }

        // --- Top bar ---------------------------------------------------------
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(FrameLayout(this@TvActivity).apply {
                background = rounded(Color.WHITE, dpF(14f))
                elevation = dpF(2f)
                contentDescription = tr("Home")
                addView(IconView(this@TvActivity, "home", Palette.INK),
                    FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                // Home just finishes this activity.
                setOnClickListener { finish() }
            }, lp(dp(44), dp(44)))
            addView(IconView(this@TvActivity, "tvlogo", TV_RED), lp(dp(40), dp(40)).apply { leftMargin = dp(10) })
            addView(TextView(this@TvActivity).apply {
                text = SpannableString("DraneFen TV").also {
                    // The span 9..11 covers exactly "TV" in "DraneFen TV": "DraneFen" is 8
                    // characters, the space is index 8, "T" is 9, "V" is 10, and the end is
                    // exclusive.
                    it.setSpan(ForegroundColorSpan(TV_RED), 9, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                textSize = 23f; setTextColor(Palette.INK)
                typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
                setPadding(dp(8), 0, 0, 0)
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // With no limit the pill is not added at all; timerPill also returns empty text when
            // secondsLeft is Int.MAX_VALUE.
            if (TvStore.limitOn(this@TvActivity)) {
                addView(timerPill(this@TvActivity, TvStore.secondsLeft(this@TvActivity)))
            }
        })

        val channels = TvStore.channels(this)
        // The first matching case wins: at bedtime the bedtime message shows even if minutes
        // remain and channels exist.
        when {
            TvStore.isBedtime(this) -> root.addView(message(
                tr("It's bedtime"),
                tr("DraneFen TV is sleeping. See you tomorrow!")), lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            // Uses <= so a negative remainder also counts as time used up.
            TvStore.secondsLeft(this) <= 0 -> root.addView(message(
                tr("Time's up for today"),
                tr("Great watching! Let's play a learning game instead.")), lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            channels.isEmpty() -> root.addView(message(
                tr("No channels yet"),
                tr("Ask a parent to add channels in Parent Controls.")), lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            else -> {
                // --- Channel bubbles ----------------------------------------
                root.addView(HorizontalScrollView(this).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(LinearLayout(this@TvActivity).apply {
                        setPadding(dp(2), dp(16), dp(2), dp(8))
                        // The All bubble passes a null id, which clears the filter when tapped.
                        addView(channelBubble(tr("All"), null, Palette.INK))
                        channels.forEach {
                            addView(channelBubble(it.title, it.id, TvStore.channelColor(it.id)))
                        }
                    })
                })

                // --- Section title + vertical feed --------------------------
                val name = channels.firstOrNull { it.id == filter }?.title?.uppercase() ?: ""
                // The channel name comes from the channel whose id equals filter; if none matches,
                // name is empty and the title reads just "FROM" and a space.
                var title = if (filter == null) tr("NEW FROM YOUR CHANNELS")
                            else "${tr("FROM")} $name"
                // For example "NEW FROM YOUR CHANNELS  ·  OFFLINE" when the last refresh failed.
                if (offline) title += "  ·  " + tr("OFFLINE")
                root.addView(label(title, 13f, TV_RED, true).apply {
                    letterSpacing = 0.06f; setPadding(dp(4), dp(8), 0, dp(10))
                })

                listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, 0, dp(24)) }
                // Null filter keeps every video; otherwise only that channel's videos remain, in
                // their existing order.
                val shown = videos.filter { filter == null || it.channelId == filter }
                if (shown.isEmpty()) {
                    // An empty full list is still loading until the refresh answers. A non-empty
                    // list with nothing matching means the selected channel has no videos.
                    val msg = if (videos.isEmpty() && loading) "Loading videos…" else "No videos yet."
                    listBox.addView(label(tr(msg), 16f, 0xFF6B7280.toInt(), true)
                        .apply { setPadding(dp(4), dp(12), 0, 0) })
                }
                // At most 40 cards are built, all at once inside a plain ScrollView.
                shown.take(40).forEach {
                    listBox.addView(videoCard(it), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14) })
                }
                // Zero height with weight 1 lets the feed fill whatever height is left below the
                // bar, bubbles and title.
                root.addView(ScrollView(this).apply { addView(listBox) }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }
        }
        setContentView(root)
    }

    // A channel avatar bubble + name; tap filters the feed.
    private fun channelBubble(name: String, id: String?, color: Int): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // null == null, so the All bubble is the selected one when no filter is set.
            val selected = filter == id
            addView(TextView(this@TvActivity).apply {
                // Channel bubbles show the first letter of the name in upper case; an empty name
                // gives an empty bubble.
                text = if (id == null) tr("All") else name.take(1).uppercase()
                textSize = if (id == null) 16f else 24f
                setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                // The selected bubble gets a 3dp red ring; the others have a plain round fill.
                background = if (selected)
                    rounded(color, dpF(30f), dp(3), TV_RED) else rounded(color, dpF(30f))
            }, lp(dp(60), dp(60)))
            addView(label(name, 12f, Palette.INK, true).apply {
                gravity = Gravity.CENTER; maxLines = 2; setPadding(0, dp(6), 0, 0)
            }, lp(dp(72), ViewGroup.LayoutParams.WRAP_CONTENT))
            // Each tap rebuilds the entire screen through render, not just the feed.
            setOnClickListener { filter = id; render() }
            layoutParams = lp(dp(76), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

    // A wide card: 16:9 thumbnail on top, channel + title underneath.
    private fun videoCard(v: Video): View {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(Color.WHITE, dpF(26f))
            elevation = dpF(3f)
            setPadding(dp(10), dp(10), dp(10), dp(12))
        }
        // Subtracts the root's 16dp side paddings and the card's 10dp side paddings: 2×16 + 2×10 =
        // 52dp.
        val width = resources.displayMetrics.widthPixels - dp(52)
        card.addView(FrameLayout(this).apply {
            background = rounded(0xFFDFE6E9.toInt(), dpF(20f))
            // Clips the thumbnail to the frame's rounded background so the image corners are
            // rounded too.
            clipToOutline = true
            addView(ImageView(this@TvActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // TvStore.loadThumb is handed this ImageView together with the video id to fill in
                // the thumbnail.
                TvStore.loadThumb(v.id, this)
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, width * 9 / 16))
        card.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(10), dp(4), 0)
            addView(TextView(this@TvActivity).apply {
                text = v.channelTitle.take(1).uppercase(); textSize = 16f
                setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                // Uses the same channelColor lookup as the bubbles, so a card's avatar matches its
                // channel's bubble.
                background = rounded(TvStore.channelColor(v.channelId), dpF(18f))
            }, lp(dp(36), dp(36)))
            addView(LinearLayout(this@TvActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(10), 0, 0, 0)
                addView(label(v.title, 17f, Palette.INK, true).apply { maxLines = 2 })
                addView(label(v.channelTitle, 14f, 0xFF6B7280.toInt(), true))
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        card.setOnClickListener {
            // The player receives the video id under "id" and its channel id under "channel".
            startActivity(Intent(this, PlayerActivity::class.java)
                .putExtra("id", v.id).putExtra("channel", v.channelId))
        }
        return card
    }

    /**
     * Full-height notice used for bedtime, time used up and no channels; its button finishes the
     * activity just as Home does.
     */
    private fun message(title: String, body: String): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        addView(IconView(this@TvActivity, "tvlogo", TV_RED), lp(dp(96), dp(96)))
        addView(label(title, 26f, Palette.INK, true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(16), 0, dp(6))
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(label(body, 17f, 0xFF57606F.toInt(), true).apply {
            gravity = Gravity.CENTER
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(kidButton(tr("Back to games"), Palette.PURPLE, 18f) {
            finish()
        }, lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(56)).apply { topMargin = dp(24) })
    }
}

/*
 * Defines the app's red and builds a rounded pill label that shows how many whole minutes of
 * screen time remain, with a light variant and a dark variant for use over dark backgrounds.
 */
/** The app's red. */
val TV_RED: Int = Color.parseColor("#E53935")

/** Pill showing the minutes left ("19 min left"); empty when time is unlimited. */
fun timerPill(a: KidActivity, secondsLeft: Int, dark: Boolean = false): TextView =
    TextView(a).apply {
        // Integer division after adding 59 rounds up to whole minutes.
        val min = (secondsLeft + 59) / 60   // round up: never show "0 min" while any is left
        // Int.MAX_VALUE marks unlimited time and gives empty text; otherwise 61 seconds shows 2,
        // 60 shows 1 and 1 shows 1.
        text = if (secondsLeft == Int.MAX_VALUE) "" else "$min ${a.tr("min left")}"
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        // Dark: light text on a translucent black pill; otherwise dark ink on
        // white with a thin pink ring.
        setTextColor(if (dark) Color.WHITE else Palette.INK)
        // A 999dp radius is larger than half the pill's height, so both ends come out fully round
        // at any text size.
        background = if (dark) rounded(0x73000000, a.dpF(999f))
        else rounded(Color.WHITE, a.dpF(999f), a.dp(2), Color.parseColor("#FFD8D6"))
        // Even padding keeps the text clear of the rounded ends and the 2dp ring.
        setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6))
    }
