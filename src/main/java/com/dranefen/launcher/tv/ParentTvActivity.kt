/*
 * Builds the parent settings screen for the TV feature entirely in code, reading each current
 * value from TvStore and writing changes back through TvStore.set or TvStore.saveChannels.
 * onResume calls render, which builds a column of cards, wraps it in a ScrollView and passes it to
 * setContentView. Most click handlers write to the store and then call render again, so what is on
 * screen always comes from stored state. Adding a channel resolves the link on the TvStore.io
 * executor and posts the result back through TvStore.main. The adding flag blocks repeat requests
 * while a lookup runs. The small helpers at the bottom supply the repeated headers, cards,
 * dividers and switch rows.
 */
package com.dranefen.launcher.tv

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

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

/**
 * Parent settings screen for DraneFen TV. Every setting change rebuilds the whole view tree
 * through render() rather than patching individual views.
 */
class ParentTvActivity : KidActivity() {
    override val screenTimeExempt = true
    /**
     * True while a channel lookup is running. addChannel checks it to ignore further taps, and
     * render reads it to show "…" on the Add button. It is set and cleared only on the main
     * thread: before execute, and inside main.post.
     */
    private var adding = false
    private val MUTED = Color.parseColor("#6B7280")
    /**
     * Rebuilding on every resume picks up changes made elsewhere, for example after returning from
     * TvSignInActivity.
     */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20),dp(20),dp(20),dp(28)) }
        val head = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(FrameLayout(this).apply {
            background = rounded(Color.WHITE, dpF(14f)); elevation = dpF(2f); contentDescription = tr("Back")
            addView(IconView(this@ParentTvActivity,"back",Palette.INK), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            setOnClickListener { finish() }
        }, lp(dp(44), dp(44)))
        head.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12),0,0,0)
            addView(label(tr("Parent Controls"), 13f, MUTED, true))
            addView(label("DraneFen TV", 24f, Palette.INK, true))
        }, lp(0, WRAP, 1f))
        head.addView(IconView(this,"tvlogo",TV_RED), lp(dp(36),dp(36)))
        col.addView(head)

        val enabledCard = card()
        // This handler does not call render, because no other part of the screen depends on the
        // enabled value; the switch already shows its new state.
        enabledCard.addView(switchLine(tr("Show DraneFen TV"), tr("Adds the TV icon to the home screen"), TvStore.enabled(this))
        { TvStore.set(this,"enabled",it) })
        col.addView(enabledCard, lp(MATCH,WRAP).apply { topMargin = dp(16) })

        section(col, tr("YOUTUBE ACCOUNT"))
        // Read once per render. The badge, both texts, the button label, its colours and its click
        // action all branch on this one value, so they stay consistent until the next render.
        val signed = TvStore.signedIn()
        col.addView(card().apply {
            addView(LinearLayout(this@ParentTvActivity).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0,dp(6),0,dp(6))
                addView(TextView(this@ParentTvActivity).apply { text = if (signed) "✓" else "?"; textSize = 18f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; background = rounded(if (signed) Palette.GREEN else Color.parseColor("#B2BEC3"), dpF(22f)) }, lp(dp(44),dp(44)))
                addView(LinearLayout(this@ParentTvActivity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(12),0,dp(8),0)
                    addView(label(if (signed) tr("Signed in") else tr("Not signed in"), 16f, Palette.INK, true))
                    addView(label(tr(if (signed) "With YouTube Premium there are no ads" else "Sign in with your Premium account for no ads"), 13f, MUTED, true))
                }, lp(0, WRAP, 1f))
                addView(Button(this@ParentTvActivity).apply {
                    text = tr(if (signed) "Sign out" else "Sign in"); isAllCaps = false; textSize = 14f; typeface = Typeface.DEFAULT_BOLD
                    setTextColor(if (signed) Palette.INK else Color.WHITE); stateListAnimator = null
                    background = if (signed) rounded(Color.WHITE, dpF(12f), dp(2), Color.parseColor("#E6E8EF")) else rounded(Palette.PURPLE, dpF(12f))
                    setOnClickListener {
                        // Sign-out clears every WebView cookie. render is passed as the completion
                        // callback, so the card is redrawn only after removal has finished. flush
                        // then writes the cookie store to storage.
                        if (signed) { CookieManager.getInstance().removeAllCookies { render() }; CookieManager.getInstance().flush() }
                        else startActivity(Intent(this@ParentTvActivity, TvSignInActivity::class.java))
                    }
                }, lp(WRAP, dp(44)))
            })
        }, lp(MATCH,WRAP))

        section(col, tr("ADD A CHANNEL"))
        // The field is recreated on every render, so typed text does not survive a redraw. The Add
        // handler reads the string and passes it to addChannel before addChannel calls render.
        val input = EditText(this).apply { hint = "youtube.com/@channel"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI; textSize = 15f; setSingleLine(); background = rounded(Color.WHITE, dpF(14f), dp(2), Color.parseColor("#E6E8EF")); setPadding(dp(12),0,dp(12),0) }
        col.addView(card().apply {
            addView(label(tr("Paste a channel link or @handle"), 14f, Palette.INK, true))
            addView(LinearLayout(this@ParentTvActivity).apply {
                setPadding(0, dp(8), 0, dp(8))
                addView(input, lp(0, dp(48), 1f))
                // While a lookup runs, the button shows "…". Tapping it still reaches addChannel,
                // which returns early because adding is true.
                addView(kidButton(if (adding) "…" else tr("Add"), Palette.PURPLE, 16f) { addChannel(input.text.toString()) },
                    lp(WRAP, dp(48)).apply { leftMargin = dp(8) })
            })
            addView(label(tr("Tip: open the channel in YouTube on your phone → Share → Copy link."), 13f, MUTED, true))
        }, lp(MATCH,WRAP))

        // The count in the header and the rows below both come from this single read, so they
        // always agree.
        val chans = TvStore.channels(this)
        section(col, tr("APPROVED CHANNELS") + " (${chans.size})")
        col.addView(card().apply {
            if (chans.isEmpty()) addView(label(tr("No channels yet."), 15f, MUTED, true).apply { setPadding(0,dp(8),0,dp(8)) })
            chans.forEachIndexed { i, ch ->
                if (i > 0) addView(View(this@ParentTvActivity).apply { setBackgroundColor(Color.parseColor("#F0F1F5")) }, lp(MATCH,1))
                addView(LinearLayout(this@ParentTvActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(60)
                    // The avatar shows the uppercased first character of the title, or nothing if
                    // the title is empty. Its colour comes from channelColor for the channel id.
                    addView(TextView(this@ParentTvActivity).apply { text = ch.title.take(1).uppercase(); textSize = 18f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; background = rounded(TvStore.channelColor(ch.id), dpF(21f)) }, lp(dp(42),dp(42)))
                    addView(label(ch.title, 16f, Palette.INK, true).apply { setPadding(dp(12),0,dp(8),0); maxLines = 2 }, lp(0,WRAP,1f))
                    addView(FrameLayout(this@ParentTvActivity).apply {
                        background = rounded(Color.parseColor("#FDECEA"), dpF(12f))
                        contentDescription = "${tr("Remove")} ${ch.title}"
                        addView(IconView(this@ParentTvActivity,"trash",Palette.RED), FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER))
                        setOnClickListener {
                            AlertDialog.Builder(this@ParentTvActivity).setMessage("${tr("Remove")} ${ch.title}?")
                                .setPositiveButton(tr("Yes")) { _,_ -> TvStore.saveChannels(this@ParentTvActivity, TvStore.channels(this@ParentTvActivity).filter { it.id != ch.id }); render() }
                                .setNegativeButton(tr("No"), null).show()
                        }
                    }, lp(dp(40), dp(40)))
                })
            }
        }, lp(MATCH,WRAP))

        section(col, tr("WATCH TIMER"))
        val limitOn = TvStore.limitOn(this)
        col.addView(card().apply {
            addView(switchLine(tr("Daily time limit"), tr("Turn off for unlimited watching"), limitOn)
            { TvStore.set(this@ParentTvActivity,"limitOn",it); render() })
            if (limitOn) {
                addView(LinearLayout(this@ParentTvActivity).apply {
                    setPadding(0, dp(8), 0, dp(8))
                    listOf(15, 30, 45, 60, 90).forEach { m ->
                        val on = TvStore.limitMin(this@ParentTvActivity) == m
                        addView(TextView(this@ParentTvActivity).apply {
                            text = if (m == 60) tr("1 hour") else "${m} ${tr("min")}"; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                            setTextColor(if (on) Color.WHITE else Palette.INK)
                            background = if (on) rounded(TV_RED, dpF(999f)) else rounded(Color.WHITE, dpF(999f), dp(2), Color.parseColor("#E6E8EF"))
                            setOnClickListener { TvStore.set(this@ParentTvActivity, "limitMin", m); render() }
                        }, lp(0, dp(42), 1f).apply { rightMargin = dp(6) })
                    }
                })
                addView(LinearLayout(this@ParentTvActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL; background = rounded(Palette.BG, dpF(16f)); setPadding(dp(8),dp(8),dp(8),dp(8))
                    // Steps down by 5 and clamps to 5..240, so 10 becomes 5 and 5 stays 5. The
                    // plus button mirrors this, so 240 stays 240.
                    addView(Button(this@ParentTvActivity).apply { text = "−"; textSize = 22f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Palette.INK); stateListAnimator = null; background = rounded(Color.WHITE, dpF(12f)); setOnClickListener { TvStore.set(this@ParentTvActivity, "limitMin", (TvStore.limitMin(this@ParentTvActivity) - 5).coerceIn(5,240)); render() } }, lp(dp(48), dp(48)))
                    addView(label("${TvStore.limitMin(this@ParentTvActivity)} ${tr("min a day")}", 20f, Palette.INK, true).apply { gravity = Gravity.CENTER }, lp(0, WRAP, 1f))
                    addView(Button(this@ParentTvActivity).apply { text = "+"; textSize = 22f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Palette.INK); stateListAnimator = null; background = rounded(Color.WHITE, dpF(12f)); setOnClickListener { TvStore.set(this@ParentTvActivity, "limitMin", (TvStore.limitMin(this@ParentTvActivity) + 5).coerceIn(5,240)); render() } }, lp(dp(48), dp(48)))
                })
                addView(LinearLayout(this@ParentTvActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(0,dp(10),0,dp(4))
                    // Used minutes come from integer division of seconds, so 119 s shows as 1. The
                    // total is the base limit plus today's extra minutes, for example 30 + 15 =
                    // 45.
                    addView(label("${tr("Used today")}: ${TvStore.usedSec(this@ParentTvActivity)/60} / ${TvStore.limitMin(this@ParentTvActivity) + TvStore.extraMin(this@ParentTvActivity)} ${tr("min")}", 14f, Palette.INK, true), lp(0, WRAP, 1f))
                    // Each tap calls addExtra with 15 and redraws, so the total in the usage label
                    // grows at once.
                    addView(label(tr("+15 min today"), 14f, Palette.PURPLE, true).apply { background = rounded(0x1A6C5CE7, dpF(12f)); setPadding(dp(12),dp(8),dp(12),dp(8)); setOnClickListener { TvStore.addExtra(this@ParentTvActivity, 15); render() } })
                })
            }
        }, lp(MATCH,WRAP))

        section(col, tr("RULES"))
        col.addView(card().apply {
            addView(switchLine(tr("Always play full screen"), tr("Videos open full screen, sideways"), TvStore.alwaysFull(this@ParentTvActivity)) { TvStore.set(this@ParentTvActivity,"alwaysFull",it) })
            addView(divider())
            addView(switchLine(tr("Hide Shorts"), tr("Only normal-length videos"), TvStore.hideShorts(this@ParentTvActivity)) { TvStore.set(this@ParentTvActivity,"hideShorts",it) })
            addView(divider())
            val h = TvStore.bedtimeHour(this@ParentTvActivity)
            // Converts the stored 24-hour value to 12-hour text: 20 gives "8:00 pm" and 12 gives
            // "12:00 pm", because 12 is not above 12 but counts as pm.
            addView(switchLine(tr("Bedtime lock"), "${tr("No videos after")} ${if (h>12) h-12 else h}:00 ${if (h>=12) "pm" else "am"} (${tr("tap to change")})",
                TvStore.bedtimeOn(this@ParentTvActivity),
                { pickBedtime() }) { TvStore.set(this@ParentTvActivity,"bedtimeOn",it) })
            addView(divider())
            addView(switchLine(tr("Pause every 20 minutes"), tr("Shows a stretch-break screen"), TvStore.breakOn(this@ParentTvActivity)) { TvStore.set(this@ParentTvActivity,"breakOn",it) })
        }, lp(MATCH,WRAP))

        setContentView(ScrollView(this).apply { setBackgroundColor(Palette.BG); addView(col) })
    }

    private fun addChannel(text: String) {
        // Blank input, or a tap while a lookup is already running, is ignored.
        if (text.isBlank() || adding) return
        // The flag is set before redrawing so the rebuilt Add button shows "…".
        adding = true; render()
        Toast.makeText(this, tr("Finding channel…"), Toast.LENGTH_SHORT).show()
        TvStore.io.execute {
            // runCatching turns any exception from resolving the channel into null. A failure then
            // shows the same message as a channel that was not found.
            val ch = runCatching { TvStore.resolveChannel(text) }.getOrNull()
            TvStore.main.post {
                adding = false
                if (ch == null) Toast.makeText(this, tr("Couldn't find that channel. Check the link and internet."), Toast.LENGTH_LONG).show()
                else {
                    // Any entry with the same id is removed before the new one is appended. Adding
                    // an existing channel again moves it to the end with the freshly resolved
                    // data.
                    val list = TvStore.channels(this).filter { it.id != ch.id } + ch
                    TvStore.saveChannels(this, list)
                    Toast.makeText(this, "${tr("Added")}: ${ch.title}", Toast.LENGTH_SHORT).show()
                }
                // The channel is saved even if the activity is finishing; only the redraw is
                // skipped.
                if (!isFinishing) render()
            }
        }
    }

    private fun pickBedtime() {
        // The picker offers 17 to 23, and each is shown as a pm time, so 19 is displayed as "7:00
        // pm".
        val np = NumberPicker(this).apply { minValue = 17; maxValue = 23; value = TvStore.bedtimeHour(this@ParentTvActivity); displayedValues = (17..23).map { "${it-12}:00 pm" }.toTypedArray() }
        AlertDialog.Builder(this).setTitle(tr("Bedtime")).setView(np)
            .setPositiveButton(tr("Save")) { _,_ -> TvStore.set(this,"bedtimeHour",np.value); render() }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    /**
     * Adds a section heading in the accent colour, with extra space above it to separate groups.
     */
    private fun section(col: LinearLayout, t: String) { col.addView(label(t, 13f, Palette.PURPLE, true).apply { letterSpacing = 0.06f; setPadding(dp(6),dp(20),0,dp(8)) }) }
    /**
     * A white rounded vertical container; every group of settings is placed in one.
     */
    private fun card() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = rounded(Color.WHITE, dpF(22f)); elevation = dpF(2f); setPadding(dp(14),dp(10),dp(14),dp(10)) }
    private fun divider() = View(this).apply { setBackgroundColor(Color.parseColor("#F0F1F5")); layoutParams = lp(MATCH,1) }
    /**
     * onTapText, if given, makes the title and subtitle column clickable on its own, separate from
     * the switch. onChange receives the new checked state.
     */
    private fun switchLine(title: String, sub: String, on: Boolean, onTapText: (() -> Unit)? = null, onChange: (Boolean) -> Unit) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(60)
        addView(LinearLayout(this@ParentTvActivity).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(title, 16f, Palette.INK, true)); addView(label(sub, 13f, MUTED, true))
            if (onTapText != null) setOnClickListener { onTapText() }
        }, lp(0, WRAP, 1f))
        addView(Switch(this@ParentTvActivity).apply { isChecked = on
            // First entry applies when checked, second is the fallback
            val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            thumbTintList = ColorStateList(states, intArrayOf(Palette.PURPLE, Color.parseColor("#F1F2F6")))
            trackTintList = ColorStateList(states, intArrayOf(0x806C5CE7.toInt(), Color.parseColor("#C8CCD6")))
            // The listener is attached after isChecked is set, so setting the initial state while
            // building the row does not call onChange or write to the store.
            setOnCheckedChangeListener { _, v -> onChange(v) }
        })
    }
}
