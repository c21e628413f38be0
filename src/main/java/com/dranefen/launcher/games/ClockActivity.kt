/*
 * Builds clock-reading quiz questions that get harder as lvl rises. makeItem picks a random hour
 * and a minute from a list set by the level. At high levels it may instead return an elapsed-time
 * or 24-hour question; otherwise it asks for the time shown by ClockView, with hour-shifted
 * distractors. words gives English or Hindi phrases, used for early options and every explanation.
 */
package com.dranefen.launcher.games

import com.dranefen.launcher.Palette
import com.dranefen.launcher.isHindi
import com.dranefen.launcher.tr
import kotlin.random.Random

class ClockActivity : QuizActivity() {
    override val quizTitle = "🕐 Tell the Time"
    override val quizColor = Palette.PURPLE

    // time in words, e.g. 7:15 -> "quarter past 7", 7:05 -> "5 past 7"
    private fun words(h: Int, m: Int): String {
        if (isHindi()) {
            // Next hour for the "to" forms, wrapping 12 to 1.
            val nh = (h % 12) + 1
            return when (m) {
                0 -> "$h बजे"; 15 -> "सवा $h"; 30 -> "साढ़े $h"; 45 -> "पौने $nh"
                else -> if (m < 30) "$h बजकर $m मिनट" else "$nh बजने में ${60 - m} मिनट"
            }
        }
        val nh = (h % 12) + 1
        return when (m) {
            0 -> "$h o'clock"; 15 -> "quarter past $h"; 30 -> "half past $h"; 45 -> "quarter to $nh"
            else -> if (m < 30) "$m past $h" else "${60 - m} to $nh"
        }
    }

    override fun makeItem(level: Int): Item {
        val h = Random.nextInt(1, 13)
        // minutes by difficulty: 1-6 o'clock, 7-12 half, 13-20 quarters, 21-30 5-min, 31+ any minute
        val minutes = when {
            lvl <= 6 -> listOf(0)
            lvl <= 12 -> listOf(0, 30)
            lvl <= 20 -> listOf(0, 15, 30, 45)
            lvl <= 30 -> (0..55 step 5).toList()
            else -> (0..59).toList()
        }
        val m = minutes.random()
        // Only levels whose minutes are 0 or 30 use phrases as options; later levels show digits.
        val wordsMode = lvl <= 12

        // ⏩ Elapsed time, ahead or behind (Level 36+)
        if (lvl > 35 && Random.nextInt(3) == 0) {
            val offset = listOf(10, 15, 20, 30, 45, 50, 90).random() * (if (Random.nextBoolean()) 1 else -1)
            fun fmt(hh: Int, mm: Int) = "%d:%02d".format(if (hh == 0) 12 else hh, mm)
            val base = (h % 12) * 60 + m
            // Adding 720 keeps negative offsets positive; e.g. 11:50 plus 30 gives (710 + 30 +
            // 720) % 720 = 20, so hour 0 and minute 20, which fmt shows as 12:20.
            var total = (base + offset + 720) % 720 // 12-h cycle
            val nh = total / 60
            total %= 60
            val ans = fmt(nh, total)
            // Distractors: one hour later, one hour earlier, 30 minutes off, and the unchanged
            // starting time.
            val wrong = listOf(fmt((nh + 1) % 12, total), fmt((nh + 10) % 12 + 1, total), fmt(nh, (total + 30) % 60), fmt(h, m))
            val q = if (offset > 0) String.format(tr("What time will it be in %d minutes?"), offset)
            else String.format(tr("What time was it %d minutes ago?"), -offset)
            return Item(q, options(ans, wrong, 4), ans, visual = { ClockView(this, h, m) })
        }

        // 📟 24-hour digital time (above Level 45)
        if (lvl > 45 && Random.nextInt(4) == 0) {
            val pm = Random.nextBoolean()
            // Hour 12 maps to 0, so 12 am gives 00 and 12 pm gives 12; 3 pm gives 15.
            val hh = (h % 12) + if (pm) 12 else 0
            val ans = "%02d:%02d".format(hh, m)
            val shown = "%d:%02d %s".format(h, m, if (pm) "pm" else "am")
            val wrong = listOf("%02d:%02d".format((hh + 12) % 24, m), "%02d:%02d".format((hh + 1) % 24, m), "%02d:%02d".format(hh, (m + 15) % 60))
            return Item(String.format(tr("Write in 24-hour time: %s"), shown),
                options(ans, wrong, 4), ans)
        }

        fun formatTime(hh: Int, mm: Int) = if (wordsMode) words(hh, mm) else "%d:%02d".format(hh, mm)
        val ans = formatTime(h, m)
        val wrongSet = mutableSetOf<String>()
        var guard = 0
        // guard caps the loop at 50 passes, so the set may end with fewer than five entries.
        while (wrongSet.size < 5 && guard++ < 50) {
            val off = listOf(-1, 1, 2, 3, -2).random()
            // Shifts the hour and wraps it into 1..12; e.g. h = 12 with off = 1 gives 1. off is
            // never 0, so this hour never equals h.
            val wh = ((h - 1 + off + 12) % 12) + 1
            val wm = if (Random.nextBoolean()) m else minutes.random()
            wrongSet.add(formatTime(wh, wm))
            // Digit mode also adds a swapped-hands reading: 7:15 gives hour 15 / 5 = 3 and minute
            // 7 * 5 = 35, so 3:35; the set drops repeats on later passes.
            if (!wordsMode) wrongSet.add(formatTime(((m / 5) % 12).coerceAtLeast(1), (h * 5) % 60))
        }
        return Item(
            tr("What time is it?"),
            options(ans, wrongSet, if (lvl <= 6) 3 else 4),
            ans,
            why = String.format(tr("It's %s."), words(h, m)),
            visual = { ClockView(this, h, m) },
            hint = tr("The short red hand shows the hour. The long blue hand shows the minutes.")
        )
    }
}
