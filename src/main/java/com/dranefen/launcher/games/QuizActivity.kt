package com.dranefen.launcher.games

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.LevelBar
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.Levels
import com.dranefen.launcher.Palette
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.WRAP
import com.dranefen.launcher.cardBg
import com.dranefen.launcher.chunkyBg
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.kidButton
import com.dranefen.launcher.label
import com.dranefen.launcher.levelUpBanner
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr
import com.dranefen.launcher.guide.ChikuChoice
import com.dranefen.launcher.guide.ChikuTag
import com.dranefen.launcher.guide.Robo
import com.dranefen.launcher.guide.chikuSay

/**
 * A lesson-grade question screen: progressive levels, big text, and — when something's
 * countable — a printable grid of objects to COUNT (so the question isn't pure memory).
 * Learning is corrected, not graded: a wrong pick is dimmed and cannot be chosen again.
 * Subclass and implement [makeItem], [quizTitle] and [quizColor].
 */
abstract class QuizActivity : KidActivity() {

    class Item(
        val prompt: String,
        val options: List<String>,
        val answer: String,
        val why: String = "",
        /** If set, used for speech instead of the prompt (e.g. say "6 x 7" for "6 × 7"). */
        val say: String? = null,
        /** Optional visual: an area game passes a drawing to see, not just to read. */
        val visual: (() -> View)? = null,
        /** Optional countable objects (emoji/number): rendered as a printable grid so the
         * child counts in the world and learns by seeing, not memorising. */
        val objects: List<String>? = null,
        /** Optional custom renderer for tappable options (e.g. drawn fraction bars):
         * when set, options are rendered by this instead of text buttons. */
        val render: ((String) -> View)? = null,
        /** A real hint (a fact, counting cue, or rule) shown after enough wrong picks
         * or when the child asks Chiku. */
        val hint: String = ""
    )

    abstract val quizTitle: String
    abstract val quizColor: Int
    protected val handler = Handler(Looper.getMainLooper())
    protected lateinit var speaker: Speaker
    private lateinit var area: LinearLayout
    private var answered = false
    private var missed = false        // first try wrong → this question doesn't level up
    private var wrongs = 0            // wrong picks on the current question
    private var hinted = false        // the hint already showed for this question
    private var current: Item? = null // the live question, for Chiku's hint
    private var robo: (() -> Unit)? = null // closes Chiku's open message
    protected var lvl = 1
    protected var level = 0           // complexity tier derived from [lvl]

    open val starEvery = 5
    private var correct = 0           // running count of correct answers

    /** Identifies this game for level progress — the class name is stable enough. */
    open val gameId: String get() = javaClass.simpleName

    abstract fun makeItem(level: Int): Item

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        speaker = Speaker(this)
        lvl = Levels.level(this, gameId)
        level = Levels.tier(lvl)
        area = gameScaffold(quizTitle, quizColor)
        next()
    }

    private val optionViews = mutableListOf<Pair<View, String>>()

    /**
     * Resets every per-question flag before building; a stale answered or hinted would block taps
     * or hints on the new question.
     */
    private fun next() {
        answered = false
        missed = false
        wrongs = 0
        hinted = false
        // Closes any Chiku message left over from the previous question so it never overlaps the
        // new one.
        robo?.invoke()
        robo = null
        // showHint searches this list, so it must hold only the current question's tiles.
        optionViews.clear()
        area.removeAllViews()
        val item = makeItem(level).also { current = it }
        val screenH = resources.configuration.screenHeightDp

        // Level bar so the ladder you're climbing is visible.
        val bar = LevelBar(this, quizColor)
        bar.update(lvl, Levels.progress(this, gameId), 5)
        area.addView(bar, lp(MATCH, WRAP))

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = cardBg(28f)
            setPadding(dp(16), dp(20), dp(16), dp(28))
        }
        val promptSize = when {
            item.prompt.length > 60 -> 24f
            item.prompt.length > 30 -> 28f
            else -> 34f
        }
        card.addView(
            label(item.prompt, promptSize, Palette.INK, bold = true).apply { gravity = Gravity.CENTER },
            lp(MATCH, WRAP)
        )
        // The countable world: a printable grid of the objects, sized to FIT the screen
        // (a textbook grid — not billboards). The child counts to solve, not to recite.
        if (item.objects != null) {
            card.addView(
                objectGrid(item.objects),
                lp(MATCH, 0, 1f).apply { topMargin = dp(16) }
            )
        }
        item.visual?.invoke()?.let {
            card.addView(it, lp(MATCH, 0, 1f).apply { topMargin = dp(16) })
        }
        area.addView(card, lp(MATCH, 0, 1f).apply { setMargins(dp(4), dp(12), dp(4), dp(8)) })

        // Feedback is a fixed row directly under the card, so you always know where to look.
        val feedback = label("", 20f, Palette.INK, bold = true).apply { gravity = Gravity.CENTER }
        area.addView(feedback, lp(MATCH, dp(56)))

        // Options adapt to BOTH count and length: 3 options → a row of 3; otherwise
        // 2 columns. Wrong picks stay visible but can't be chosen again.
        val colors = listOf(Palette.BLUE, Palette.ORANGE, Palette.GREEN, Palette.PURPLE, Palette.TEAL, Palette.PINK)
        val n = item.options.size
        val cols = if (n == 3) 3 else 2
        // Ceiling division: 5 options in 2 columns give 3 rows.
        val rows = (n + cols - 1) / cols
        // Big kid-friendly tiles — clumsy fingers need to read and reach them. When
        // rich renderers are used (drawn fractions) the tiles are larger still.
        val optFactor = if (item.render != null) 0.17 else 0.13
        // A screen 800 dp tall gives 104 dp plain tiles (0.13) or 136 dp drawn tiles (0.17),
        // before clamping.
        val optH = (screenH * optFactor).toInt()
            .coerceIn(90, if (item.render != null) 190 else 150)
        // Falls back to 1 when there are no options, which picks the largest text size.
        val longest = item.options.maxOfOrNull { it.length } ?: 1
        val optSize = when {
            longest > 12 -> 20f
            longest > 8 -> 24f
            longest > 3 -> 32f
            else -> 44f
        }
        // Options sit in a grid of fixed-height tiles.
        val grid = android.widget.GridLayout(this).apply {
            columnCount = cols
            rowCount = rows
        }
        item.options.forEachIndexed { i, opt ->
            val b: View = if (item.render != null) {
                android.widget.FrameLayout(this).apply {
                    background = rounded(Palette.LIGHT, dpF(24f), dp(4), colors[i % colors.size])
                    setPadding(dp(12), dp(12), dp(12), dp(12))
                    addView(item.render.invoke(opt), android.widget.FrameLayout.LayoutParams(MATCH, MATCH))
                }
            } else {
                // The button's own click handler is empty; the listener set below replaces it.
                kidButton(opt, colors[i % colors.size], optSize) {}.apply {
                    background = chunkyBg(colors[i % colors.size], 24f, 7)
                }
            }
            b.setOnClickListener { pick(b, opt, item, feedback) }
            optionViews.add(b to opt)
            // Weight 1 on every column with width 0 splits the row equally, whatever the option
            // text.
            val lpp = android.widget.GridLayout.LayoutParams(
                android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED),
                android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f)
            ).apply {
                width = 0                       // fill its column
                height = dp(optH)               // fixed on-screen size — never charged to the text
                setMargins(dp(8), dp(8), dp(8), dp(8))
            }
            grid.addView(b, lpp)
        }
        // WRAP_CONTENT: the card (weight 1) soaks up leftover height.
        area.addView(grid, lp(MATCH, WRAP).apply { bottomMargin = dp(8) })
        speaker.say(item.say ?: item.prompt)
        hearAgain = { speaker.say(item.say ?: item.prompt, force = true) }
    }

    // ── Countable world: objects as a textbook counting page ──

    /** Draw the countable objects as a printable grid that SCALES to the screen,
     * up to 5 across, so the child can count them. */
    private fun objectGrid(things: List<String>): View {
        val n = things.size
        val cols = when {
            // Seven objects give 4 columns and 2 rows; cols times rows always covers n.
            n <= 3 -> n
            n <= 4 -> 2
            n <= 6 -> 3
            n <= 8 -> 4
            else -> 5
        }
        val rows = (n + cols - 1) / cols
        // Fit the grid to the card: cap by width (~72 dp side padding) and by the
        // space the card's fixed flex share yields (~38% of screen height).
        val cellW = (resources.configuration.screenWidthDp - 72) / cols
        val cellH = (resources.configuration.screenHeightDp * 0.38).toInt() / rows
        // On a 400 by 800 dp screen with 7 objects: width gives (400-72)/4 = 82, height gives
        // 304/2 = 152, so cells are 82 dp, with text about 45.
        val cell = minOf(cellW, cellH).coerceAtLeast(36)
        val grid = android.widget.GridLayout(this).apply { columnCount = cols; rowCount = rows }
        things.forEach { t ->
            val o = label(t, (cell * 0.55f).coerceIn(22f, 72f)).apply {
                gravity = Gravity.CENTER
                includeFontPadding = false
            }
            grid.addView(o, android.widget.GridLayout.LayoutParams().apply {
                width = dp(cell)
                height = dp(cell)
            })
        }
        return android.widget.FrameLayout(this).apply {
            addView(grid, android.widget.FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        }
    }

    private fun pick(v: View, opt: String, item: Item, feedback: TextView) {
        // Ignores taps after the right pick, while next() is still pending on the handler.
        if (answered) return
        if (opt == item.answer) {
            answered = true
            correct++
            robo?.invoke()
            robo = null
            // Passes whether this was a first-try answer.
            Robo.answer(this, this, !missed)
            feedback.setTextColor(Palette.GREEN)
            feedback.text = "🎉 ${tr("Correct!")}  ${item.why}"
            // After a miss, Chiku gives the explanation instead of auto-advance.
            if (missed && item.why.isNotBlank() && Robo.explainOn(this)) {
                // chikuSay returns a closer, or null when nothing was shown; on null the normal
                // advance below runs instead.
                robo = chikuSay(tr("That's it!") + " " + item.why, mood = "talk",
                    tag = ChikuTag.WHY, autoHideMs = 3600)
                // Posted 200 ms after the message's linger time, so the explanation ends before
                // the next question replaces it.
                if (robo != null) { handler.postDelayed({ next() }, 3800); return }
            }
            // Checked first, so a question missed once never reaches Levels.correct and never
            // counts toward progress.
            if (!missed && Levels.correct(this, gameId)) {
                // Stage passed — a real moment, not a fade: freeze on the result so the
                // star is celebrated before the next (harder) stage begins.
                lvl = Levels.level(this, gameId)
                level = Levels.tier(lvl)
                levelUpBanner(lvl, speaker)
                handler.postDelayed({ next() }, 2400)
            } else {
                speaker.say(tr(listOf("Correct!", "Well done!", "Great job!", "Super!").random()))
                handler.postDelayed({ next() }, 1600)
            }
        } else {
            v.isEnabled = false
            v.alpha = 0.3f
            missed = true          // first try only — to level up you must get it right 1st
            wrongs++
            feedback.setTextColor(Palette.RED)
            feedback.text = tr("Not quite — try again 🙂")
            // Enough wrongs, and hints are on: step in with help instead of leaving the
            // child guessing blind.
            if (Robo.hintsOn(this) && wrongs == Robo.hintAfter(this) && !hinted) {
                // When the hint shows, the spoken "Try again" is skipped so the two don't talk
                // over each other.
                if (showHint(item)) return
            }
            speaker.say(tr("Try again"))
        }
    }

    /** Show a hint for the current question — real help when the item has one,
     * otherwise dim one WRONG option, never the answer. Returns false if nothing to show. */
    private fun showHint(item: Item): Boolean {
        if (answered || !Robo.on(this)) return false
        // Set before any early return, so a question that had no usable hint does not try again on
        // later wrong picks.
        hinted = true
        val text = when {
            item.hint.isNotBlank() -> tr("Hint:") + " " + item.hint
            else -> {
                val wrongLive = optionViews.filter { (v, o) -> v.isEnabled && o != item.answer }
                // Leaves at least one wrong option live, so a clue never narrows the choice down
                // to the answer alone.
                if (wrongLive.size <= 1) return false
                val pick = wrongLive.randomOrNull() ?: return false
                pick.first.isEnabled = false
                pick.first.alpha = 0.3f
                // Drawn options have no readable text to name, so the clue points instead.
                val shown = if (item.render != null) tr("this one") else pick.second
                String.format(tr("Here's a clue: it's not %s."), shown)
            }
        }
        robo?.invoke()
        robo = chikuSay(
            text,
            mood = "point",
            tag = ChikuTag.HINT,
            choices = listOf(ChikuChoice(tr("Got it!"), Palette.PURPLE) {}),
            after = "think"
        )
        return robo != null
    }

    /** Tapping Chiku closes an open message, otherwise offers a hint before the default behaviour. */
    override fun onChikuTap() {
        val item = current
        // A message is already open → tapping Chiku silences it.
        if (chiku?.bubbleOpen() == true) {
            robo?.invoke()
            robo = null
            return
        }
        // In-game, tapping Chiku offers a hint first.
        if (item != null && !answered && Robo.hintsOn(this) && showHint(item)) return
        super.onChikuTap()
    }

    /** n-1 distractors + the answer, shuffled. */
    protected fun options(answer: String, wrong: Collection<String>, n: Int): List<String> {
        // distinct and the answer filter prevent duplicate tiles; with too few distractors the
        // list comes out shorter than n.
        val pool = wrong.distinct().filter { it != answer }.shuffled().take(n - 1)
        return (pool + answer).shuffled()
    }

    protected fun numberOptions(answer: Int, n: Int, spread: Int = 3): List<String> {
        val set = mutableSetOf<Int>()
        var guard = 0
        // guard stops after 100 draws. With spread 3 there are at most 6 candidates, so n above 7
        // can never fill the set.
        while (set.size < n - 1 && guard++ < 100) {
            val d = answer + (-spread..spread).random()
            // Negative distractors only appear when the answer is itself negative: answer 1 with
            // spread 3 allows only 0, 2, 3 and 4.
            if (d != answer && (d >= 0 || answer < 0)) set.add(d)
        }
        return options(answer.toString(), set.map { it.toString() }, n)
    }

    override fun onDestroy() {
        robo?.invoke()     // close Chiku's open message when leaving
        // Drops the pending next() calls so none run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        speaker.shutdown()
        super.onDestroy()
    }
}
