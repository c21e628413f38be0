/*
 * Checks each quiz game in two ways. play opens the game, finds its start level and first question
 * on screen, and checks that a right pick is praised. check then has the game make 60 items at
 * each listed level and checks every item: distinct options, the answer among them, and, where the
 * test's block returns a value, that value equal to the answer as text. Each block works the
 * answer out again from the prompt, and sometimes from the item's visual. A block returns null
 * where only the options are checked.
 */
package com.dranefen.launcher.games

import com.dranefen.launcher.Levels
import com.dranefen.launcher.games.GameText.ANIMALS
import com.dranefen.launcher.games.GameText.COUNTRIES
import com.dranefen.launcher.games.GameText.DAYS
import com.dranefen.launcher.games.GameText.INDIAN_STATES
import com.dranefen.launcher.games.GameText.MONTHS
import com.dranefen.launcher.games.GameText.OPPOSITES
import com.dranefen.launcher.games.GameText.PLANETS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

/** The quiz games: each opens at its start level, takes its right answer, and its questions are right. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class QuizGamesTest {
    /**
     * Every run of digits in order, with no signs; for example, "12 − 7" gives [12, 7].
     */
    private fun nums(s: String) = Regex("\\d+").findAll(s).map { it.value.toInt() }.toList()

    /** Opens the game, checks its first question is on screen and its right answer is taken; returns it. */
    private inline fun <reified T : QuizActivity> play(level: Int): T = open<T>().apply {
        // Formats the level with String.format to match how the screen shows it.
        assertTrue(shown().toString(), String.format("Level %d", level) in shown())
        assertTrue(item().prompt in shown())
        pick(true)
        assertTrue(shown().toString(), shown().any { it.startsWith("🎉 Correct!") })
    }

    /** Every item has distinct options, the answer once among them, and what [answer] works out. */
    private fun QuizActivity.check(vararg levels: Int, answer: QuizActivity.(QuizActivity.Item) -> Any?) = levels.forEach { l ->
        for (i in items(l)) {
            assertEquals(i.prompt, i.options.distinct(), i.options)
            assertTrue(i.prompt, i.answer in i.options)
            // A null from the block skips the value check; otherwise the two are compared as
            // strings.
            answer(i)?.let { assertEquals(i.prompt + " " + i.options, it.toString(), i.answer) }
        }
    }

    /**
     * Starts at level 11. The check covers counting, neighbours, gaps, place value, rounding,
     * fractions, percentages, primes and subtraction.
     */
    @Test fun numbers() = play<NumbersActivity>(11).check(1, 11, 21, 35, 45) { i ->
        val p = i.prompt; val n = nums(p)
        // Trial division; 0 and 1 are not prime.
        fun prime(x: Int) = x > 1 && (2 until x).none { x % it == 0 }
        when {
            // A gap sequence steps by one, so the missing value is the first known number minus
            // its index plus the index of "?"; "4, ?, 6" gives 5. A skip count adds the first step
            // to the fourth number: 2, 4, 6, 8 gives 10. Rounding to 100 adds 50 and cuts: 349
            // gives 300 and 350 gives 400.
            p.startsWith("How many") && i.objects != null -> i.objects!!.size
            "after" in p -> n[0] + 1
            "BEFORE" in p -> n[0] - 1
            "BIGGER" in p || "LARGEST" in p -> i.options.maxOf { it.toInt() }
            "gap" in p -> p.substringAfter("\n").split(", ").let { s -> val j = s.indexOfFirst { it != "?" }; s[j].toInt() - j + s.indexOf("?") }
            "odd or even" in p -> if (n[0] % 2 == 0) "Even" else "Odd"
            "TENS" in p -> n[0] / 10
            "Skip" in p -> n[3] + n[1] - n[0]
            "HUNDREDS" in p -> n[0] / 100
            "decimal" in p -> String.format(Locale.US, "%.2f", n[0] / 10.0 + n[2] / 100.0)
            "nearest 100" in p -> (n[0] + 50) / 100 * 100
            "nearest 10" in p -> (n[0] + 5) / 10 * 10
            "1/" in p -> n[2] / n[1]
            "squared" in p -> n[0] * n[0]
            "%" in p -> n[0] * n[1] / 100
            "prime" in p -> if (prime(n[0])) "Yes" else "No"
            "−" in p -> n[0] - n[1]
            else -> error(p)
        }
    }

    @Test fun time() = play<ClockActivity>(11).check(5, 11, 15, 25, 40, 50) { i ->
        val clock = i.visual?.invoke()
        // Items without a clock count as 0:00.
        val h = clock?.get<Int>("h") ?: 0; val m = clock?.get<Int>("m") ?: 0
        // Formats minutes into a 12-hour day, with hour 0 shown as 12; 45 gives "12:45" and 125
        // gives "2:05".
        fun hm(t: Int) = String.format("%d:%02d", (t / 60).let { if (it == 0) 12 else it }, t % 60)
        val p = i.prompt; val n = nums(p)
        // Adding works modulo 720: 11:50 plus 20 minutes is 730 % 720 = 10, shown as "12:10".
        // "Ago" adds 720 first so the total never goes negative. In 24-hour form, 3 pm gives 15
        // and 12 am gives 00.
        when {
            "will it be in" in p -> hm(((h % 12) * 60 + m + n[0]) % 720)
            "ago" in p -> hm(((h % 12) * 60 + m - n[0] + 720) % 720)
            "24-hour" in p -> String.format("%02d:%02d", n[1] % 12 + (if ("pm" in p) 12 else 0), n[2])
            else -> { // what the hands show; in words up to level 12
                // The hour after 12 is 1.
                val next = h % 12 + 1
                // For example, 3 and 40 minutes reads "20 to 4".
                val words = when (m) { 0 -> "$h o'clock"; 30 -> "half past $h"; 15 -> "quarter past $h"; 45 -> "quarter to $next"
                    else -> if (m < 30) "$m past $h" else "${60 - m} to $next" }
                assertEquals("It's $words.", i.why)
                // Answers containing ':' use the digital form; the others use the words.
                if (":" in i.answer) hm(h * 60 + m) else words
            }
        }
    }

    @Test fun gk() = play<GkQuizActivity>(11).check(1, 11, 21, 35) { i ->
        val p = i.prompt.substringBefore("  "); val w = p.substringAfterLast(" ").trimEnd('?')
        fun c(name: String) = COUNTRIES.first { it.name == name }
        // Steps through the list and wraps around, so the day before the first day is the last
        // day.
        fun step(l: List<String>, d: Int) = l[(l.indexOf(w) + d + l.size) % l.size]
        when {
            // The picked emoji's animal must make the sound named in the prompt; the block returns
            // null so no other value is compared.
            p.startsWith("Which animal says \"") -> { assertTrue(ANIMALS.first { it.emoji == i.answer }.sound in p); null }
            p.startsWith("A baby ") && "  " in i.prompt -> ANIMALS.first { "baby ${it.name} is" in p }.baby
            p.startsWith("Where does a ") && "  " in i.prompt -> ANIMALS.first { "a ${it.name} live" in p }.home
            p.startsWith("What is the opposite of ") -> OPPOSITES.first { it.first.uppercase() == w || it.second.uppercase() == w }.let { if (it.first.uppercase() == w) it.second else it.first }
            p.startsWith("Which day comes") -> step(DAYS, if ("after" in p) 1 else -1)
            p.startsWith("Which month comes") -> step(MONTHS, if ("after" in p) 1 else -1)
            // The day that comes n days after the given day, counted around the week.
            p.startsWith("Today is ") -> DAYS[(DAYS.indexOf(p.substringAfter("Today is ").substringBefore(".")) + nums(p)[0]) % 7]
            p.startsWith("What is the capital of the state ") -> INDIAN_STATES.first { it.first == p.substringAfter("state ").dropLast(1) }.second
            p.startsWith("What is the capital of ") && "India?" !in p -> c(p.substringAfter("of ").dropLast(1)).capital
            p.startsWith("Which country has this flag?") -> COUNTRIES.first { it.flag == i.prompt.substringAfter("\n") }.name
            p.startsWith("Which continent is ") -> c(p.substringAfter("is ").substringBeforeLast(" in?")).continent
            p.startsWith("Which planet comes after ") -> PLANETS[PLANETS.indexOf(p.substringAfter("after ").substringBefore(" from")) + 1]
            p.startsWith("Which planet is number ") -> PLANETS[nums(p)[0] - 1]
            // Multiplies n by the factor for the last word; "How many minutes in 3 hours?" gives 3
            // × 60 = 180.
            p.startsWith("How many ") && " in " in p && nums(p).isNotEmpty() -> nums(p)[0] * mapOf("hours" to 60, "weeks" to 7, "metres" to 100,
                "kilograms" to 1000, "minutes" to 60, "years" to 12).getValue(w)
            else -> null  // the fixed bank
        }
    }

    @Test fun shapes() = play<ShapesActivity>(11).check(1, 11, 21, 35, 45) { i ->
        val p = i.prompt; val drawn = i.visual?.invoke()?.get<String>("shape")
        val sides = mapOf("triangle" to 3, "square" to 4, "rectangle" to 4, "diamond" to 4, "pentagon" to 5, "hexagon" to 6, "octagon" to 8)
        // A drawn shape is answered with its number of sides. Options are written "shape|colour".
        // "MOST" picks the option with the most sides. "Tap the" picks the one option whose shape
        // or colour matches every word asked. Anything else is a colour sum.
        when {
            drawn != null -> sides.getValue(drawn)
            "MOST" in p -> i.options.maxBy { sides.getValue(it.substringBefore("|")) }
            p.startsWith("Tap the ") -> { // the one option whose shape and colour the prompt names
                val asked = p.removePrefix("Tap the ").removeSuffix(" one").lowercase().split(" ")
                i.options.single { o -> o.split("|").let { (s, c) -> asked.all { it == s || it == c } } }
            }
            else -> mapOf("RED + YELLOW" to "orange", "BLUE + YELLOW" to "green", "RED + BLUE" to "purple", "RED + WHITE" to "pink")
                .getValue(p.removeSuffix(" = ?"))
        }
    }

    /**
     * Starts at level 6.
     */
    @Test fun numbers100() = play<Numbers100Activity>(6).check(1, 6, 12, 16) { i ->
        val ones = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen".split(" ")
        val tens = "twenty thirty forty fifty sixty seventy eighty ninety".split(" ")
        // Turns words into numbers: "forty-two" gives (2 + 2) × 10 = 40 for "forty", plus 2 for
        // "two", making 42.
        fun value(w: String): Int = if (w == "one hundred") 100
            else w.split("-").sumOf { tens.indexOf(it).let { t -> if (t < 0) ones.indexOf(it) + 1 else (t + 2) * 10 } }
        // At level 6, number answers must lie in 1 to 60; the range never goes above 100.
        val p = i.prompt; val top = get<Int>("lvl", QuizActivity::class.java) * 10
        if (i.answer[0].isDigit()) assertTrue(i.options.all { it.toInt() in 1..top.coerceAtMost(100) })
        // "between" prompts give two numbers 2 apart, with the answer in the middle. "in words"
        // only checks that the answer's words give the number shown. Anything else is answered by
        // the picture's hidden number.
        when {
            "hear" in p -> i.say!!.substringAfter("\n")
            "between" in p -> nums(p).let { (a, b) -> assertEquals(2, b - a); a + 1 }
            "Which number is " in p -> value(p.removePrefix("Which number is ").dropLast(1))
            "in words" in p -> { assertEquals(nums(p)[0], value(i.answer)); null }
            else -> i.visual!!.invoke().get<Int>("hidden")
        }
    }

    /**
     * Starts at level 1.
     */
    @Test fun tables() = play<TablesActivity>(1).check(1, 5, 100) { i ->
        val (t, k) = nums(i.prompt)
        val lvl = get<Int>("lvl", QuizActivity::class.java)
        // Below level 100, a level asks the table one above itself; level 100 may ask any table
        // from 2 to 100.
        if (lvl < 100) assertEquals(lvl + 1, t) else assertTrue(t in 2..100)
        // The table card appears only below level 100 and while fewer than 2 answers are counted.
        assertEquals(lvl < 100 && Levels.progress(app, "tables") < 2, i.visual != null)   // the table card while learning
        t * k
    }

    @Test fun symbols() = play<NationalSymbolsActivity>(11).check(1, 11, 40) { i ->
        val p = i.prompt; val lvl = get<Int>("lvl", QuizActivity::class.java)
        // Level 1 asks only about national symbols or the flag of India.
        if (lvl == 1) assertTrue(p, "national" in p || "flag of India" in p)
        when {
            "is India's national" in p -> { assertTrue(lvl >= 3); null }
            p.startsWith("Which country has this flag?") -> COUNTRIES.first { it.flag == p.substringAfter("\n") }.name
            // The text after the double space is a flag, which identifies the country whose
            // capital is asked.
            p.startsWith("What is the capital of ") -> COUNTRIES.first { it.flag == p.substringAfter("  ") }.capital
            else -> null
        }
    }
}
