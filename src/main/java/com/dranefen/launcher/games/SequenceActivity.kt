/*
 * Runs a memory game where four coloured pads flash a sequence that grows by one random pad each
 * round, and the child taps it back. onCreate builds the pad grid, the progress dots and a start
 * button. restart clears the sequence and calls nextRound, which schedules flashes on the
 * main-thread handler and then hands control to press. press checks each tap against seq at pos: a
 * wrong tap records the score and ends the game through gameOver, and a fully repeated sequence
 * either schedules the next round or, once it reaches target, raises the level first. The playing
 * flag blocks taps while the sequence is shown or a round is winding down.
 */
package com.dranefen.launcher.games

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as matchParent
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as wrapContent
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Levels
import com.dranefen.launcher.Palette
import com.dranefen.launcher.Prefs
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.kidButton
import com.dranefen.launcher.label
import com.dranefen.launcher.levelUpBanner
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr
import kotlin.random.Random

/**
 * Simon Says: four coloured pads light up in a growing sequence, and the
 * child taps them back in the same order.
 */
class SequenceActivity : KidActivity() {

    private lateinit var speaker: Speaker
    /**
     * Key passed to Levels for reading and raising this game's level.
     */
    private val game = "simon"
    /**
     * Loaded from Levels in onCreate and re-read after a level-up or game over; gap and target are
     * both derived from it.
     */
    private var lvl = 1

    private val intro get() = tr("Watch the colours light up, then tap them in the same order.")

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null if construction throws, so every tone call goes through ?. and the game then runs
     * silently.
     */
    private val tone: ToneGenerator? = try { ToneGenerator(AudioManager.STREAM_MUSIC, 70) } catch (e: Throwable) { null }
    // One tone per pad, same index as the pad.
    private val tones = listOf(1, 5, 9, 15)

    private val pads = mutableListOf<View>()
    private val padColors = listOf("#FF7675", "#74B9FF", "#55EFC4", "#FDCB6E")
        .map { Color.parseColor(it) }

    /**
     * Pad indices 0..3 of the current sequence; pos is the index of the tap expected next.
     */
    private val seq = mutableListOf<Int>()
    private var pos = 0
    /**
     * True while flashes play or a round is finishing; press ignores taps then.
     */
    private var playing = false

    private lateinit var status: TextView
    private lateinit var sub: TextView
    private lateinit var dots: LinearLayout
    private lateinit var startBtn: View

    // Delay between flashes shrinks with the level, but never below 320ms.
    private val gap get() = (950L - lvl * 12L).coerceAtLeast(320L)
    /**
     * Steps needed to pass: level 1 needs 3, level 7 needs 5, and from level 66 on it stays at 25.
     */
    private val target get() = (3 + lvl / 3).coerceAtMost(25)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hearAgain callback replays the intro, passing true as the second argument.
        speaker = Speaker(this); hearAgain = { speaker.say(intro, true) }
        lvl = Levels.level(this, game)

        val c = gameScaffold("Simon Says", Palette.TEAL)

        status = label("", 24f, Palette.INK, bold = true).apply { gravity = Gravity.CENTER }
        c.addView(status, lp(matchParent, wrapContent).apply { topMargin = dp(16) })
        sub = label("", 15f, Color.parseColor("#6B7280"), bold = true).apply { gravity = Gravity.CENTER }
        c.addView(sub, lp(matchParent, wrapContent))

        // Fits two pads per row after reserving 96dp, capped at 170dp; for example, 1080px at
        // density 3 gives (1080 - 288) / 2 = 396px, under the 510px cap.
        val padPx = ((resources.displayMetrics.widthPixels - dp(96)) / 2).coerceAtMost(dp(170))
        val big = dpF(90f); val sm = dpF(24f)
        // Each pad rounds the corner that faces outward in the 2x2 grid.
        val corners = listOf(
            floatArrayOf(big,big, sm,sm, sm,sm, sm,sm),
            floatArrayOf(sm,sm, big,big, sm,sm, sm,sm),
            floatArrayOf(sm,sm, sm,sm, sm,sm, big,big),
            floatArrayOf(sm,sm, sm,sm, big,big, sm,sm))
        // Pads fill the two columns row by row: 0 top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right. The corner arrays follow that order.
        val grid = GridLayout(this).apply { columnCount = 2 }
        padColors.forEachIndexed { i, col ->
            val face = GradientDrawable().apply { setColor(col); cornerRadii = corners[i] }
            val edge = GradientDrawable().apply { setColor(0x26000000); cornerRadii = corners[i] }
            pads += View(this).apply {
                // A darker layer shifted down under the face gives the pad a raised edge.
                background = LayerDrawable(arrayOf(edge, face)).apply {
                    // The edge layer is pushed down 6dp and the face is lifted 6dp, so only a 6dp
                    // strip of edge shows below the face.
                    setLayerInset(0, 0, dp(6), 0, 0)
                    setLayerInset(1, 0, 0, 0, dp(6))
                }
                alpha = IDLE
                // Names follow the same order as padColors.
                contentDescription = listOf("Red", "Blue", "Green", "Yellow")[i]
                setOnClickListener { press(i) }
                grid.addView(this, GridLayout.LayoutParams().apply {
                    width = padPx; height = padPx
                    setMargins(dp(8), dp(8),
                        dp(8), dp(8)) })
            }
        }
        // The weighted frame takes the leftover height and centres the grid in it.
        c.addView(FrameLayout(this).apply { addView(grid, FrameLayout.LayoutParams(wrapContent, wrapContent, Gravity.CENTER)) },
            lp(matchParent, 0, 1f))

        dots = LinearLayout(this).apply { gravity = Gravity.CENTER }
        c.addView(dots, lp(matchParent, wrapContent).apply { bottomMargin = dp(12) })

        startBtn = kidButton(tr("▶ Start"), Palette.TEAL, 26f) { restart() }
        c.addView(startBtn, lp(matchParent, dp(70)))
        showReady()
        speaker.say("$intro ${tr("Press start.")}")
    }

    /**
     * Resets the screen between games; the visible start button is the only way to call restart.
     */
    private fun showReady() {
        status.text = String.format(tr("Level %d"), lvl)
        sub.text = String.format(tr("Reach %d steps to pass this level"), target)
        paintDots(done = 0)
        startBtn.visibility = View.VISIBLE
    }

    /** One round dot per step of the target: coloured for steps done, grey for the rest. */
    private fun paintDots(done: Int) {
        dots.removeAllViews()
        // Dots shrink from 14dp to 10dp when target is over 12, so up to 25 fit in the row.
        val n = target; val d = dp(if (n > 12) 10 else 14)
        for (i in 0 until n) dots.addView(View(this).apply {
            background = rounded(if (i < done) Palette.TEAL else Color.parseColor("#DFE3EA"), d / 2f)
        }, lp(d, d).apply { leftMargin = dp(3); rightMargin = dp(3) })
    }

    private fun restart() {
        // Clearing first makes the opening round one step long.
        seq.clear(); startBtn.visibility = View.GONE
        sub.text = String.format(tr("Reach %d steps to pass this level"), target)
        nextRound()
    }

    private fun nextRound() {
        // Each round appends one pad, so the playback repeats every earlier step plus the new one.
        seq.add(Random.nextInt(4)); pos = 0; playing = true
        status.text = String.format(tr("👀 Watch…  Level %d"), lvl)
        // Fills dots for the steps finished in earlier rounds.
        paintDots(seq.size - 1)
        // Flash i starts at 700ms + i * gap; at level 1 (gap 938ms) three steps flash at 700, 1638
        // and 2576ms.
        seq.forEachIndexed { i, p -> handler.postDelayed({ flash(p) }, 700L + i * gap) }
        // Fires one gap after the last flash (3514ms in that example), so taps are accepted only
        // once playback ends.
        handler.postDelayed({
            playing = false; status.text = String.format(tr("👆 Your turn!  Level %d"), lvl)
            speaker.say(tr("Your turn!"))
        }, 700L + seq.size * gap)
    }

    /** Lights a pad up, plays its tone, and dims it again after 400ms. */
    private fun flash(i: Int) {
        val p = pads[i]
        p.alpha = 1f; p.animate().scaleX(1.05f).scaleY(1.05f).setDuration(120)
        p.elevation = dpF(10f)
        // The tone lasts 300ms, while the pad stays lit for 400ms.
        tone?.startTone(tones[i], 300)
        handler.postDelayed({ p.alpha = IDLE; p.elevation = 0f; p.animate().scaleX(1f).scaleY(1f).setDuration(150) }, 400L)
    }

    private fun press(i: Int) {
        // Ignores taps before the first start, after a game over, and during playback.
        if (playing || seq.isEmpty()) return
        flash(i)
        if (seq[pos] != i) {
            // Mistake: show how many steps it got to, offer another go.
            val steps = seq.size - 1
            // Keeps blocking taps until restart; clearing seq below also makes press return early.
            playing = true
            val newRecord = Prefs.submitScore(this, "simon", steps)
            // One star per three steps; for example, 7 steps earn 2.
            val stars = steps / 3
            if (stars > 0) earnStars(stars)
            seq.clear()
            speaker.say(String.format(tr("Oops! You remembered %d steps."), steps))
            // Result stars compare steps with the target, clamped to 1..3: with need 5, 2 steps
            // give 6 / 5 = 1, 4 give 2, and 5 or more give 3.
            val need = target
            gameOver(this, game, tr("Simon Says"), won = false,
                stars = (steps * 3 / need).coerceIn(1, 3),
                summary = String.format(tr("You remembered %d steps."), steps),
                stats = listOf(GameStat(tr("STEPS"), "$steps"), GameStat(tr("NEED"), "$need"),
                    GameStat(tr("STARS"), "+$stars")),
                line = tr(if (newRecord) "A new record! 🏆 Watch carefully, then copy." else
                    "Watch carefully, then copy. You can do it! 💪")) {
                // Runs when gameOver's callback fires, re-reading the level and showing the ready
                // screen.
                lvl = Levels.level(this, game); showReady() }
            return
        }
        // Lights the dot for this tap, then advances to the next expected step.
        paintDots(pos + 1); pos++
        if (pos == seq.size) {
            // Blocks taps during the pause before the next round.
            playing = true; status.text = tr("✅ Great!")
            // Reaching target raises the level; after the banner delay the sequence restarts at
            // one step against the new target.
            if (seq.size >= target) {
                Levels.up(this, game); lvl = Levels.level(this, game)
                levelUpBanner(lvl, speaker)
                handler.postDelayed({ seq.clear(); sub.text = String.format(tr("Reach %d steps to pass this level"), target); nextRound() }, 2400L)
            } else handler.postDelayed({ nextRound() }, 900L)
        }
    }

    private companion object {
        // Alpha of a pad while it is not lit.
        const val IDLE = 0.6f
    }

    /**
     * Dropping every pending callback stops queued flashes and rounds from touching views or the
     * released tone after destruction.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); tone?.release(); speaker.shutdown(); super.onDestroy() }
}
