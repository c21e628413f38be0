/*
 * Runs a ten-question puzzle quiz: showMenu() reads the player's level and age group, start()
 * builds the questions from seven generator methods, show() shows one question with its answer
 * buttons, and result() saves the score and reports a pass or a fail. The generators read lvl and
 * ageGroup, so showMenu() must run before start(). questions, qi, score and locked drive the
 * question loop. Each tap locks the buttons, and after a 2.2 s delay the code either shows the
 * next question or, after the last one, calls result(). Pending delayed callbacks are cleared in
 * onDestroy().
 */
package com.dranefen.launcher.games

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.LevelBar
import com.dranefen.launcher.Levels
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.Palette
import com.dranefen.launcher.Prefs
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.WRAP
import com.dranefen.launcher.cardBg
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.kidButton
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.tr
import kotlin.random.Random

/**
 * IQ Tests — 7 different puzzle types, 10 questions per test.
 *
 *  The answer is always one of the on-screen buttons, and the content
 *  adapts to the player's level.
 */
class IqTestActivity : KidActivity() {

    /**
     * type is the heading shown above the card, prompt is the card text, and options are the
     * button labels. answer is compared by string equality with the tapped label, so it must
     * exactly match one option. say is spoken aloud and defaults to the prompt.
     */
    data class Q(val type: String, val prompt: String, val options: List<String>,
                 val answer: String, val why: String, val say: String = prompt)

    /**
     * Key used for Levels and gameOver; best scores are stored separately under "iq_<ageGroup>".
     */
    private val game = "iq"
    private lateinit var area: LinearLayout
    private lateinit var speaker: Speaker
    private val handler = Handler(Looper.getMainLooper())
    private var lvl = 1
    /**
     * Also picks the best-score key, so each age group keeps its own best.
     */
    private var ageGroup = 0          // 0 = level ≤ 10, 1 = level ≤ 25, 2 = higher
    private val passScore = 7
    private var questions: List<Q> = emptyList()
    private var qi = 0
    private var score = 0
    /**
     * Set by the first tap so later taps are ignored until show() clears it for the next question.
     */
    private var locked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        speaker = Speaker(this)
        val c = gameScaffold("🧠 IQ Tests", Palette.PINK)
        area = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        c.addView(area, lp(MATCH, MATCH))
        showMenu()
    }

    private fun showMenu() {
        area.removeAllViews()
        // Level is read again each time the menu appears, so a level-up from result() shows here.
        // For example, level 10 gives group 0, level 11 gives group 1, and level 26 gives group 2.
        lvl = Levels.level(this, game)
        ageGroup = when {
            lvl <= 10 -> 0
            lvl <= 25 -> 1
            else      -> 2
        }
        val bar = LevelBar(this, Palette.PINK)
        bar.update(lvl, 0, 0)
        area.addView(bar, lp(MATCH, WRAP).apply { topMargin = dp(24) })

        val intro = label(
            tr("10 brain puzzles") + "\n" +
            String.format(tr("Get %d right to reach the next level"), passScore),
            24f, Palette.INK, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(20), 0, dp(24)) }
        area.addView(intro, lp(MATCH, WRAP))

        area.addView(kidButton(
            "▶ " + tr("Start test") + "\n" + tr("best") + " ${Prefs.best(this, "iq_$ageGroup")}/10",
            Palette.PINK, 26f) { start() }, lp(MATCH, dp(120)).apply { setMargins(dp(24), dp(10), dp(24), dp(10)) })
    }

    private fun start() {
        val gens = listOf(
            this::series, this::pattern, this::oddOneOut, this::analogy,
            this::counting, this::compare, this::logic
        )
        // 10 questions: every type once, plus three more picked at random
        val made = (gens + gens.shuffled()).take(10).map { it() }
        // The list is shuffled so the seven guaranteed types don't always come first in a fixed
        // order.
        questions = made.shuffled()
        qi = 0; score = 0
        show()
    }

    private fun show() {
        locked = false
        area.removeAllViews()
        // qi is 0..9 here; the delayed callback calls result() instead once qi reaches
        // questions.size.
        val q = questions[qi]

        val prog = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Shows how many questions are already answered, so the bar is empty on question 1.
            max = 10; progress = qi
        }
        area.addView(prog, lp(MATCH, dp(12)).apply { setMargins(dp(16), dp(4), dp(16), dp(4)) })

        area.addView(label(String.format(tr("Question %d of 10"), qi + 1) + "  •  " + tr(q.type), 16f, Palette.INK)
            .apply { gravity = Gravity.CENTER }, lp(MATCH, WRAP))

        // prompt card
        val card = label(q.prompt,
            if (q.prompt.length > 60) 28f else if (q.prompt.length > 30) 32f else 40f,
            Palette.INK, true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(24), dp(16), dp(24))
            setLineSpacing(dpF(8f), 1f)
            background = cardBg(28f)
        }
        // Height 0 with weight 1f makes the card fill the space left above the feedback and the
        // grid. The prompt font shrinks with length: over 60 chars uses 28f, 31–60 uses 32f, and
        // otherwise 40f.
        area.addView(card, lp(MATCH, 0, 1f).apply { setMargins(dp(4), dp(12), dp(4), dp(8)) })

        val feedback = label("", 20f, Palette.INK, true).apply { gravity = Gravity.CENTER }
        // The fixed height keeps the grid from moving when the feedback text is filled in.
        area.addView(feedback, lp(MATCH, dp(64)))

        speaker.say(q.say)
        // Replaces hearAgain with a lambda that speaks this question's say text again.
        hearAgain = { speaker.say(q.say, true) }

        // answer buttons — 2×2
        val grid = GridLayout(this).apply { columnCount = 2 }
        val palette = listOf(Palette.BLUE, Palette.ORANGE, Palette.GREEN, Palette.PURPLE)
        // Button colours cycle through the four colours by index. The label font is 20f above 12
        // chars, 24f for 7–12, and 40f otherwise.
        q.options.forEachIndexed { i, opt ->
            val b = kidButton(opt, palette[i % palette.size],
                if (opt.length > 12) 20f else if (opt.length > 6) 24f else 40f) { btn ->
                if (locked) return@kidButton
                // Locks before scoring so a quick second tap can't add a point or queue a second
                // advance.
                locked = true
                if (opt == q.answer) {
                    score++
                    feedback.setTextColor(Palette.GREEN)
                    feedback.text = tr("✅ Correct!") + " " + q.why
                    speaker.say(tr("Correct!") + " " + q.why)
                } else {
                    // Only the tapped wrong button is dimmed; the correct one is named in the
                    // feedback text.
                    btn.alpha = 0.4f
                    feedback.setTextColor(Palette.RED)
                    feedback.text = tr("❌ Answer:") + " " + q.answer + ". " + q.why
                    speaker.say(tr("The answer is") + " " + q.answer + ". " + q.why)
                }
                // locked stays true through this delay. The callback runs on the main looper and
                // is removed in onDestroy().
                handler.postDelayed({
                    qi++
                    if (qi < questions.size) show() else result()
                }, 2200)
            }
            grid.addView(b, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED),
                GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                // Height is 13% of screen height in dp, clamped to 90..150. For example, 800 dp
                // gives 104 and 600 dp gives 78, which is raised to 90. Width 0 with column weight
                // 1f splits the two columns equally.
                width = 0; height = dp((resources.configuration.screenHeightDp * 0.13).toInt().coerceIn(90, 150))
                setMargins(dp(8), dp(8), dp(8), dp(8))
            })
        }
        area.addView(grid, lp(MATCH, WRAP).apply { bottomMargin = dp(8) })
    }

    private fun result() {
        // The result rec picks the "new best" line in the pass message.
        val rec = Prefs.submitScore(this, "iq_$ageGroup", score)
        val scoreLine = String.format(tr("You scored %d out of 10."), score)
        speaker.say(scoreLine)
        // 9–10, 7–8 and 5–6 each get their own line; anything below gets encouragement.
        val msg = tr(when {
            score >= 9 -> "🧠 Genius brain!"
            score >= 7 -> "🌟 Super smart!"
            score >= 5 -> "👍 Good thinking!"
            else -> "💪 Keep practising — your brain grows every time!"
        })
        // Only a pass raises the level; lvl is read again afterwards. gameOver gets 3 for a score
        // of 9 or more, otherwise 2, and the fail path passes 1. Both paths return to showMenu().
        if (score >= passScore) {
            Levels.up(this, game)
            lvl = Levels.level(this, game)
            gameOver(this, game, tr("IQ Tests"), true,
                if (score >= 9) 3 else 2,
                scoreLine,
                listOf(GameStat(tr("SCORE"), "$score/10"),
                       GameStat(tr("NEED"), "$passScore/10"),
                       GameStat(tr("STARS"), "+1")),
                (if (rec) tr("A new best score! 🏆") + " " else "") + msg) { showMenu() }
        } else {
            gameOver(this, game, tr("IQ Tests"), false, 1,
                scoreLine,
                listOf(GameStat(tr("SCORE"), "$score/10"),
                       GameStat(tr("NEED"), "$passScore/10")),
                String.format(tr("Get %d right to pass. You can do it! 💪"), passScore)) { showMenu() }
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────
    /** Build the options: the answer plus up to 3 distinct wrong ones, shuffled. */
    private fun opts(answer: String, wrong: Collection<String>): List<String> =
        (wrong.distinct().filter { it != answer }.shuffled().take(3) + answer).shuffled()

    /**
     * Builds three distinct wrong numbers by adding random offsets to a, rejecting negatives and a
     * itself; the set drops repeats. The loop ends because the offsets 1, 2, 3, 5 and 10 always
     * give valid values. For example, with a = 1, the offset −1 gives 0, which is kept, and −3
     * gives −2, which is rejected.
     */
    private fun numOpts(a: Int): List<String> {
        val wrong = mutableSetOf<Int>()
        while (wrong.size < 3) { val cand = a + listOf(-3, -2, -1, 1, 2, 3, 5, -5, 10).random(); if (cand >= 0 && cand != a) wrong.add(cand) }
        return opts(a.toString(), wrong.map { it.toString() })
    }

    /**
     * For example, level 1 gives 5 and level 25 gives 7; only counting() uses it.
     */
    private val range get() = lvl / 10 + 5   // the further you get, the bigger the numbers

    // ── 1. NUMBER SERIES ───────────────────────────────────────────────────
    private fun series(): Q {
        // the lowest group only counts up; higher groups get harder kinds too
        val kind = if (ageGroup == 0) 0 else Random.nextInt(if (ageGroup == 1) 3 else 5)
        // Group 0 always gets kind 0, group 1 gets kinds 0–2, and group 2 gets kinds 0–4.
        return when (kind) {
            0 -> {   // counting up
                // start is 1..lvl+9. step is 1..2 for group 0, else 1..5+lvl/10; for example,
                // level 12 gives 1..6.
                val start = Random.nextInt(1, lvl + 10); val step = Random.nextInt(1, if (ageGroup == 0) 3 else 6 + lvl / 10)
                // Five terms: four are shown and the fifth is the answer. For example, start 3 and
                // step 2 give 3, 5, 7, 9, ? with answer 11.
                val s = (0..4).map { start + step * it }
                Q("Number series", s.take(4).joinToString(", ") + ", ?", numOpts(s[4]), "${s[4]}",
                    "Add $step each time.")
            }
            1 -> {   // counting back
                // start is 30..59 and step is 2..5, so the fifth term is at least 30 − 20 = 10.
                val start = Random.nextInt(30, 60); val step = Random.nextInt(2, 6)
                val s = (0..4).map { start - step * it }
                Q("Number series", s.take(4).joinToString(", ") + ", ?", numOpts(s[4]), "${s[4]}",
                    "Subtract $step each time.")
            }
            2 -> {   // doubling
                val start = Random.nextInt(1, 4)
                // 1 shl it is 2^it, so start 3 gives 3, 6, 12, 24, 48.
                val s = (0..4).map { start * (1 shl it) }
                Q("Number series", s.take(4).joinToString(", ") + ", ?", numOpts(s[4]), "${s[4]}",
                    "Double each time.")
            }
            3 -> {   // square numbers
                val start = Random.nextInt(1, 4)
                // For example, start 2 gives 4, 9, 16, 25, 36.
                val s = (0..4).map { (start + it) * (start + it) }
                Q("Number series", s.take(4).joinToString(", ") + ", ?", numOpts(s[4]), "${s[4]}",
                    "Square numbers: n × n.")
            }
            else -> { // add the previous two
                val a = Random.nextInt(1, 4); val b = Random.nextInt(2, 4)
                // For example, 1, 2 gives 1, 2, 3, 5, 8, 13; five terms are shown and s[5] = 13 is
                // the answer.
                val s = mutableListOf(a, b); repeat(4) { s.add(s[s.size - 1] + s[s.size - 2]) }
                Q("Number series", s.take(5).joinToString(", ") + ", ?", numOpts(s[5]), "${s[5]}",
                    "Add the two numbers before.")
            }
        }
    }

    // ── 2. PATTERNS (AB, AAB, ABC, AABB …) ─────────────────────────────────
    private fun pattern(): Q {
        val sets = listOf(
            listOf("🔴", "🔵", "🟢", "🟡"), listOf("🍎", "🍌", "🍇", "🍊"),
            listOf("⭐", "🌙", "☀️", "☁️"), listOf("🐶", "🐱", "🐭", "🐰"),
            listOf("▲", "■", "●", "◆"))
        // The shuffle maps letters A–D to the four symbols in a random order.
        val sym = sets.random().shuffled()
        val pat = when (ageGroup) {
            0 -> listOf("AB", "AAB").random()
            1 -> listOf("AB", "AAB", "ABC", "ABB").random()
            else -> listOf("ABC", "AABB", "ABCB", "ABBC").random()
        }
        // Two full repeats plus two. For example, "AAB" gives length 8 (A A B A A B A A), so seven
        // are shown and the hidden last one is A.
        val len = pat.length * 2 + 2
        // pattern letter minus 'A' gives an index 0..3 into sym.
        val seq = (0 until len).map { sym[pat[it % pat.length] - 'A'] }
        val ans = seq.last()
        // The wrong options come from the same four-symbol set, so there are always 4 options,
        // even if some symbols are not in the pattern.
        return Q("Pattern", seq.dropLast(1).joinToString(" ") + " ❓", opts(ans, sym), ans,
            "The pattern repeats: " + pat.map { sym[it - 'A'] }.joinToString(""),
            tr("Look at the pattern. What comes next?"))
    }

    // ── 3. ODD ONE OUT ─────────────────────────────────────────────────────
    private fun oddOneOut(): Q {
        val bank = listOf(
            listOf("🍎", "🍌", "🍇") to ("🚗" to "The car is not a fruit."),
            listOf("🐶", "🐱", "🐮") to ("🌳" to "A tree is not an animal."),
            listOf("🚗", "🚌", "🚲") to ("🍕" to "Pizza is not a vehicle."),
            listOf("⚽", "🏀", "🎾") to ("🍩" to "A doughnut is not a ball."),
            listOf("🐟", "🐬", "🐙") to ("🦁" to "A lion doesn't live in the sea."),
            listOf("✈️", "🚁", "🚀") to ("🚂" to "A train can't fly."),
            listOf("🥕", "🥦", "🌽") to ("🍰" to "Cake is not a vegetable."),
            listOf("2", "4", "8") to ("7" to "7 is odd; the others are even."),
            listOf("3", "6", "9") to ("10" to "10 is not in the 3 times table."),
            listOf("🔺", "🔻", "◀️") to ("🔵" to "The circle is not a triangle."),
            listOf("🍦", "🧊", "⛄") to ("🔥" to "Fire is hot; the others are cold."),
            listOf("A", "E", "I") to ("B" to "B is not a vowel."),
            listOf("🐦", "🦅", "🦆") to ("🐍" to "A snake is not a bird."),
            listOf("👕", "👖", "👗") to ("🍳" to "A frying pan is not clothing."))
        // Each entry pairs three items of one kind with the intruder and its explanation.
        val (group, intruder) = bank.random()
        val odd = intruder.first
        // The buttons are the same four items shown in the prompt.
        val all = (group + odd).shuffled()
        return Q("Odd one out", tr("Which one does NOT belong?") + "\n" + all.joinToString("  "),
            all, odd, intruder.second, tr("Which one does not belong?"))
    }

    // ── 4. ANALOGIES ───────────────────────────────────────────────────────
    private fun analogy(): Q {
        val bank = listOf(
            Triple("🐶 → 🦴\n🐰 → ?", "🥕", listOf("🍖", "🐟", "🍩")) to "Rabbits love carrots.",
            Triple("🐶 → woof\n🐱 → ?", "meow", listOf("moo", "quack", "roar")) to "Cats say meow.",
            Triple("☀️ → day\n🌙 → ?", "night", listOf("rain", "hot", "morning")) to "The moon comes out at night.",
            Triple("🐟 → water\n🐦 → ?", "sky", listOf("sand", "fire", "snow")) to "Birds fly in the sky.",
            Triple("👟 → foot\n🧤 → ?", "hand", listOf("head", "nose", "knee")) to "Gloves go on hands.",
            Triple("hot → cold\nbig → ?", "small", listOf("tall", "huge", "fast")) to "Opposites!",
            Triple("1 → 2\n5 → ?", "10", listOf("6", "7", "15")) to "Double the number.",
            Triple("🐄 → 🥛\n🐔 → ?", "🥚", listOf("🧀", "🍞", "🍎")) to "Hens lay eggs.",
            Triple("✏️ → write\n✂️ → ?", "cut", listOf("eat", "sing", "draw")) to "Scissors are for cutting.",
            Triple("puppy → dog\nkitten → ?", "cat", listOf("cow", "lion", "mouse")) to "A kitten grows into a cat.")
        // The Triple holds the prompt, the answer and three wrong options, so opts() yields 4
        // buttons.
        val (t, why) = bank.random()
        return Q("Analogy", t.first, opts(t.second, t.third), t.second, why,
            tr("Look at the first pair. Which one goes with the second?"))
    }

    // ── 5. COUNTING MASTERY ────────────────────────────────────────────────
    private fun counting(): Q {
        val item = listOf("🍎", "⭐", "🐟", "🔺", "🌸").random()
        // Group 0 counts 2..5. Otherwise the range runs from 2 to min(range+4, 15) − 1; for
        // example, level 12 gives range 6 and so 2..9.
        val target = Random.nextInt(2, when (ageGroup) { 0 -> 6; else -> (range + 4).coerceAtMost(15) })
        // 3–6 decoys are drawn from the other four items, and they may repeat.
        val decoys = List(Random.nextInt(3, 7)) { listOf("🍎", "⭐", "🐟", "🔺", "🌸").filter { it != item }.random() }
        val all = (List(target) { item } + decoys).shuffled()
        // Items are laid out five per row.
        val rows = all.chunked(5).joinToString("\n") { it.joinToString("  ") }
        return Q("Counting", String.format(tr("How many %s?"), item) + "\n" + rows,
            numOpts(target), "$target", "There are $target.", tr("Count carefully. How many are there?"))
    }

    // ── 6. COMPARE (bigger / smaller) ──────────────────────────────────────
    private fun compare(): Q {
        // For example, levels 26–39 give hi 2000 and level 40 gives 3000; values are 1..hi−1.
        val hi = when (ageGroup) { 0 -> 20; 1 -> 100; else -> 1000 * (lvl / 20 + 1) }
        // distinct() on the endless sequence gives four different numbers, so the max or min is
        // one unique button.
        val a = generateSequence { Random.nextInt(1, hi) }.distinct().take(4).toList()
        return if (Random.nextBoolean()) {
            Q("Compare", tr("Which number is the BIGGEST?"), a.map { it.toString() }, "${a.max()}",
                "${a.max()} is the largest.")
        } else {
            Q("Compare", tr("Which number is the SMALLEST?"), a.map { it.toString() }, "${a.min()}",
                "${a.min()} is the smallest.")
        }
    }

    // ── 7. LOGIC ───────────────────────────────────────────────────────────
    private fun logic(): Q {
        val names = listOf("Riya", "Aarav", "Meera", "Kabir", "Anya", "Vivaan").shuffled()
        val n1 = names[0]; val n2 = names[1]; val n3 = names[2]
        // Group 0 gets only the first two puzzle kinds.
        return when (Random.nextInt(if (ageGroup == 0) 2 else 4)) {
            0 -> Q("Logic", "$n1 is taller than $n2.\n$n2 is taller than $n3.\nWho is the tallest?",
                listOf(n1, n2, n3).shuffled(), n1, "$n1 > $n2 > $n3")
            1 -> {
                // g is 1..a−1, so the answer a−g is at least 1.
                val a = Random.nextInt(2, 6); val g = Random.nextInt(1, a)
                Q("Logic", "$n1 has $a 🍬. $n1 gives $g to $n2.\nHow many are left?",
                    numOpts(a - g), "${a - g}", "$a − $g = ${a - g}")
            }
            // This question is fixed, with the same text and answer every time.
            2 -> Q("Logic", "Today is Monday.\nWhat day is the day after tomorrow?",
                opts("Wednesday", listOf("Tuesday", "Thursday", "Sunday", "Friday")),
                "Wednesday", "Mon → Tue → Wed")
            else -> {
                val c = Random.nextInt(2, 5)
                // c is 2..4, so the answer is 8, 12 or 16.
                Q("Logic", "One 🐶 has 4 legs.\nHow many legs do $c dogs have?",
                    numOpts(c * 4), "${c * 4}", "$c × 4 = ${c * 4}")
            }
        }
    }

    /**
     * Dropping the pending callbacks stops show() or result() from running after destroy.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); speaker.shutdown(); super.onDestroy() }
}
