/*
 * Runs a kid-sized Sudoku whose grid size and number of blanks come from the stored level for this
 * game. newGame builds a valid solution by shuffling a fixed pattern, blanks random cells and
 * calls render, which rebuilds every view and then calls paint to colour the cells. Taps on empty
 * cells set the flat selected index, and pad buttons call place to write into board. When the
 * board is full and free of conflicts, the level goes up and the next puzzle is sized from the new
 * level.
 */
package com.dranefen.launcher.games

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Levels
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.Palette
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.WRAP
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.kidButton
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

/**
 * Sudoku for kids. The puzzle ramps with the level:
 *  - levels 1–3:   4×4 grid using fruit emoji (a gentle introduction to logic)
 *  - levels 4–10:  4×4 grid using numbers
 *  - levels 11–24: 6×6 grid with 2×3 boxes
 *  - levels 25+:   the classic 9×9 grid using numbers 1–9
 * Solutions are generated with the standard pattern construction (always valid),
 * then a set number of cells are blanked out per level. Fruit is placed by tapping
 * a pad — never typed on a phone keyboard.
 */
class SudokuActivity : KidActivity() {

    private val game = "sudoku"
    private var lvl = 1
    private lateinit var spec: Spec

    private val fruit = listOf("🍎", "🍌", "🍇", "🍊")
    /**
     * This is read on every use, so once the level passes 3 the symbols switch to numbers. Levels
     * 1 to 3 always use n = 4, so fruit[v - 1] stays inside the four entries.
     */
    private val fruitMode get() = lvl <= 3

    private lateinit var speaker: Speaker
    private lateinit var board: Array<IntArray>     // 0 = empty, else 1..n
    /**
     * True for the starting pieces. Taps on these cells are ignored, so place can never overwrite
     * them.
     */
    private lateinit var given: Array<BooleanArray>
    /**
     * Flat index r * n + c of the chosen empty cell, or -1 for none. It is kept after a value is
     * placed, so the same cell can be changed again.
     */
    private var selected = -1
    private val cells = mutableListOf<TextView>()
    private lateinit var status: TextView
    private lateinit var area: LinearLayout

    /** Grid size + box shape + how many cells to blank. */
    private data class Spec(val n: Int, val boxR: Int, val boxC: Int, val blanks: Int)

    private fun specFor(l: Int): Spec = when {
        l <= 3 -> Spec(4, 2, 2, 4 + l)                                   // 4×4: 5,6,7 blanks
        l <= 10 -> Spec(4, 2, 2, (6 + (l - 3)).coerceAtMost(11))         // 4×4: 7..11 blanks
        l <= 24 -> Spec(6, 2, 3, (12 + (l - 11)).coerceAtMost(26))       // 6×6: 12..25 blanks
        else -> Spec(9, 3, 3, (30 + (l - 25)).coerceAtMost(58))          // 9×9: 30..58 blanks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lvl = Levels.level(this, game)
        spec = specFor(lvl)
        speaker = Speaker(this)
        val hint = tr(
            if (fruitMode) "Tap an empty square, then pick a fruit. Every row, column and box needs one of each."
            else "Tap an empty square, then pick a number. Every row, column and box needs one of each.")
        // Set before the first puzzle is drawn. The lambda captures the hint for the current level
        // only.
        hearAgain = { speaker.say(hint, true) }
        speaker.say(hint)
        // area must be assigned before newGame, because render adds all its views to it.
        area = gameScaffold("🧩 Sudoku", Palette.GREEN)
        newGame()
    }

    private fun symbol(v: Int) = if (v == 0) "" else if (fruitMode) fruit[v - 1] else "$v"

    // ---- generation: valid n×n via pattern, then blank cells ----

    private fun generate(): Array<IntArray> {
        val (n, br, bc) = Triple(spec.n, spec.boxR, spec.boxC)

        // Cell value index for position (r,c) using the standard shifted-pattern formula.
        fun pattern(r: Int, c: Int) = (bc * (r % br) + r / br + c) % n

        // rows/cols/symbols are shuffled in bands so shapes vary nicely
        val rows = (0 until n / br).shuffled()
            .flatMap { band -> (0 until br).shuffled().map { it + band * br } }
        // Columns are shuffled within bands of width bc, and rows within bands of height br.
        // Swapping whole bands or lines inside a band keeps every box intact, so the grid stays
        // valid.
        val cols = (0 until n / bc).shuffled()
            .flatMap { band -> (0 until bc).shuffled().map { it + band * bc } }
        val nums = (1..n).shuffled()
        return Array(n) { r -> IntArray(n) { c ->
            val v = pattern(rows[r], cols[c])
            // The pattern gives indices 0..n-1, and nums relabels them with a shuffled 1..n.
            nums[v]
        } }
    }

    private fun newGame() {
        // The spec is recomputed here, so a level change made before this call can resize the
        // grid.
        spec = specFor(lvl)
        val n = spec.n
        val solution = generate()
        board = Array(n) { r -> solution[r].clone() }
        given = Array(n) { BooleanArray(n) { true } }
        // Distinct flat positions, split into row p / n and column p % n. For example, p = 6 with
        // n = 4 is row 1, column 2.
        val positions = (0 until n * n).shuffled().take(spec.blanks)
        for (p in positions) {
            board[p / n][p % n] = 0
            given[p / n][p % n] = false
        }
        selected = -1
        render()
    }

    // ---- UI ----

    private fun render() {
        val n = spec.n
        // All views are rebuilt, so cells is cleared to keep its order matching r * n + c, which
        // paint relies on.
        area.removeAllViews()
        cells.clear()

        status = label(tr(
            if (fruitMode) "Tap an empty square, then pick a fruit. Every row, column and box needs one of each."
            else "Tap an empty square, then pick a number. Every row, column and box needs one of each."),
            16f, Palette.INK)
        status.gravity = Gravity.CENTER
        area.addView(status, lp(MATCH, WRAP))

        // grid sized to fit the screen width
        val avail = minOf(resources.displayMetrics.widthPixels - dp(32), dp(520))
        // The two 1dp margins on each cell make a row of n cells take exactly avail.
        val cell = (avail / n) - dp(2)
        val grid = GridLayout(this).apply { columnCount = n; rowCount = n }
        for (r in 0 until n) for (c in 0 until n) {
            val tv = TextView(this).apply {
                gravity = Gravity.CENTER
                textSize = when (n) { 6 -> 26f; 9 -> 20f; else -> 34f }
                typeface = if (given[r][c]) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                setOnClickListener {
                    if (!given[r][c]) { selected = r * n + c; paint() }
                }
            }
            cells.add(tv)
            grid.addView(tv, GridLayout.LayoutParams(GridLayout.spec(r), GridLayout.spec(c)).apply {
                width = cell; height = cell
                setMargins(dp(1), dp(1), dp(1), dp(1))
            })
        }
        area.addView(grid, lp(WRAP, WRAP).apply { topMargin = dp(10) })

        // number / fruit pad + erase
        val pad = LinearLayout(this).apply { gravity = Gravity.CENTER }
        for (v in 1..n) {
            // Each pad button takes an equal share of the row through weight 1. The erase key
            // places 0, which marks the cell empty.
            pad.addView(kidButton(symbol(v), Palette.BLUE, if (n == 9) 20f else 26f) { place(v) },
                lp(0, dp(64), 1f, dp(3)))
        }
        pad.addView(kidButton("⌫", Palette.ORANGE, 22f) { place(0) },
            lp(0, dp(64), 1f, dp(3)))
        area.addView(pad, lp(MATCH, WRAP).apply { topMargin = dp(12) })

        area.addView(kidButton(tr("🔄 New puzzle"), Palette.PURPLE, 18f) { newGame() },
            lp(WRAP, WRAP).apply { topMargin = dp(8) })

        paint()
    }

    private fun conflict(r: Int, c: Int): Boolean {
        val v = board[r][c]
        // An empty cell never conflicts.
        if (v == 0) return false
        val n = spec.n
        for (i in 0 until n) {
            if (i != c && board[r][i] == v) return true
            if (i != r && board[i][c] == v) return true
        }
        // box
        val br = (r / spec.boxR) * spec.boxR
        // Box origin is rounded down to a multiple of the box size. For example, r = 4, c = 4 on
        // 6×6 gives row 4, column 3.
        val bc = (c / spec.boxC) * spec.boxC
        for (rr in br until br + spec.boxR) for (cc in bc until bc + spec.boxC) {
            if ((rr != r || cc != c) && board[rr][cc] == v) return true
        }
        return false
    }

    private fun paint() {
        val n = spec.n
        for (r in 0 until n) for (c in 0 until n) {
            val tv = cells[r * n + c]
            // Boxes alternate white and light blue by the parity of their box row plus box column.
            val shade = if ((r / spec.boxR + c / spec.boxC) % 2 == 0) Color.WHITE else 0xFFEAF6FF.toInt()
            val bg = when {
                r * n + c == selected -> 0xFFFFEAA7.toInt()
                else -> shade
            }
            tv.background = rounded(bg, dpF(6f), dp(1), 0xFFB2BEC3.toInt())
            tv.text = symbol(board[r][c])
            tv.setTextColor(
                when {
                    // Red wins over the ink and blue colours, so clashing starting pieces are also
                    // shown.
                    conflict(r, c) -> Palette.RED
                    // blue = player-filled, ink = the puzzle's starting pieces
                    given[r][c] -> Palette.INK
                    else -> Palette.BLUE
                })
        }
    }

    private fun place(v: Int) {
        // selected is only ever set to non-given cells, so writes never reach a starting piece.
        if (selected < 0) { status.text = tr("First tap an empty square 🙂"); return }
        val n = spec.n
        board[selected / n][selected % n] = v
        paint()
        val full = board.all { row -> row.all { it != 0 } }
        if (full) {
            // The board only counts as solved when it is full and no cell clashes in its row,
            // column or box.
            val valid = (0 until n).all { r -> (0 until n).none { c -> conflict(r, c) } }
            if (valid) {
                Levels.up(this, game); lvl = Levels.level(this, game)
                speaker.say(tr("Brilliant thinking!"))
                gameOver(this, game, tr("Sudoku"), true, 3, tr("Puzzle solved!") + " 🧩",
                    listOf(GameStat(tr("SIZE"), "$n×$n"), GameStat(tr("STARS"), "+1")),
                    tr("Brilliant thinking! 🔥")) {
                    // The level is read again before newGame, so the next puzzle may switch size
                    // or leave fruit mode.
                    lvl = Levels.level(this, game); newGame()
                }
            } else {
                status.text = tr("Almost! Fix the red ones ❤️")
                speaker.say(tr("Almost! Fix the red ones."))
            }
        }
    }

    /**
     * The speaker is shut down before the activity is torn down.
     */
    override fun onDestroy() { speaker.shutdown(); super.onDestroy() }
}
