/*
 * Runs a pairs-memory round whose board size, move budget and flip-back delay all come from the
 * stored level for the "memory" game. onCreate builds the screen once and calls newGame, which
 * deals the cards and rebuilds the grid buttons. Each tap goes to flip, which tracks the one open
 * card, counts a move for every second card, and either locks a matched pair or schedules both
 * cards to turn back. The cards, buttons and matched collections share indices, so they are always
 * rebuilt together. Once every card is matched, the move count is compared with maxMoves to decide
 * whether the level goes up.
 */
package com.dranefen.launcher.games

import android.graphics.Color
import android.graphics.drawable.LayerDrawable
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
import com.dranefen.launcher.Palette
import com.dranefen.launcher.Prefs
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.chunkyBg
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.pressable
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

/** Memory game: flip two cards at a time to find the pairs; finishing within the move budget levels up. */
class MemoryMatchActivity : KidActivity() {

    private lateinit var speaker: Speaker
    private lateinit var levelBar: LevelBar
    private lateinit var status: TextView
    private lateinit var grid: GridLayout
    private val game = "memory"
    /**
     * Cached level; pairs, maxMoves and the flip-back delay are all computed from it, so it is
     * re-read from Levels whenever the stored level may have changed.
     */
    private var lvl = 1
    private val handler = Handler(Looper.getMainLooper())

    private val pool = listOf(
        "🐶", "🐱", "🦁", "🐸", "🐵", "🐧", "🦋", "🐢",
        "🍎", "🍓", "🚀", "⚽", "🐼", "🦊", "🐯", "🐨",
        "🐙", "🦄", "🐝", "🐞", "🍌", "🍇", "🍉", "🍒",
        "🥕", "🌽", "🚗", "🚲", "✈️", "⛵", "🎈", "🎁",
        "⭐", "🌙", "☀️", "🌈", "🎸", "🥁", "🏀", "🎾",
    )

    private var cards = listOf<String>()
    private val buttons = mutableListOf<Button>()
    /**
     * matched[i] becomes true once card i is paired; entries are always set two at a time, so
     * count / 2 gives the number of pairs found.
     */
    private var matched = BooleanArray(0)
    /**
     * Index of the single face-up unpaired card, or -1 when none is open.
     */
    private var first = -1
    /**
     * True while a mismatched pair is showing; flip ignores taps until the delayed turn-back
     * clears it.
     */
    private var busy = false
    /**
     * Counts completed two-card attempts, not single taps.
     */
    private var moves = 0

    private val intro: String
        get() = tr("Tap two cards to turn them over. Find all the matching pairs!")

    // Pair count grows with the level, capped at 16.
    private val pairs: Int get() = (5 + lvl / 4).coerceAtMost(16)

    // Move budget: tightens slowly past level 40, but never drops below 1.5 × pairs + 2.
    private val maxMoves: Int
        get() = (2.5f * pairs - (lvl - 40).coerceAtLeast(0) / 4f)
            .toInt().coerceAtLeast(pairs * 3 / 2 + 2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        speaker = Speaker(this)
        hearAgain = { speaker.say(intro, true) }
        // Must run before newGame, because pairs and maxMoves read lvl.
        lvl = Levels.level(this, game)

        val c = gameScaffold("🃏 Memory Match", Palette.GREEN)
        levelBar = LevelBar(this, Palette.GREEN)
        c.addView(levelBar, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        status = label("", 20f, Palette.INK, true).apply { gravity = Gravity.CENTER }
        c.addView(status, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        grid = GridLayout(this)
        c.addView(grid, lp(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).also { it.topMargin = dp(12) })

        newGame()
    }

    private fun newGame() {
        // Picks distinct emoji, then duplicates and shuffles them so each appears exactly twice;
        // the 40-entry pool is larger than the 16-pair cap.
        val deal = pool.shuffled().take(pairs)
        cards = (deal + deal).shuffled()
        matched = BooleanArray(cards.size)
        first = -1
        busy = false
        moves = 0
        grid.removeAllViews()
        buttons.clear()

        // Example: level 1 deals 5 pairs, so 10 cards in 3 columns; at the 16-pair cap there are
        // 32 cards in 6 columns.
        val cols = when {
            cards.size <= 12 -> 3
            cards.size <= 20 -> 4
            cards.size <= 30 -> 5
            else -> 6
        }
        grid.columnCount = cols
        levelBar.update(lvl, 0, 0)

        // Emoji size shrinks as the board holds more cards.
        val cardText = when {
            cards.size <= 12 -> 40f
            cards.size <= 20 -> 34f
            else -> 26f
        }

        // Each button's position in buttons matches its card index, which the click lambda
        // captures.
        cards.forEachIndexed { i, _ ->
            val b = Button(this).apply {
                textSize = cardText
                background = chunkyBg(Color.parseColor("#00A884"), 16f, 5)
                text = "❔"
                // Drop the default press elevation animation.
                stateListAnimator = null
                pressable(5)
                setOnClickListener { flip(i) }
            }
            buttons.add(b)
            // Each card takes an equal share of its row and column.
            val cell = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
                GridLayout.spec(GridLayout.UNDEFINED, 1f)
            ).apply {
                width = 0; height = 0
                setMargins(dp(6), dp(6), dp(6), dp(6))
            }
            grid.addView(b, cell)
        }
        updateStatus()
        // Read the instructions for each new round.
        speaker.say(intro)
    }

    /**
     * Face-up cards get a white face layered over a green base that shows 5 dp below it; face-down
     * cards go back to the chunky background.
     */
    private fun show(i: Int, open: Boolean) {
        buttons[i].text = if (open) cards[i] else "❔"
        buttons[i].background = if (open) {
            LayerDrawable(
                arrayOf(
                    rounded(Color.parseColor("#00A884"), dpF(16f)),
                    rounded(Color.WHITE, dpF(16f), dp(3), Color.parseColor("#00A884")),
                )
            ).apply { setLayerInset(1, 0, 0, 0, dp(5)) }
        } else chunkyBg(Color.parseColor("#00A884"), 16f, 5)
    }

    private fun flip(i: Int) {
        // Ignores taps during the mismatch delay, on matched cards, and on the card already open,
        // so a card can never pair with itself.
        if (busy || matched[i] || i == first) return
        show(i, true)
        if (first < 0) { first = i; return }

        moves++
        val a = first
        // Cleared before comparing, so the next tap always starts a new pair.
        first = -1
        if (cards[a] == cards[i]) {
            matched[a] = true
            matched[i] = true
            buttons[a].alpha = 0.6f
            buttons[i].alpha = 0.6f
            speaker.say(tr(listOf("A match!", "Well done!", "Great memory!").random()))
            if (matched.all { it }) {
                // The score drops by one per move, so fewer moves give a higher score.
                Prefs.submitScore(this, game, 100 - moves)
                speaker.say(String.format(tr("You found them all in %d moves!"), moves))
                // Example: at level 1 pairs is 5 and the budget is 12 (2.5 × 5 truncated, above
                // the floor of 9); at level 60 pairs is 16 and the budget is 35 (40 − 5, above the
                // floor of 26).
                val need = maxMoves        // read before leveling
                val target = pairs
                // Passed to gameOver as the restart action; it re-reads the level, so after a pass
                // the next board uses the new level.
                val again = { lvl = Levels.level(this, game); newGame() }
                if (moves <= need) {
                    Levels.up(this, game)
                    lvl = Levels.level(this, game)
                    // Three stars when moves ≤ 2 × pairs, for example 10 moves on a 5-pair board;
                    // otherwise two.
                    gameOver(
                        this, game, tr("Memory"), true,
                        if (moves <= target * 2) 3 else 2,
                        String.format(tr("You found them all in %d moves!"), moves),
                        listOf(
                            GameStat(tr("MOVES"), "$moves"),
                            GameStat(tr("PAIRS"), "$target"),
                            GameStat(tr("STARS"), "+1"),
                        ),
                        tr("Brilliant! Great memory 🔥"), again,
                    )
                } else {
                    gameOver(
                        this, game, tr("Memory"), false, 1,
                        String.format(tr("You found them all in %d moves!"), moves),
                        listOf(
                            GameStat(tr("MOVES"), "$moves"),
                            GameStat(tr("NEED"), "≤ $need"),
                        ),
                        String.format(tr("Find them in %d moves or fewer to pass. You can do it! 💪"), need),
                        again,
                    )
                }
            }
        } else {
            busy = true
            // The delay shrinks 8 ms per level past 40: 800 ms up to level 40, 640 ms at level 60,
            // and the 400 ms floor from level 90 on.
            handler.postDelayed({
                show(a, false); show(i, false); busy = false
            }, (800L - (lvl - 40).coerceAtLeast(0) * 8L).coerceAtLeast(400L))
        }
        updateStatus()
    }

    private fun updateStatus() {
        // Shows the move budget next to the count; called after every flip and every new deal.
        status.text = String.format(
            tr("Moves: %d   •   Pairs: %d/%d"), moves, matched.count { it } / 2, pairs
        ) + "   (≤ $maxMoves)"
    }

    override fun onDestroy() {
        // Drops any pending turn-back so it can't run after the screen is destroyed.
        handler.removeCallbacksAndMessages(null)
        speaker.shutdown()
        super.onDestroy()
    }
}
