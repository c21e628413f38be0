/*
 * Runs one spelling round at a time. next() takes a word from a shuffled per-level deck, rebuilds
 * the screen with a level bar, a picture or headphone prompt, letter slots and a tray of letter
 * buttons, then reads the word aloud. Each tap goes through tap(), which accepts only the letter
 * at pos and fills that slot. When the last slot fills, the word either counts toward the level or
 * is spelled back, and next() runs 2.6 s later through handler.
 */
package com.dranefen.launcher.games

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.LevelBar
import com.dranefen.launcher.Levels
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.Palette
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.WRAP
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
 * Spelling Bee. The word to spell shows as an emoji with blank letter slots,
 * and the speaker reads it aloud ("Spell cat"). Early levels reveal letters in
 * the slots; higher levels mix decoy letters into the tray. Above level 30,
 * about half the words are pure dictation with no picture.
 */
class SpellingActivity : KidActivity() {
    private val game = "spelling"
    /**
     * Passed to both LevelBar.update and Levels.correct, so the bar and the scoring use the same
     * count.
     */
    private val need = 4
    /**
     * Main-looper handler for the delayed next() calls; onDestroy clears it so that no round
     * starts after the activity is gone.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var speaker: Speaker
    private lateinit var area: LinearLayout
    private var lvl = 1

    // Endless shuffled decks keyed by "level-dictation".
    private val decks = mutableMapOf<String, MutableList<String>>()
    private var word = ""
    /**
     * Index of the next letter the child must tap; every slot before it is already filled.
     */
    private var pos = 0
    /**
     * Wrong taps on the current word; any nonzero value keeps the word from reaching
     * Levels.correct.
     */
    private var mistakes = 0
    private val slots = mutableListOf<TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        speaker = Speaker(this)
        lvl = Levels.level(this, game)
        area = gameScaffold("🐝 Spelling Bee", Palette.RED)
        next()
    }

    private fun next() {
        // Dictation happens only above level 30, and then for about half the words.
        val dictation = lvl > 30 && Random.nextBoolean()
        // Each level and mode has its own deck, e.g. "35-true" and "35-false", and a deck gets a
        // fresh shuffle only once it runs dry.
        val key = "$lvl-$dictation"
        val deck = decks.getOrPut(key) { mutableListOf() }
        if (deck.isEmpty()) {
            // Dictation draws from the list ten levels lower, e.g. level 35 uses level 25's words.
            deck.addAll(
                if (dictation) GameText.wordsForLevel(lvl - 10, false).shuffled()
                else GameText.wordsForLevel(lvl, true).shuffled()
            )
        }
        word = deck.removeAt(0)
        pos = 0
        mistakes = 0
        val emoji = if (dictation) null else GameText.emojiFor(word)

        area.removeAllViews()
        slots.clear()

        val bar = LevelBar(this, Palette.RED).also { it.update(lvl, Levels.progress(this, game), need) }
        area.addView(bar, lp(MATCH, WRAP))

        area.addView(label(emoji ?: "🎧", 110f).apply { gravity = Gravity.CENTER; setOnClickListener { sayWord(force = true) } }, lp(MATCH, WRAP))
        if (emoji == null) area.addView(label(tr("Spell what you hear"), 18f, Palette.INK, true).apply { gravity = Gravity.CENTER }, lp(MATCH, WRAP))
        area.addView(kidButton(tr("🔊 Hear the word"), Palette.PURPLE, 18f) { sayWord(force = true) }, lp(WRAP, WRAP))
        hearAgain = { sayWord(force = true) }

        // The word as blanks; early levels reveal letters as hints.
        val wordRow = LinearLayout(this).apply { gravity = Gravity.CENTER; setPadding(0, dp(16), 0, dp(16)) }
        // Tile size in dp is taken from the screen width and clamped to 24..56; e.g. 360 dp and 8
        // letters give (312 / 8) - 6 = 33, which also selects the 20f font below.
        val tile = (((resources.configuration.screenWidthDp - 48) / word.length) - 6).coerceAtMost(56).coerceAtLeast(24)
        word.forEachIndexed { i, ch ->
            val revealed = lvl <= 3 || (lvl <= 8 && i == 0)
            // Levels 1–3 show every letter and levels 4–8 only the first; shown letters stay faint
            // until tapped, because tap() still starts at pos 0.
            val slot = label(if (revealed) ch.toString() else "", when { tile < 36 -> 20f; word.length > 7 -> 24f; else -> 32f }, 0x33000000, true).apply {
                gravity = Gravity.CENTER
                background = rounded(Palette.LIGHT, dpF(10f), dp(3), Palette.RED)
            }
            slots.add(slot)
            wordRow.addView(slot, lp(dp(tile), dp(tile + 8)).apply { setMargins(dp(3), 0, dp(3), 0) })
        }
        area.addView(wordRow, lp(MATCH, WRAP))

        // Letters: the word's, plus decoys that grow in number with the level.
        val decoys = ('A'..'Z').filter { it !in word }.shuffled().take(((lvl - 5) / 5).coerceIn(0, 6))
        // The decoy count is (lvl - 5) / 5 clamped to 0..6: none through level 9, one at 10, three
        // at 20, six from 35. Decoys come only from letters absent from the word, and a repeated
        // letter in the word gets one button per occurrence.
        val letters = (word.toList() + decoys).shuffled()
        val grid = GridLayout(this).apply {
            // Six columns, or seven when there are more than 12 buttons, but never more columns
            // than buttons.
            columnCount = minOf(letters.size, if (letters.size > 12) 7 else 6)
        }
        val colors = listOf(Palette.BLUE, Palette.GREEN, Palette.ORANGE, Palette.PURPLE, Palette.TEAL, Palette.PINK)
        letters.forEachIndexed { i, ch ->
            val b = kidButton(ch.toString(), colors[i % colors.size], 30f) { tap(it, ch) }
            // Zero width with a column weight of 1 makes every column share the row width evenly.
            grid.addView(b, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)
            ).apply { width = 0; height = dp(80); setMargins(dp(5), dp(5), dp(5), dp(5)) })
        }
        area.addView(grid, lp(MATCH, WRAP))

        sayWord()
    }

    private fun sayWord(force: Boolean = false) {
        speaker.say("Spell " + word.lowercase(), force = force, english = true)
    }

    private fun tap(b: Button, ch: Char) {
        // Ignores taps after the word is complete while the next round is still pending.
        if (pos >= word.length) return
        if (ch == word[pos]) {
            slots[pos].text = ch.toString()
            slots[pos].setTextColor(Palette.INK)
            b.isEnabled = false
            b.alpha = 0.25f
            pos++
            if (pos == word.length) {
                slots.forEach { it.background = rounded(0xFFDFF9E8.toInt(), dpF(10f), dp(3), Palette.GREEN) }
                // Because && short-circuits, Levels.correct is called only for a flawless word;
                // when it returns true, the level is read again for the banner.
                if (mistakes == 0 && Levels.correct(this, game, need)) {
                    lvl = Levels.level(this, game)
                    levelUpBanner(lvl, speaker)
                    handler.postDelayed({ next() }, 2600)
                } else {
                    // No level-up: read the word, then spell it letter by letter.
                    speaker.say("${word.lowercase()}! ${word.toList().joinToString(", ")}. Well done!", english = true)
                    handler.postDelayed({ next() }, 2600)
                }
            }
        } else {
            // Shakes the wrong button right, left and back in three 60 ms steps; it stays enabled,
            // so it can be tapped again.
            b.animate().translationX(18f).setDuration(60)
                .withEndAction { b.animate().translationX(-18f).setDuration(60)
                    .withEndAction { b.animate().translationX(0f).setDuration(60) } }
            mistakes++
            speaker.say(tr("Try again"))
        }
    }

    override fun onDestroy() { handler.removeCallbacksAndMessages(null); speaker.shutdown(); super.onDestroy() }
}
