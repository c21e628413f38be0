/*
 * Runs a tracing game in which the child traces a letter, word or phrase shown in a TracingView,
 * using one of four modes picked from a row of buttons. load() chooses the target for the current
 * mode and level, sets how messy a stroke may be, refreshes the level bar and prompt, and speaks
 * the target. The tracer passes coverage and a messy flag to handleStroke through onStroke. After
 * a messy stroke, handleStroke schedules a reset; once coverage reaches passMark, it marks the
 * item done and schedules the next one on a main-thread handler. The done flag makes later strokes
 * count for nothing until load() or Clear resets it, and onDestroy drops pending callbacks.
 */
package com.dranefen.launcher.games

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.LevelBar
import com.dranefen.launcher.Levels
import com.dranefen.launcher.Palette
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.cardBg
import com.dranefen.launcher.dp
import com.dranefen.launcher.kidButton
import com.dranefen.launcher.label
import com.dranefen.launcher.levelUpBanner
import com.dranefen.launcher.lp
import com.dranefen.launcher.tr

/** Cursive Writing game.
 *  • ⭐ Adventure mode — what to trace is chosen by the child's level.
 *  • a-z / A-Z letter practice and "Words" practice. */
class CursiveActivity : KidActivity() {
    /**
     * Assigned in onCreate before the first load(), which reads every one of them.
     */
    private lateinit var tracer: TracingView
    private lateinit var prompt: TextView
    private lateinit var progress: ProgressBar
    private lateinit var levelBar: LevelBar
    private var levelButton: Button? = null
    private lateinit var speaker: Speaker
    private val game = "cursive"
    private val lower = ('a'..'z').map { it.toString() }
    private val upper = ('A'..'Z').map { it.toString() }

    private var mode = 0          // 0 = Adventure · 1 = letters a-z · 2 = letters A-Z · 3 = Words
    /**
     * Position in the 26-letter lists, used only by modes 1 and 2; picking either of those modes
     * resets it to 0.
     */
    private var index = 0
    private var current = ""
    /**
     * Set once the current item passes, so handleStroke ignores further strokes until load() or
     * Clear sets it back to false.
     */
    private var done = false
    /**
     * Cached Adventure level, read again from Levels only at start-up and after a correct answer.
     */
    private var lvl = 1
    private val handler = Handler(Looper.getMainLooper())

    /** The pass mark rises with the level, from about 62 % up to at most 85 %. */
    private val passMark: Float get() = (0.62f + lvl * 0.004f).coerceAtMost(0.85f)

    /** What the child writes now, by level:
     *   1–4   a single capital letter
     *   5–8   a single lowercase letter
     *   9–40  a word
     *   41+   a short phrase */
    private fun forLevel(l: Int): String = when {
        l <= 4 -> upper.random()
        l <= 8 -> lower.random()
        // Levels 9 to 40 map to word lists 1 to 32.
        l <= 40 -> GameText.wordsForLevel(l - 8, false).random().lowercase()
        else -> {
            // Retry a few times for a phrase short enough to trace.
            var s = GameText.phrase(l)
            var tries = 0
            // The post-increment allows at most 12 redraws before giving up.
            while (s.length > 22 && tries++ < 12) s = GameText.phrase(l) // keep it traceable
            // The level-41 phrase is used without checking its length.
            if (s.length > 22) s = GameText.phrase(41)                   // fall back to the first phrase level
            s
        }
    }

    /** A random lowercase word from the word list of the current level (level − 8, at least 1). */
    private fun practiceWord() = GameText.wordsForLevel(maxOf(1, lvl - 8), false).random().lowercase()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        speaker = Speaker(this)
        lvl = Levels.level(this, game)
        val c = gameScaffold("✍️ Cursive Writing", Palette.PURPLE)

        val modes = LinearLayout(this).apply { gravity = Gravity.CENTER }
        // The label captures the level at creation, and load() rewrites it whenever the level may
        // have changed.
        val levelBtn = kidButton("⭐ " + tr("Level %d").format(lvl), Palette.PURPLE, 15f) { mode = 0; load() }
        levelButton = levelBtn
        modes.addView(levelBtn, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f, dp(3)))
        modes.addView(
            kidButton("a b c", Palette.BLUE, 15f) { mode = 1; index = 0; load() }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, dp(3)))
        modes.addView(
            kidButton("A B C", Palette.BLUE, 15f) { mode = 2; index = 0; load() }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, dp(3)))
        modes.addView(
            kidButton(tr("Words"), Palette.GREEN, 15f) { mode = 3; load() }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f, dp(3)))
        c.addView(modes, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        levelBar = LevelBar(this, Palette.PURPLE)
        c.addView(levelBar, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })

        prompt = label("", 20f, Palette.INK, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(6), 0, dp(4)) }
        c.addView(prompt, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        c.addView(progress, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(14)).apply { setMargins(dp(24), 0, dp(24), dp(8)) })

        tracer = TracingView(this).apply {
            background = cardBg(22f)
            onStroke = { cov, messy -> handleStroke(cov, messy) }
        }
        c.addView(tracer, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val nav = LinearLayout(this).apply { gravity = Gravity.CENTER }
        nav.addView(kidButton("◀", Palette.TEAL) { move(-1) }, lp(0, dp(70), 1f, dp(6)))
        nav.addView(kidButton(tr("🧽 Clear"), Palette.ORANGE) { tracer.clear(); done = false; progress.progress = 0 }, lp(0, dp(70), 1.4f, dp(6)))
        nav.addView(kidButton("🔊", Palette.PINK) { speakCurrent(force = true) }, lp(0, dp(70), 1f, dp(6)))
        nav.addView(kidButton("▶", Palette.TEAL) { move(1) }, lp(0, dp(70), 1f, dp(6)))
        c.addView(nav, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Replays the current target with force set, the same as the 🔊 button.
        hearAgain = { speakCurrent(force = true) }
        load()
    }

    private fun move(delta: Int) {
        // Adventure and Words draw a fresh random target, so ◀ and ▶ act the same in those modes.
        if (mode == 0 || mode == 3) { load(); return }       // words don't step letter-by-letter
        // Adding 26 keeps the result non-negative, so index 0 with delta −1 gives 25, wrapping a
        // to z.
        index = (index + delta + 26) % 26
        load()
    }

    private fun load() {
        done = false
        progress.progress = 0
        // Adventure draws from forLevel, Words from practiceWord, and the letter modes index the
        // list for their case.
        if (mode == 0) current = forLevel(lvl)
        else if (mode == 3) current = practiceWord()
        else current = if (mode == 1) lower[index] else upper[index]

        // Less tolerance for straying off the letter as the level rises.
        tracer.messyLimit = (0.5f - lvl * 0.004f).coerceAtLeast(0.28f)
        tracer.setText(current)
        levelBar.visibility = if (mode == 0) View.VISIBLE else View.GONE
        // The bar is updated even while hidden, so it is current on switching back to Adventure.
        levelBar.update(lvl, Levels.progress(this, game), 5)
        levelButton?.text = "⭐ " + tr("Level %d").format(lvl)

        // The counter appears only in letter modes; for example, index 2 shows (3/26).
        prompt.text = tr("Trace:  %s") .format(current) +
            if (mode == 1 || mode == 2) "   (${index + 1}/26)" else ""
        prompt.setTextColor(Palette.INK)
        speakCurrent()
    }

    private fun speakCurrent(force: Boolean = false) {
        // Any target longer than one character, phrases included, uses the word wording.
        val what = if (current.length == 1) "Let's write %s" else "Let's write the word %s"
        val msg = tr(what).format(current)
        speaker.say(msg, force, current.length > 1)
    }

    private fun handleStroke(coverage: Float, messy: Boolean) {
        if (done) return
        progress.progress = (coverage * 100).toInt()
        // A messy stroke doesn't set done; after 1.2 s the ink, the bar and the normal prompt are
        // restored.
        if (messy) {
            prompt.text = tr("Oops! Stay on the dotted letter 🙂")
            prompt.setTextColor(Palette.RED)
            speaker.say(tr("Try to stay on the lines"))
            handler.postDelayed({ tracer.clear(); progress.progress = 0; prompt.setTextColor(Palette.INK); prompt.text = tr("Trace:  %s").format(current) }, 1200)
        } else if (coverage >= passMark) {
            done = true
            prompt.text = tr("🌟 Beautiful writing!")
            prompt.setTextColor(Palette.GREEN)
            // Levels.correct is called only in Adventure; when it returns true, the new level is
            // read, the banner shows, and a fresh target loads after 2.4 s.
            if (mode == 0 && Levels.correct(this, game)) {
                lvl = Levels.level(this, game)
                levelUpBanner(lvl, speaker)
                handler.postDelayed({ load() }, 2400)
            } else {
                speaker.say(tr(listOf("Excellent!", "Beautiful!", "Well done!", "Super!").random()))
                // Stars are given only outside Adventure, so an Adventure pass that doesn't level
                // up just gets praise.
                if (mode != 0) earnStars(1)
                // In letter modes move(1) steps to the next letter, wrapping z to a; in the other
                // modes it draws a new target.
                handler.postDelayed({ move(1) }, 1500)
            }
        }
    }

    /**
     * Removing every pending callback keeps a delayed reset, load or move from touching views
     * after the activity is gone.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); speaker.shutdown(); super.onDestroy() }
}
