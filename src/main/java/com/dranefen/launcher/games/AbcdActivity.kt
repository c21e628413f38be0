/*
 * Shows an alphabet screen and a multiple-choice alphabet quiz inside one activity, switching
 * between them by clearing and refilling a single vertical container. Learn mode shows one
 * alphabet entry at a time, indexed by learnIndex, with back/next buttons and a 26-button jump
 * grid, speaking the entry on each redraw. Quiz mode asks makeQ for a question whose kind depends
 * on the stored level, builds answer buttons, and after a right pick posts the next showQuiz on a
 * main-looper handler. Both screens first cancel pending handler callbacks so a queued quiz
 * question cannot replace whichever screen was just opened.
 */
package com.dranefen.launcher.games

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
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

/**
 * ABCD game: Learn mode (big letter + emoji + word, tap to hear it) and a
 * level-driven quiz (find / initial letter / lower case / after-before /
 * missing letter / word start / ABC order).
 */
class AbcdActivity : KidActivity() {

    /**
     * One alphabet card: the capital letter, an example word starting with it, and an emoji for
     * that word.
     */
    data class Entry(val letter: Char, val word: String, val emoji: String)
    /**
     * One quiz question: prompt is displayed and say is spoken, english is forwarded to the
     * speaker, picture is an optional large emoji, and a tap is correct when its option string
     * equals answer exactly; praise follows "Yes!" in the feedback.
     */
    private class Q(
        val prompt: String, val say: String, val english: Boolean,
        val picture: String?, val options: List<String>,
        val answer: String, val praise: String,
    )

    /**
     * Main-looper handler that holds the delayed next-question posts, so every screen switch and
     * onDestroy can cancel them in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val abc = listOf(
        Entry('A', "Apple", "🍎"), Entry('B', "Ball", "⚽"), Entry('C', "Cat", "🐱"),
        Entry('D', "Dog", "🐶"), Entry('E', "Elephant", "🐘"), Entry('F', "Fish", "🐟"),
        Entry('G', "Grapes", "🍇"), Entry('H', "House", "🏠"), Entry('I', "Ice cream", "🍦"),
        Entry('J', "Jeep", "🚙"), Entry('K', "Key", "🔑"), Entry('L', "Lion", "🦁"),
        Entry('M', "Monkey", "🐵"), Entry('N', "Nose", "👃"), Entry('O', "Orange", "🍊"),
        Entry('P', "Penguin", "🐧"), Entry('Q', "Queen", "👸"), Entry('R', "Rabbit", "🐰"),
        Entry('S', "Sun", "☀️"), Entry('T', "Tiger", "🐯"), Entry('U', "Umbrella", "☂️"),
        Entry('V', "Violin", "🎻"), Entry('W', "Watch", "⌚"), Entry('X', "Xmas tree", "🎄"),
        Entry('Y', "Yacht", "⛵"), Entry('Z', "Zebra", "🦓"),
    )
    /**
     * Cycled by index modulo six, e.g. entry 7 uses colors[1], BLUE.
     */
    private val colors = listOf(
        Palette.ORANGE, Palette.BLUE, Palette.GREEN, Palette.PINK, Palette.PURPLE, Palette.TEAL)
    /**
     * Created in onCreate; every speak and say call depends on it, and onDestroy shuts it down.
     */
    lateinit var speaker: Speaker
    private lateinit var area: LinearLayout

    /**
     * Cached level, refreshed from Levels by makeQ and after a level-up.
     */
    private var lvl = 1
    /**
     * Key under which Levels stores this game's level and progress.
     */
    private val game = "abcd"
    /**
     * Position in abc, kept within 0..25 by the modulo-26 navigation.
     */
    private var learnIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        speaker = Speaker(this)
        // gameScaffold returns the container that holds the tab row and the content area below it.
        val c = gameScaffold("🔤 ABCD", Palette.ORANGE)

        val tabs = LinearLayout(this)
        tabs.addView(kidButton(tr("📖 Learn"), Palette.BLUE) { showLearn() },
            lp(0, WRAP, 1f, dp(4)))
        tabs.addView(kidButton(tr("❓ Quiz"), Palette.PINK) { showQuiz() },
            lp(0, WRAP, 1f, dp(4)))
        c.addView(tabs, lp(MATCH, WRAP))

        area = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        // Height 0 with weight 1 lets the content area take all height left under the tabs.
        c.addView(area, lp(MATCH, 0, 1f))

        showLearn()
    }

    private fun showLearn() {
        // A next question still pending from the quiz must not replace this screen.
        handler.removeCallbacksAndMessages(null)
        area.removeAllViews()
        // Reads the entry before building the views, so the card and the Say it button speak the
        // same letter.
        val e = abc[learnIndex]
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            // The card color follows learnIndex, so each letter keeps a fixed color from the
            // six-color cycle.
            background = rounded(colors[learnIndex % colors.size], dpF(28f))
            setPadding(dp(16), dp(16), dp(16), dp(16))
            setOnClickListener { speak(e) }
        }
        card.addView(label("${e.letter} ${e.letter.lowercaseChar()}", 72f, Palette.LIGHT, true)
            .apply { gravity = Gravity.CENTER })
        card.addView(label(e.emoji, 72f).apply { gravity = Gravity.CENTER })
        card.addView(label("${e.letter} for ${e.word}", 30f, Palette.LIGHT, true)
            .apply { gravity = Gravity.CENTER })
        val cardLp = lp(MATCH, WRAP).apply { setMargins(dp(8), dp(12), dp(8), dp(8)) }
        area.addView(card, cardLp)

        // nav
        val nav = LinearLayout(this)
        // Adding 25 modulo 26 steps back one with wraparound: from 0 (A) it gives 25 (Z).
        nav.addView(kidButton(tr("◀ Back"), Palette.TEAL) { learnIndex = (learnIndex + 25) % 26; showLearn() },
            lp(0, WRAP, 1f, dp(4)))
        nav.addView(kidButton(tr("🔊 Say it"), Palette.PURPLE) { speak(e, true) },
            lp(0, WRAP, 1f, dp(4)))
        nav.addView(kidButton(tr("Next ▶"), Palette.TEAL) { learnIndex = (learnIndex + 1) % 26; showLearn() },
            lp(0, WRAP, 1f, dp(4)))
        area.addView(nav, lp(MATCH, WRAP))

        // letter grid
        val grid = GridLayout(this).apply { columnCount = 7 }
        abc.forEachIndexed { i, en ->
            val b = Button(this).apply {
                text = "${en.letter}"; textSize = 22f; setTextColor(Palette.LIGHT)
                // The current letter is drawn in INK, the others in their cycled color, so the
                // grid marks the position.
                background = rounded(if (i == learnIndex) Palette.INK else colors[i % colors.size], dpF(12f))
                setOnClickListener { learnIndex = i; showLearn() }
            }
            grid.addView(b, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                // Width 0 plus column weight 1 splits each row's width equally across the seven
                // columns.
                width = 0; height = dp(56); setMargins(dp(4), dp(4), dp(4), dp(4))
            })
        }
        // Only the grid scrolls; its ScrollView takes the leftover height under the card and nav
        // row.
        area.addView(ScrollView(this).apply { addView(grid) },
            lp(MATCH, 0, 1f).apply { topMargin = dp(8) })

        speak(e)
        // hearAgain is replaced on each redraw so a replay repeats the current letter with force
        // set.
        hearAgain = { speak(e, true) }
    }

    private fun speak(e: Entry, force: Boolean = false) {
        // The third argument is the english flag, so this line is always spoken as English, e.g.
        // "B. B for Ball".
        speaker.say("${e.letter}. ${e.letter} for ${e.word}", force, true)
    }

    // ==================== QUIZ ====================
    private fun showQuiz() {
        handler.removeCallbacksAndMessages(null)
        area.removeAllViews()
        // makeQ runs before the level bar is built because it reloads lvl from Levels.
        val q = makeQ()
        // Both flags are local to one question: missed blocks level credit once any wrong option
        // was tapped, and answered makes later taps do nothing.
        var missed = false
        var answered = false   // taps after the right pick, while the next question is pending, are ignored

        val bar = LevelBar(this, Palette.ORANGE)
        bar.update(lvl, Levels.progress(this, game), 5)
        area.addView(bar, lp(MATCH, WRAP))

        q.picture?.let {
            area.addView(label(it, 88f).apply { gravity = Gravity.CENTER },
                lp(MATCH, WRAP))
        }
        // Prompts longer than 30 characters drop from 28 to 24 sp so long translated questions
        // fit.
        area.addView(label(q.prompt, if (q.prompt.length > 30) 24f else 28f,
            Palette.INK, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(12)) },
            lp(MATCH, WRAP))

        speaker.say(q.say, english = q.english)
        hearAgain = { speaker.say(q.say, true, q.english) }

        val feedback = label("", 20f, Palette.INK).apply { gravity = Gravity.CENTER }

        val grid = GridLayout(this).apply { columnCount = 2 }
        // Button text size follows the longest option: single letters get 56, short strings such
        // as "ab" get 34, and anything over six characters gets 22.
        val longest = q.options.maxOf { it.length }
        q.options.forEachIndexed { i, opt ->
            val b = kidButton(opt, colors[i % colors.size],
                when { longest > 6 -> 22f; longest > 1 -> 34f; else -> 56f }) { btn ->
                if (answered) return@kidButton
                if (opt == q.answer) {
                    answered = true
                    feedback.text = "🎉 ${tr("Yes!")} ${q.praise}"
                    feedback.setTextColor(Palette.GREEN)
                    // Level progress is counted only for a first-try answer; when Levels.correct
                    // returns true the level is reloaded and a banner shown, and the next question
                    // waits 2400 ms instead of 1600.
                    if (!missed && Levels.correct(this@AbcdActivity, game)) {
                        lvl = Levels.level(this@AbcdActivity, game)
                        levelUpBanner(lvl, speaker)
                        handler.postDelayed({ showQuiz() }, 2400)
                    } else {
                        speaker.say("Yes! ${q.praise}", english = true)
                        handler.postDelayed({ showQuiz() }, 1600)
                    }
                } else {
                    missed = true
                    // A wrong option is disabled and faded so it cannot be tapped again, while the
                    // question stays open.
                    btn.isEnabled = false; btn.alpha = 0.3f
                    feedback.text = tr("Try again 🙂")
                    feedback.setTextColor(Palette.RED)
                    speaker.say(tr("Try again"))
                }
            }
            grid.addView(b, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                width = 0; height = dp(110); setMargins(dp(8), dp(8), dp(8), dp(8))
            })
        }
        area.addView(grid, lp(MATCH, WRAP))
        area.addView(feedback, lp(MATCH, WRAP).apply { topMargin = dp(12) })
    }

    private fun makeQ(): Q {
        lvl = Levels.level(this, game)
        val letters = ('A'..'Z').toList()
        // Option count rises with level, e.g. level 3 gives three options.
        val choiceCount = when { lvl <= 2 -> 2; lvl <= 4 -> 3; else -> 4 }
        // Question kinds unlock cumulatively: level 10 allows kinds 0, 1 and 2, and kind 7 needs a
        // level above 34.
        val kinds = mutableListOf(0)
        if (lvl > 4) kinds += 1
        if (lvl > 8) kinds += 2
        if (lvl > 12) kinds += 3
        if (lvl > 18) kinds += 4
        if (lvl > 25) kinds += listOf(5, 6)
        if (lvl > 34) kinds += 7
        // Removes duplicates and the answer from the pool, keeps choiceCount - 1 random
        // distractors, adds the answer and reshuffles, so the answer appears once; with answer "C"
        // and three choices the result is "C" plus two other letters in random order.
        fun opts(ans: String, pool: List<String>): List<String> =
            (pool.distinct().filter { it != ans }.shuffled().take(choiceCount - 1) + ans).shuffled()

        return when (kinds.random()) {
            // The spoken text uses one space before the letter while the displayed prompt uses
            // two.
            0 -> { // find the capital letter
                val e = abc.random()
                Q(String.format(tr("Find the letter  %s"), e.letter),
                    String.format(tr("Find the letter %s"), e.letter), false, null,
                    opts(e.letter.toString(), letters.map { it.toString() }), e.letter.toString(), "${e.letter} for ${e.word}")
            }
            1 -> { // word's initial letter
                val e = abc.random()
                // The displayed prompt is translated, but the spoken line stays English and is
                // flagged so, matching the English word.
                Q(String.format(tr("%s starts with which letter?"), e.word),
                    "${e.word} starts with which letter?", true, e.emoji,
                    opts(e.letter.toString(), letters.map { it.toString() }), e.letter.toString(), "${e.letter} for ${e.word}")
            }
            2 -> { // lower case
                val c = letters.random()
                Q(String.format(tr("Find the small letter for %s"), c),
                    String.format(tr("Find the small letter for %s"), c), false, null,
                    opts(c.lowercaseChar().toString(), letters.map { it.lowercaseChar().toString() }),
                    c.lowercaseChar().toString(), "$c ${c.lowercaseChar()}")
            }
            3 -> { // after / before
                val afterMode = kotlin.random.Random.nextBoolean()
                // After-mode picks index 0..24 and before-mode 1..25, so the neighbour index i + 1
                // or i - 1 stays inside 0..25.
                val i = if (afterMode) kotlin.random.Random.nextInt(0, 25) else kotlin.random.Random.nextInt(1, 26)
                val ans = letters[if (afterMode) i + 1 else i - 1]
                // Distractors favour letters one to four places away plus three random ones; for i
                // = 0 in after-mode, near is B..E and opts drops the answer B.
                val near = letters.filter { kotlin.math.abs(it - letters[i]) in 1..4 }.map { it.toString() }
                Q(
                    String.format(tr(if (afterMode) "Which letter comes after %s?" else "Which letter comes before %s?"), letters[i]),
                    String.format(tr(if (afterMode) "Which letter comes after %s?" else "Which letter comes before %s?"), letters[i]),
                    false, null, opts(ans.toString(), near + letters.map { it.toString() }.shuffled().take(3)),
                    ans.toString(), letters.subList(minOf(i, letters.indexOf(ans)), maxOf(i, letters.indexOf(ans)) + 1).joinToString(" "))
            }
            4 -> { // missing letter in a run
                // Start 0..21 keeps the four-letter run inside the alphabet, ending at most at
                // index 24.
                val start = kotlin.random.Random.nextInt(0, 22)
                val seq = letters.subList(start, start + 4)
                val miss = kotlin.random.Random.nextInt(4)
                // With start 2 and miss 1 the run C D E F shows as "C  _  E  F" and the answer is
                // D.
                val shown = seq.mapIndexed { i, c -> if (i == miss) "_" else c.toString() }.joinToString("  ")
                Q(tr("Find the missing letter") + "\n" + shown, tr("Find the missing letter"), false, null,
                    opts(seq[miss].toString(), letters.filter { it !in seq }.map { it.toString() } +
                            seq.filterIndexed { i, _ -> i != miss }.map { it.toString() }),
                    seq[miss].toString(), seq.joinToString(" "))
            }
            5 -> { // word begins with given letter
                val words = GameText.PICTURE_WORDS.shuffled()
                val (word, emo) = words.first()
                val c = word.first()
                // Only words with a different first letter are distractors, so exactly one option
                // starts with the asked letter.
                val others = words.filter { it.first.first() != c }.map { "${it.second} ${it.first.lowercase()}" }
                Q(String.format(tr("Which word starts with %s?"), c),
                    "Which word starts with $c?", true, null,
                    opts("$emo ${word.lowercase()}", others), "$emo ${word.lowercase()}", "${word.lowercase()} starts with $c")
            }
            6 -> { // alphabetical order
                // distinctBy on the first letter keeps every candidate starting with a different
                // letter, so minOrNull picks a single earliest word.
                val pool = GameText.PICTURE_WORDS.map { it.first.lowercase() }.distinctBy { it.first() }.shuffled().take(choiceCount)
                val first = pool.minOrNull() ?: pool.first()
                Q(tr("Which comes first in ABC order?"), "Which comes first in ABC order?", true, null,
                    pool.shuffled(), first, "$first comes first")
            }
            else -> { // missing letter inside a word
                // Only words of three to seven characters are used, so one blank leaves enough of
                // the word visible.
                val (w, emo) = GameText.PICTURE_WORDS.filter { it.first.length in 3..7 }.random()
                val idx = kotlin.random.Random.nextInt(w.length)
                val ch = w[idx]
                val shown = w.mapIndexed { i, c -> if (i == idx) "_" else c.toString() }.joinToString(" ")
                Q(tr("Find the missing letter") + "\n" + shown, "Find the missing letter", true, emo,
                    opts(ch.toString(), letters.filter { it != ch }.map { it.toString() }),
                    ch.toString(), w.lowercase())
            }
        }
    }

    /**
     * Cancelling pending posts stops a queued showQuiz from running after destruction, and the
     * speaker is shut down before the superclass call.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); speaker.shutdown(); super.onDestroy() }
}
