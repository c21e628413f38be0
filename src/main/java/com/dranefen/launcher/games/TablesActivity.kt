package com.dranefen.launcher.games

import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import com.dranefen.launcher.Levels
import com.dranefen.launcher.Palette
import com.dranefen.launcher.dp
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.tr
import kotlin.random.Random

/** Multiplication tables: each level drills one table, shown on a visible table card
 *  while it is being learned; level 100 mixes tables. */
class TablesActivity : QuizActivity() {
    override val quizTitle = "✖️ Tables"
    override val quizColor = Color.parseColor("#0097A7")
    override val gameId = "tables"

    // Below level 100 the table is lvl + 1. Level 100 is Mixed — any table from 2 to 100.
    override fun makeItem(level: Int): Item {
        val mixed = lvl >= 100
        // Mixed draws t from 2 to 100 inclusive, because the upper bound of nextInt is exclusive.
        val t = if (mixed) Random.nextInt(2, 101) else lvl + 1          // which multiplication table
        val k = Random.nextInt(1, if (mixed) 21 else 11)                // times 1..20 (mixed) else 1..10
        val ans = t * k
        val p = Levels.progress(this, gameId)
        // Learn mode is never on for Mixed, so k stays within 1..10 and the hidden row always
        // appears on the card.
        val learn = !mixed && p < 2                                     // first two passes: show the card
        // For t = 7, k = 3 the wrong options are 28, 14, 22, 20, 31, 11 and 35. With k = 1, ans -
        // t is 0, and the filter drops it.
        val wrong = listOf(ans + t, ans - t, ans + 1, ans - 1, ans + 10, ans - 10, t * (k + 2))
            .filter { it > 0 }.map { it.toString() }
        val q = "$t × $k = ?"
        val teach = if (learn && p == 0) {
            // full table read-out on the first look (only for times-1..10 drills)
            val all = (1..10).joinToString(". ") { "$t × $it = ${t * it}" }
            "${String.format(tr("Table of %d"), t)}. $all. $q"
        } else q
        // a helping hand: break the fact into the previous one plus one more t
        val hint = if (k >= 2) "$t × $k = $t × ${k - 1} + $t.  $t × ${k - 1} = ${t * (k - 1)}. " +
                       String.format(tr("Now add %d!"), t)
                   else tr("Any number × 1 is the same number!")
        // For 7 × 3 the hint reads 7 × 2 + 7, with 7 × 2 = 14, then asks to add 7. For k = 1 there
        // is no previous fact to build on.
        return Item(q, options(ans.toString(), wrong, 4), ans.toString(),
            "$t × $k = $ans", teach,
            visual = if (learn) ({ tableCard(t, k) }) else null,
            hint = hint)
    }

    /** the multiplication table laid out in two neat columns, current factor hidden */
    private fun tableCard(t: Int, hide: Int) = LinearLayout(this).apply {
        gravity = Gravity.CENTER
        for (range in listOf(1..5, 6..10)) {
            // Zero width with weight 1 splits the card evenly between the two columns.
            addView(LinearLayout(this@TablesActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                for (i in range) {
                    val line = if (i == hide) "$t × $i = ?" else "$t × $i = ${t * i}"
                    // Tables from 10 up use smaller text so lines like 12 × 10 = 120 fit in half
                    // the width.
                    addView(label(line, if (t >= 10) 17f else 20f,
                        if (i == hide) Palette.ORANGE else Palette.INK, bold = i == hide).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, dp(3), 0, dp(3))
                    })
                }
            }, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
