/*
 * Builds the questions for a numbers quiz: makeItem picks a branch by level, then a random
 * question type within it, and returns an Item holding the prompt, the answer choices and the
 * correct answer as text. Some Items also carry an explanation, a spoken prompt, a list of emoji
 * to show or a custom view. The correct answer string comes from the same value that is passed as
 * the first argument to numberOptions or options, so the two stay in step. Number ranges and, from
 * level 3, the mix of question types also grow with lvl. The "which is bigger" question draws its
 * picture through bigger.
 */
package com.dranefen.launcher.games

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.Palette
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.tr
import java.util.Locale
import kotlin.random.Random

/**
 * Numbers — levels with an increasing difficulty ramp.
 *
 *  0. Numbers up to 10   how many things, what comes next, which is bigger
 *  1. Numbers up to 50   counting on, filling gaps, odd/even
 *  2. Numbers up to 999  place value, skip counting, largest number
 *  3+. Rounding, fractions, squares; percentages, primes and minus numbers at deeper levels
 */
class NumbersActivity : QuizActivity() {

    override val quizColor = Palette.BLUE
    override val quizTitle = "🔢 Numbers"

    /**
     * Emoji picked at random for counting questions; each question repeats one of them n times in
     * its objects list.
     */
    private val things = listOf("🍎", "⭐", "🐟", "🎈", "🌸", "🐥", "🚗", "🍪")

    /**
     * The level argument chooses the branch (0, 1, 2 or anything higher), while lvl widens ranges
     * inside a branch. A negative level also falls into the last branch.
     */
    override fun makeItem(level: Int): Item {
        // Uses the shared default Random, so every call gives a fresh, unseeded choice.
        val r = Random
        return when (level) {

            // ── Level 0: numbers up to 10 ──
            0 -> when (r.nextInt(3)) {
                0 -> { // how many of this?
                    // nextInt's upper bound is exclusive, so n runs from 1 to min(3 + lvl, 10);
                    // with lvl 2, n is 1 to 5.
                    val n = r.nextInt(1, (4 + lvl).coerceAtMost(11))
                    val t = things.random()
                    Item(
                        String.format(tr("How many %s?"), t),
                        numberOptions(n, 3, 2),
                        n.toString(),
                        String.format(tr("There are %d."), n),
                        tr("How many can you count?"),
                        objects = List(n) { t }
                    )
                }
                1 -> { // what comes next?
                    // n is 1 to 8, so the answer n + 1 stays within 2 to 9.
                    val n = r.nextInt(1, 9)
                    Item(
                        String.format(tr("What comes after %d?"), n),
                        numberOptions(n + 1, 3, 2),
                        (n + 1).toString(),
                        "$n, ${n + 1}"
                    )
                }
                else -> { // which is bigger
                    val a = r.nextInt(1, 10)
                    var b = r.nextInt(1, 10)
                    // Forces two different numbers and keeps b within 1 to 9: a = 9 gives b = 1, a
                    // = 3 gives b = 4.
                    if (b == a) b = a % 9 + 1
                    Item(
                        tr("Which number is BIGGER?"),
                        listOf(a.toString(), b.toString()),
                        maxOf(a, b).toString(),
                        say = tr("Which number is BIGGER?"),
                        visual = { bigger(a, b) }
                    )
                }
            }

            // ── Level 1: numbers up to 50 ──
            1 -> when (r.nextInt(4)) {
                0 -> { // how many (bigger numbers)
                    // Counts from 5 to 20, so at least five emoji are shown.
                    val n = r.nextInt(5, 21)
                    val t = things.random()
                    Item(
                        String.format(tr("How many %s?"), t),
                        numberOptions(n, 4, 3),
                        n.toString(),
                        String.format(tr("There are %d."), n),
                        tr("How many can you count?"),
                        objects = List(n) { t }
                    )
                }
                1 -> { // before
                    // n starts at 2 so the number before it is never 0 or negative.
                    val n = r.nextInt(2, 50)
                    Item(
                        String.format(tr("What comes BEFORE %d?"), n),
                        numberOptions(n - 1, 4, 2),
                        (n - 1).toString(),
                        "${n - 1}, $n"
                    )
                }
                2 -> { // missing number in a row
                    // Four consecutive numbers from start (1 to 29); gap picks index 0 to 3, so
                    // the hidden number can be at either end.
                    val start = r.nextInt(1, 30)
                    val seq = List(4) { start + it }
                    val gap = r.nextInt(4)
                    val shown = tr("Fill the gap:") + "\n" +
                        seq.mapIndexed { i, v -> if (i == gap) "?" else v.toString() }.joinToString(", ")
                    Item(
                        shown,
                        numberOptions(seq[gap], 4, 2),
                        seq[gap].toString()
                    )
                }
                else -> { // odd or even
                    // n is 1 to 29; the answer string is built with the same tr calls as the
                    // choices so the two texts match.
                    val n = r.nextInt(1, 30)
                    Item(
                        String.format(tr("Is %d odd or even?"), n),
                        listOf(tr("Odd"), tr("Even")),
                        if (n % 2 == 0) tr("Even") else tr("Odd"),
                        tr("Even numbers end in 0, 2, 4, 6 or 8.")
                    )
                }
            }

            // ── Level 2: numbers up to 999 ──
            2 -> when (r.nextInt(4)) {
                0 -> { // tens and ones
                    // Two-digit numbers 11 to 99, so the tens answer is 1 to 9; for 47 it shows
                    // "47 = 4 tens and 7 ones".
                    val n = r.nextInt(11, 100)
                    Item(
                        String.format(tr("How many TENS are in %d?"), n),
                        numberOptions(n / 10, 4, 3),
                        (n / 10).toString(),
                        "$n = ${n / 10} tens and ${n % 10} ones"
                    )
                }
                1 -> { // skip counting
                    val step = listOf(2, 5, 10).random()
                    // start is a multiple of step from 1× to 5×; with step 5 and start 15 the row
                    // is 15, 20, 25, 30, ? and the answer is 35.
                    val start = r.nextInt(1, 6) * step
                    val seq = List(5) { start + it * step }
                    Item(
                        tr("Skip count:") + "\n" +
                            seq.take(4).joinToString(", ") + ", ?",
                        numberOptions(seq[4], 4, step),
                        seq[4].toString(),
                        String.format(tr("Counting in %ds"), step, step)
                    )
                }
                2 -> { // which is larger
                    // distinct on an endless random sequence keeps drawing until four different
                    // numbers from 10 to 998 exist, so there is a single largest one.
                    val nums = generateSequence { r.nextInt(10, 999) }.distinct().take(4).toList()
                    Item(tr("Which is the LARGEST number?"), nums.map { it.toString() }, nums.max().toString())
                }
                else -> { // hundreds
                    val n = r.nextInt(100, 1000)
                    Item(
                        String.format(tr("What is the HUNDREDS digit in %d?"), n),
                        numberOptions(n / 100, 4, 3),
                        (n / 100).toString(),
                        "$n = ${n / 100} hundreds"
                    )
                }
            }

            // ── Level 3 and up: rounding, fractions, squares, decimals ──
            else -> when (r.nextInt(if (lvl > 40) 8 else 4)) {
                0 -> { // round to nearest 10
                    val n = r.nextInt(11, 999)
                    // Integer division rounds halves up: 45 becomes 50/10*10 = 50, 44 becomes
                    // 49/10*10 = 40.
                    val ans = ((n + 5) / 10) * 10
                    Item(
                        String.format(tr("Round %d to the nearest 10"), n),
                        options(ans.toString(), listOf((ans - 10).toString(), (ans + 10).toString(), n.toString()), 4),
                        ans.toString()
                    )
                }
                1 -> { // a fraction of a number
                    val d = listOf(2, 3, 4, 5).random()
                    // whole is a multiple of d, so whole / d is exact; d = 3 and whole = 21 gives
                    // 7.
                    val whole = r.nextInt(2, 11) * d
                    Item(
                        String.format(tr("What is 1/%d of %d?"), d, whole),
                        numberOptions(whole / d, 4, 3),
                        (whole / d).toString(),
                        "$whole ÷ $d = ${whole / d}"
                    )
                }
                2 -> { // squared
                    // The upper bound grows by one for every five levels above 31; with lvl 41 it
                    // is 15, so n is 2 to 14.
                    val n = r.nextInt(2, 13 + (lvl - 31).coerceAtLeast(0) / 5)
                    Item(
                        String.format(tr("What is %d squared (%d × %d)?"), n, n, n),
                        numberOptions(n * n, 4, 6),
                        (n * n).toString()
                    )
                }
                4 -> { // round to the nearest 100 (deeper levels; bigger numbers later)
                    val big = if (lvl > 60) 100000 else 10000
                    val n = r.nextInt(150, big)
                    // Same half-up rounding at hundreds: 150 gives 200 and 249 gives 200. The
                    // third wrong choice is n rounded down to tens.
                    val ans = ((n + 50) / 100) * 100
                    Item(
                        String.format(tr("Round %d to the nearest 100"), n),
                        options(ans.toString(), listOf((ans - 100).toString(), (ans + 100).toString(), (n / 10 * 10).toString()), 4),
                        ans.toString()
                    )
                }
                5 -> { // percentage of a number (deeper levels)
                    val p = listOf(10, 20, 25, 50).random()
                    // whole is a multiple of 20, so 10, 20, 25 or 50 percent of it is always a
                    // whole number; 25% of 60 is 15.
                    val whole = r.nextInt(1, (lvl / 10) + 6) * 20
                    val ans = whole * p / 100
                    Item(
                        String.format(tr("What is %d%% of %d?"), p, whole),
                        numberOptions(ans, 4, maxOf(3, ans / 4)),
                        ans.toString(),
                        "$p% × $whole = $ans"
                    )
                }
                6 -> { // prime number check (deeper levels)
                    val n = r.nextInt(2, lvl + 50)
                    // Trial division up to the square root; for 2 and 3 the range is empty, so
                    // they count as prime, while 9 is caught by 3.
                    val isPrime = n > 1 && (2..Math.sqrt(n.toDouble()).toInt()).none { n % it == 0 }
                    Item(
                        String.format(tr("Is %d a prime number?"), n),
                        listOf(tr("Yes"), tr("No")),
                        tr(if (isPrime) "Yes" else "No"),
                        tr("A prime number can only be divided by 1 and itself.")
                    )
                }
                7 -> { // negative numbers: subtraction giving a negative result (deeper levels)
                    val a = r.nextInt(1, lvl / 2 + 20)
                    // b is always 1 to 19 more than a, so a − b is always between −19 and −1.
                    val b = a + r.nextInt(1, 20)
                    Item(
                        "$a − $b = ?",
                        numberOptions(a - b, 4, 4),
                        (a - b).toString(),
                        tr("Taking away a bigger number gives a minus number.")
                    )
                }
                else -> { // tenths and hundredths as a decimal
                    val a = r.nextInt(1, 10)
                    val b = r.nextInt(1, 10)
                    val frac = "$a/10 + $b/100"
                    // Locale.US keeps a dot as the decimal separator so dec matches the dot-based
                    // wrong choices; a = 3 and b = 7 give "0.37".
                    val dec = String.format(Locale.US, "%.2f", a / 10.0 + b / 100.0)
                    Item(
                        tr("Write as a decimal:") + "\n" + frac,
                        options(dec, listOf("$a.$b", "0.$b$a", "$b.$a", "0.0$a"), 4),
                        dec
                    )
                }
            }
        }
    }

    /**
     * Draws the two numbers side by side, each as a large digit above a block of n apples.
     */
    private fun bigger(a: Int, b: Int): View = LinearLayout(this).apply {
        gravity = Gravity.CENTER
        for (n in listOf(a, b)) addView(LinearLayout(this@NumbersActivity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(label(n.toString(), 56f, Palette.INK, true).apply { gravity = Gravity.CENTER })
            // Apples are split into rows of three, so 7 shows as lines of 3, 3 and 1.
            addView(label(List(n) { "🍎" }.chunked(3).joinToString("\n") { it.joinToString(" ") }, 26f).apply { gravity = Gravity.CENTER })
        }, lp(0, MATCH, 1f))
    }
}
