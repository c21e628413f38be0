/*
 * Plays the games that are not plain quizzes through their screens to a win or a loss, checking
 * levels and stars along the way. Several tests also check the game's own question or puzzle
 * makers by working each answer out again from the prompt. Private fields are read and set with
 * GameKit's reflection helpers, and private no-argument methods are run with call. Taps go through
 * press or performClick, and pass moves the paused clock forward so feedback delays and round
 * timers run out in order.
 */
package com.dranefen.launcher.games

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dranefen.launcher.Acts
import com.dranefen.launcher.Levels
import com.dranefen.launcher.MainActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.Prefs
import com.dranefen.launcher.all
import com.dranefen.launcher.dialog
import com.dranefen.launcher.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The games that are not plain quizzes, each played from its screen to its result. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class GamesTest {
    private val stars get() = Prefs.stars(app)
    /**
     * getDeclaredMethod only searches the object's own class, so the method must be declared there
     * and take no arguments; the call returns its result.
     */
    private fun Any.call(name: String): Any? = javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(this)

    @Test fun everyGameOpensFromItsHomeIcon() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dialog()!!.tap("My child")
        home.window.decorView.tap("Swipe for all activities")
        // Taps each of the first 15 activities by name on the home screen and checks that the
        // activity started is that entry's class.
        for (g in Acts.all.take(15)) {
            home.window.decorView.tap(g.name)
            assertEquals(g.name, g.cls.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    /**
     * Uses native graphics mode because the letter's outline is found by drawing it.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the letter's outline is found by drawing it
    fun cursiveTracePassesAndAScribbleDoesNot() {
        // With four answers already counted, one good trace is enough to level up.
        progress("cursive", 4)
        val a = open<CursiveActivity>()
        val t = a.get<TracingView>("tracer"); val prompt = a.get<TextView>("prompt")
        fun stroke(pts: List<Pair<Float, Float>>) {
            // Each stroke is ACTION_DOWN at its first point, ACTION_MOVE at every point, then
            // ACTION_UP at the last point.
            fun ev(act: Int, p: Pair<Float, Float>) = t.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, p.first, p.second, 0))
            ev(MotionEvent.ACTION_DOWN, pts[0]); pts.forEach { ev(MotionEvent.ACTION_MOVE, it) }; ev(MotionEvent.ACTION_UP, pts.last())
        }
        // The 41 points run from x 0 to 160 at y 2, a straight line along the top edge.
        stroke((0..40).map { it * 4f to 2f })                        // along the top edge, off the letter
        assertEquals("Oops! Stay on the dotted letter 🙂", prompt.text)
        // A missed trace leaves progress at 4.
        assertEquals(4, Levels.progress(app, "cursive"))
        pass(1300)
        // cellTarget holds one entry per grid cell, and an entry is 0 or more where the letter
        // lies. gridW is the number of columns, and gs is an 8dp cell in pixels: 16 at the xhdpi
        // density of 2.
        val cells = t.get<IntArray>("cellTarget"); val w = t.get<Int>("gridW"); val gs = (8 * a.resources.displayMetrics.density).toInt()
        assertTrue(cells.count { it >= 0 } > 20)
        // Cell index i becomes the point ((i % w) × gs, (i / w) × gs); with w 20 and gs 16, cell
        // 45 lands at (80, 32).
        stroke(cells.indices.filter { cells[it] >= 0 }.map { (it % w * gs).toFloat() to (it / w * gs).toFloat() })
        assertEquals("🌟 Beautiful writing!", prompt.text)
        // The letter started at level 11 (shown by the level-12 check), so the good trace raises
        // it to 12 with the first star.
        assertTrue(a.levelledUpTo(12)); assertEquals(1, stars)
    }

    @Test fun abcdLearnAndQuiz() {
        val a = open<AbcdActivity>()
        assertTrue("A for Apple" in a.shown())
        a.press("Next ▶"); assertTrue("B for Ball" in a.shown())
        // the questions of every level, answered from what they show
        val words = GameText.PICTURE_WORDS.map { it.first }
        // For each of seven levels, builds 40 questions with the private makeQ and works out each
        // answer from its prompt.
        for (l in listOf(1, 5, 9, 13, 19, 26, 35)) repeat(40) {
            Levels.set(app, "abcd", l)
            val q = a.call("makeQ")!!; val p = q.get<String>("prompt"); val o = q.get<List<String>>("options"); val ans = q.get<String>("answer")
            assertTrue(p, ans in o && o.distinct() == o)
            // The letter a question asks about is the prompt's last character after any trailing
            // '?'.
            val c = p.trimEnd('?').last()
            // For a missing-letter question, the tokens after the newline are joined with "_"
            // replaced by the answer. The result must be a picture word or a run of the alphabet;
            // for example, "A B _ D" with answer C gives "ABCD".
            when {
                "missing" in p -> p.substringAfter("\n").split(" ").filter { it.isNotEmpty() }.joinToString("") { if (it == "_") ans else it }
                    .let { assertTrue(p, it in words || it in ('A'..'Z').joinToString("")) }
                else -> assertEquals(p, when {
                    // "after M" expects N and "before M" expects L. "Which word" expects the one
                    // option whose word, after its space, starts with the letter. Any other prompt
                    // expects the alphabetically smallest option.
                    p.startsWith("Find the letter") -> "$c"
                    "which letter" in p -> p.take(1)
                    "small letter" in p -> "${c.lowercaseChar()}"
                    "after" in p -> "${c + 1}"
                    "before" in p -> "${c - 1}"
                    "Which word" in p -> o.single { it.substringAfter(" ").first() == c.lowercaseChar() }
                    else -> o.min()
                }, ans)
            }
        }
        // Level 1 asks only "Find the letter", and four answers already counted mean one more
        // levels up.
        Levels.set(app, "abcd", 1); progress("abcd", 4)              // level 1 only asks "Find the letter"
        a.press("❓ Quiz")
        // The asked letter is the last character of the "Find the letter" text.
        fun letter() = a.shown().first { it.startsWith("Find the letter") }.last().toString()
        // Taps a one-letter button that is not the asked letter, making a miss.
        a.press(a.window.decorView.all().filterIsInstance<Button>().first { it.text.length == 1 && it.text != letter() }.text.toString())
        assertTrue("Try again 🙂" in a.shown())
        a.press(letter()); assertTrue(a.shown().any { it.startsWith("🎉 Yes!") })
        assertEquals(4, Levels.progress(app, "abcd"))                 // missed first: doesn't count
        // Setting the level clears progress, as GameRulesTest shows, so three answers are added
        // back.
        pass(1700); Levels.set(app, "abcd", 1); progress("abcd", 3)
        // The double tap takes progress from 3 to 4, not to 5.
        a.press(letter()); a.press(letter())                           // a double tap counts once
        assertEquals(4, Levels.progress(app, "abcd"))
        pass(1700); a.press(letter())
        assertTrue(a.levelledUpTo(2)); assertEquals(1, stars)
        // Opens Learn right after the level-up; after 2500 ms, no quiz question has come back over
        // the cards.
        a.press("📖 Learn"); pass(2500)                                // the pending question stays away
        assertTrue("B for Ball" in a.shown()); assertFalse(a.shown().any { it.startsWith("Find the letter") })
    }

    @Test fun mathsTimedRoundToItsEnd() {
        val a = open<MentalMathsActivity>()
        // Level 11 asks for 9 right answers in 90 seconds; level 12 asks for 10.
        assertTrue(a.shown().toString(), "Get 9 right in 90 seconds!" in a.shown())
        a.press(a.shown().first { it.startsWith("▶ Start") })
        // Splits the question into its tokens; for example, "7 × 8 = ?" becomes ["7", "×", "8"].
        fun q() = a.get<TextView>("qView").text.removeSuffix(" = ?").split(" ")
        fun worked() = q().let { t -> val (x, y) = t[0].toInt() to t[2].toInt()
            // A five-token sum reads as x + y × z, so "3 + 4 × 5" gives 23. A division must be
            // exact.
            when (t[1]) { "+" -> if (t.size > 3) x + y * t[4].toInt() else x + y; "−" -> x - y; "×" -> x * y; else -> x / y.also { assertEquals(0, x % y) } } }
        fun type(v: Int) = v.toString().forEach { a.press("$it") }
        // For each of five levels, 40 questions from the private next must store the same answer
        // that worked() computes from the text.
        for (l in listOf(1, 12, 25, 40, 45)) { a.set("lvl", l); repeat(40) { a.call("next"); assertEquals(q().toString(), worked(), a.get<Int>("answer")) } }
        a.set("lvl", 11); a.call("next")
        // A wrong answer is shown in red and counted in wrong, not in score.
        type(worked() + 1)                                             // wrong: not counted
        assertEquals(Palette.RED, a.get<TextView>("ansView").currentTextColor)
        pass(1100)
        // Nine right answers, each shown with " ✓" and followed by an 800 ms pause, meet level
        // 11's target.
        repeat(9) { type(worked()); assertTrue(a.shown().any { it.endsWith(" ✓") }); pass(800) }
        assertEquals(9, a.get<Int>("score")); assertEquals(1, a.get<Int>("wrong"))
        // The 90 s timer ends the round; 9 right is a win, giving level 12 and one star.
        pass(90_000)
        assertTrue(a.shown().toString(), "LEVEL 11 CLEAR!" in a.shown())
        assertEquals(1, stars); assertEquals(12, Levels.level(app, "maths"))
        a.press("Next level")
        assertTrue("Get 10 right in 90 seconds!" in a.shown())
    }

    @Test fun iqTenPuzzlesToTheResult() {
        val a = open<IqTestActivity>()
        // Starts a test and answers its 10 questions: the first right ones correctly, the rest
        // with any wrong option.
        fun round(right: Int) {
            a.press(a.shown().first { it.startsWith("▶ Start test") })
            repeat(10) { i ->
                val q = a.get<List<IqTestActivity.Q>>("questions")[a.get<Int>("qi")]
                assertTrue(q.prompt in a.shown())
                a.press(if (i < right) q.answer else q.options.first { it != q.answer })
                assertTrue(a.shown().any { it.startsWith(if (i < right) "✅ Correct!" else "❌ Answer: ${q.answer}") })
                // The 2300 ms pause lets the feedback give way to the next question.
                pass(2300)
            }
        }
        // At level 11, 6 of 10 is a loss with no star, while 7 of 10 below is a win.
        round(6)
        assertTrue("SO CLOSE!" in a.shown()); assertTrue("6/10" in a.shown()); assertEquals(0, stars)
        a.press("Try again")
        // The start button shows the best score so far.
        assertTrue("▶ Start test\nbest 6/10" in a.shown())
        round(7)
        assertTrue("LEVEL 11 CLEAR!" in a.shown()); assertEquals(1, stars); assertEquals(12, Levels.level(app, "iq"))
        a.press("Next level"); assertTrue("Level 12" in a.shown())
        // every puzzle kind, for each age group: the answer is among the options and is right
        for ((lvl, group) in listOf(5 to 0, 20 to 1, 40 to 2)) {
            // Three levels, each with its age group; each puzzle maker below runs 30 times per
            // pair.
            a.set("lvl", lvl); a.set("ageGroup", group)
            for (g in listOf("series", "pattern", "oddOneOut", "analogy", "counting", "compare", "logic")) repeat(30) {
                // n holds every number in the prompt, in order.
                val q = a.call(g) as IqTestActivity.Q; val p = q.prompt; val n = Regex("\\d+").findAll(p).map { it.value.toInt() }.toList()
                // Every puzzle has 3 or 4 distinct options, with the answer among them.
                assertTrue(p, q.answer in q.options && q.options.distinct() == q.options && q.options.size in 3..4)
                val s = p.removeSuffix("❓").trim().split(" ")
                // Series: the shown numbers plus the answer must step evenly, double, all be
                // squares, or each be the sum of the two before it; for example, 2 4 8 16 then 32.
                // Pattern: tokens plus answer repeat with period (size − 2) / 2, so A B A B A plus
                // B repeats every 2. Counting, compare and logic answers are worked out the same
                // way. Odd-one-out and analogy get only the options check.
                when (g) {
                    "series" -> (n + q.answer.toInt()).let { x -> assertTrue(p, x.zipWithNext { u, v -> v - u }.distinct().size == 1 ||
                        x.zipWithNext().all { (u, v) -> v == 2 * u } || x.all { Math.sqrt(it.toDouble()) % 1 == 0.0 } ||
                        (2 until x.size).all { x[it] == x[it - 1] + x[it - 2] }) }
                    "pattern" -> (s + q.answer).let { x -> val per = (x.size - 2) / 2; assertTrue(p, x.indices.drop(per).all { x[it] == x[it - per] }) }
                    "counting" -> assertEquals(p, p.substringAfter("\n").split(Regex("\\s+")).count { it == p.substringAfter("How many ").substringBefore("?") }.toString(), q.answer)
                    "compare" -> assertEquals(p, q.options.map { it.toInt() }.let { if ("BIGGEST" in p) it.max() else it.min() }.toString(), q.answer)
                    "logic" -> assertEquals(p, when { "tallest" in p -> p.substringBefore(" "); "left" in p -> "${n[0] - n[1]}"; "legs" in p -> "${n[1] * 4}"; else -> "Wednesday" }, q.answer)
                }
            }
        }
    }

    @Test fun memoryAllPairsToTheResult() {
        val a = open<MemoryMatchActivity>()
        fun play(misses: Int) {
            val cards = a.get<List<String>>("cards"); val b = a.get<List<Button>>("buttons")
            // Every face appears on exactly two cards.
            assertTrue(cards.groupBy { it }.values.all { it.size == 2 })
            // The first card with a different face from card 0, so tapping both is a miss.
            val other = cards.indexOfFirst { it != cards[0] }
            // A missed pair shows the second face; the 900 ms pause lets both turn back.
            repeat(misses) { b[0].performClick(); b[other].performClick(); assertEquals(cards[other], b[other].text); pass(900) }
            assertEquals("❔", b[0].text)                                // a miss turns back
            // Then each face's two cards are tapped one after the other, matching every pair.
            cards.distinct().forEach { e -> cards.indices.filter { cards[it] == e }.forEach { b[it].performClick() } }
        }
        assertEquals(14, a.get<List<String>>("cards").size)              // level 11: 7 pairs, at most 17 moves
        play(1)
        // One miss plus 7 pairs makes 8 moves, within level 11's limit of 17.
        assertTrue("LEVEL 11 CLEAR!" in a.shown()); assertTrue("8" in a.shown()); assertEquals(1, stars)
        a.press("Next level")
        assertEquals(16, a.get<List<String>>("cards").size)              // level 12: 8 pairs, at most 20 moves
        // 13 misses plus 8 pairs makes 21 moves, over the limit of 20, so the round is lost.
        play(13)
        assertTrue("SO CLOSE!" in a.shown()); assertTrue("≤ 20" in a.shown()); assertEquals(1, stars)
        // "Easier" goes back to level 11 and deals 14 cards again.
        a.press("Easier"); assertEquals(11, Levels.level(app, "memory")); assertEquals(14, a.get<List<String>>("cards").size)
    }

    @Test fun simonRepeatsTheSequenceUntilAMistake() {
        val a = open<SequenceActivity>()
        val pads = a.get<List<View>>("pads")
        // Each round waits 9000 ms for the sequence to play, then taps the pads in order from a
        // snapshot of seq.
        fun rounds(n: Int) = repeat(n) { pass(9000); a.get<List<Int>>("seq").toList().forEach { pads[it].performClick() } }
        assertTrue("Reach 6 steps to pass this level" in a.shown())
        a.press("▶ Start"); rounds(6)
        assertTrue(a.levelledUpTo(12)); assertEquals(1, stars)
        // Three more rounds, then a wrong pad: (first + 1) % 4 never equals the first pad; for
        // example, pad 3 gives pad 0.
        rounds(3); pass(9000)
        pads[(a.get<List<Int>>("seq")[0] + 1) % 4].performClick()
        assertTrue("SO CLOSE!" in a.shown()); assertTrue("You remembered 3 steps." in a.shown()); assertEquals(2, stars)
        a.press("Try again")
        assertTrue("Reach 7 steps to pass this level" in a.shown()); assertTrue("▶ Start" in a.shown())
    }

    @Test fun spellingWordsLevelUp() {
        // Spelling needs 4 words per level, so two more counted words follow the start.
        progress("spelling", 2)                                         // spelling needs 4 words
        val a = open<SpellingActivity>()
        fun word() = a.get<String>("word")
        fun tray() = a.window.decorView.all().filterIsInstance<Button>().filter { it.text.length == 1 }.map { it.text[0] }
        assertTrue(GameText.emojiFor(word()) in a.shown())
        // The decoys are the tray letters that are not in the word; level 11 has one.
        val decoys = tray() - word().toSet()
        assertEquals(1, decoys.size)                                    // level 11: one letter not in the word
        // A wrong letter leaves the typing position at 0.
        a.press("${decoys[0]}"); assertEquals(0, a.get<Int>("pos"))
        word().forEach { a.press("$it") }
        // A word typed after a mistake does not count.
        assertEquals(2, Levels.progress(app, "spelling"))               // a mistake: the word doesn't count
        // The 2700 ms pause lets the next word appear.
        pass(2700); word().forEach { a.press("$it") }
        assertEquals(3, Levels.progress(app, "spelling"))
        pass(2700); word().forEach { a.press("$it") }
        assertTrue(a.levelledUpTo(12)); assertEquals(1, stars)
    }

    @Test fun sudokuSolvedToItsResult() {
        val a = open<SudokuActivity>()
        // every size's solution is a true sudoku
        for (l in listOf(1, 5, 11, 25)) {
            // For each level, puts the spec from the private specFor in place so generate builds a
            // grid of that size.
            a.set("lvl", l); a.set("spec", a.javaClass.getDeclaredMethod("specFor", Int::class.java).apply { isAccessible = true }.invoke(a, l))
            val g = a.call("generate") as Array<IntArray>; val s = a.get<Any>("spec"); val n = g.size
            val br = s.get<Int>("boxR"); val bc = s.get<Int>("boxC")
            // Collects row i, column i and box i. With c boxes per row (n / bc), box i's top-left
            // cell is at row (i / c) × br and column (i % c) × bc. For a 6-grid with 2×3 boxes,
            // box 3 starts at row 2, column 3.
            val groups = (0 until n).flatMap { i -> listOf(g[i].toList(), g.map { it[i] },
                (0 until n).map { j -> g[i / (n / bc) * br + j / bc][i % (n / bc) * bc + j % bc] }) }
            // Every row, column and box must hold exactly the numbers 1 to n.
            assertTrue(groups.all { it.sorted() == (1..n).toList() })
        }
        a.set("lvl", 11); a.call("newGame")
        val b = a.get<Array<IntArray>>("board"); val cells = a.get<List<TextView>>("cells"); val n = b.size
        // Level 11 is a 6×6 grid with 12 blanks.
        assertEquals(6, n); assertEquals(12, b.sumOf { r -> r.count { it == 0 } })
        // Checks v against the row, the column, and the 2×3 box that starts at row r / 2 × 2 and
        // column c / 3 × 3.
        fun ok(r: Int, c: Int, v: Int) = (0 until n).none { b[r][it] == v || b[it][c] == v } &&
            (0 until 6).none { b[r / 2 * 2 + it / 3][c / 3 * 3 + it % 3] == v }
        val blanks = (0 until n * n).filter { b[it / n][it % n] == 0 }
        val sol = b.map { it.clone() }.toTypedArray()
        // Backtracking solve: tries 1 to n in each blank, writing into b and clearing the cell
        // when the rest cannot be completed.
        fun solve(i: Int): Boolean = i == blanks.size || (1..n).any { v -> val (r, c) = blanks[i] / n to blanks[i] % n
            ok(r, c, v).also { if (it) b[r][c] = v } && solve(i + 1).also { if (!it) b[r][c] = 0 } }
        assertTrue(solve(0))
        // b is the game's own board array, so the solved values go into sol and the blanks are
        // cleared again before play.
        blanks.forEach { sol[it / n][it % n] = b[it / n][it % n]; b[it / n][it % n] = 0 }
        // A number already in that row breaks the rule and must be shown in red.
        val first = blanks[0]; val clash = b[first / n].first { it != 0 }   // a number already in the row
        cells[first].performClick(); a.press("$clash")
        assertEquals(Palette.RED, cells[first].currentTextColor)
        for (p in blanks) { cells[p].performClick(); a.press("${sol[p / n][p % n]}") }
        assertTrue("Puzzle solved! 🧩" in a.shown()); assertTrue("LEVEL 11 CLEAR!" in a.shown())
        assertEquals(1, stars); assertEquals(12, Levels.level(app, "sudoku"))
        a.press("Next level"); assertFalse("Puzzle solved! 🧩" in a.shown())
        // Level 12 leaves 13 blanks.
        assertEquals(13, a.get<Array<IntArray>>("board").sumOf { r -> r.count { it == 0 } })
    }
}
