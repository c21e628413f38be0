/*
 * Builds one random shapes-and-colours question per call for the QuizActivity base. makeItem picks
 * a question type t from level, and from level 3 also from lvl, then each branch builds an Item
 * from the colour, shape and side tables. Tappable options are "shape|colour" keys that draw
 * splits into a ShapeView, while the sides and corners questions pass one visual and take numeric
 * answers.
 */
package com.dranefen.launcher.games

import android.view.View
import com.dranefen.launcher.Palette
import com.dranefen.launcher.tr
import kotlin.random.Random

class ShapesActivity : QuizActivity() {
    override val quizTitle = "🎨 Shapes & Colours"
    override val quizColor = Palette.PINK

    /**
     * Colour names map to ARGB ints. The names are also tr keys and the colour half of every
     * option key, so draw throws on any name missing here.
     */
    private val colors = linkedMapOf(
        "red" to Palette.RED, "blue" to Palette.BLUE, "green" to Palette.GREEN,
        "yellow" to 0xFFF9CA24.toInt(), "orange" to 0xFFF0932B.toInt(),
        "purple" to Palette.PURPLE, "pink" to Palette.PINK, "black" to 0xFF2D3436.toInt()
    )
    private val easyShapes = listOf("circle", "square", "triangle", "star", "rectangle", "oval")
    private val allShapes = easyShapes + listOf("diamond", "pentagon", "hexagon", "octagon")
    /**
     * Circle is listed with 0 sides but is filtered out before a sides question is asked.
     */
    private val sides = mapOf(
        "triangle" to 3, "square" to 4, "rectangle" to 4, "pentagon" to 5,
        "hexagon" to 6, "octagon" to 8, "circle" to 0
    )

    // a shape key like "star|red" renders as a coloured shape card
    private val draw: (String) -> View = { key ->
        val (s, col) = key.split("|")
        ShapeView(this, s, colors.getValue(col))
    }

    override fun makeItem(level: Int): Item {
        val rnd = Random
        // Upper bounds are exclusive. Level 0 gives 0, level 1 gives 0 or 1, and level 2 gives 1
        // or 2. Higher levels give 1 to 3, or 1 to 5 once lvl exceeds 40. A 3 falls to the
        // colour-mixing else branch.
        val t = when {
            level == 0 -> 0                      // colours only
            level == 1 -> rnd.nextInt(2)         // colour or shape
            level == 2 -> rnd.nextInt(1, 3)      // shape + colour / count sides
            else -> if (lvl > 40) rnd.nextInt(1, 6) else rnd.nextInt(1, 4)  // corners / most-sides after lvl 40
        }
        return when (t) {
            0 -> {   // tap the shape in the colour
                // The colours are distinct and all options share one shape, so only colour
                // separates them. There are 3 options while lvl is at most 5, otherwise 4.
                val cols = colors.keys.shuffled().take(if (lvl <= 5) 3 else 4)
                val ansColor = cols.random(rnd); val ans = easyShapes.random(rnd)
                Item(tr("Tap the %s one").format(tr(ansColor).uppercase()),
                    cols.map { "$ans|$it" }, "$ans|$ansColor", "",
                    tr("Tap the %s one").format(tr(ansColor)), render = draw)
            }
            1 -> {
                val pool = if (level <= 1) easyShapes else allShapes
                val shapeSet = pool.shuffled().take(4)
                if (level <= 1) {                // shape-only options, all in one colour
                    val col = colors.keys.random(rnd)
                    val ans = shapeSet.random(rnd)
                    Item(tr("Tap the %s").format(tr(ans).uppercase()),
                        shapeSet.map { "$it|$col" }, "$ans|$col", "",
                        tr("Tap the %s").format(tr(ans)), render = draw)
                } else {                         // shape + colour options
                    val opts = shapeSet.map { "$it|${colors.keys.random(rnd)}" }.toMutableList()
                    val ans = opts.random(rnd); val (s, c) = ans.split("|")
                    // make one distractor share the shape but not the colour, to force attention to both
                    val altColor = colors.keys.filter { it != c }.random(rnd)
                    // The slot after the answer, wrapping round, is overwritten. With the answer
                    // at index 3 of 4, index 0 becomes the same shape in another colour. The
                    // shapes were distinct and altColor differs from c, so the options stay
                    // distinct.
                    opts[(opts.indexOf(ans) + 1) % opts.size] = "$s|$altColor"
                    Item(tr("Tap the %s %s").format(tr(c).uppercase(), tr(s).uppercase()),
                        opts, ans, "", tr("Tap the %s %s").format(tr(c), tr(s)), render = draw)
                }
            }
            2 -> {
                // Without circle, the asked counts run from 3 to 8.
                val s = sides.keys.filter { it != "circle" }.random(rnd)
                val count = sides.getValue(s)
                Item(tr("How many sides does this shape have?"),
                    numberOptions(count, 4, 2), count.toString(),
                    tr("A %s has %d sides.").format(tr(s), count),
                    visual = { ShapeView(this, s, colors.values.random(rnd)) })
            }
            4 -> {       // corners, only after lvl 40
                // This table is local because diamond, counted with 4 corners, is absent from
                // sides.
                val shapes = mapOf("triangle" to 3, "square" to 4, "rectangle" to 4,
                    "diamond" to 4, "pentagon" to 5, "hexagon" to 6, "octagon" to 8)
                val s = shapes.keys.random(rnd); val c = shapes.getValue(s)
                Item(tr("How many corners does this shape have?"),
                    numberOptions(c, 4, 2), c.toString(),
                    tr("A %s has %d corners.").format(tr(s), c),
                    visual = { ShapeView(this, s, colors.values.random(rnd)) })
            }
            5 -> {       // the shape with the MOST sides wins
                val pool = listOf("triangle", "square", "pentagon", "hexagon", "octagon").shuffled().take(4)
                // The five candidate counts 3, 4, 5, 6 and 8 all differ, so the maximum is unique.
                // A pool without octagon makes hexagon the answer, with 6.
                val ans = pool.maxBy { sides.getValue(it) }
                val c = colors.keys.random(rnd)
                Item(tr("Which shape has the MOST sides?"),
                    pool.map { "$it|$c" }, "$ans|$c",
                    tr("A %s has %d sides.").format(tr(ans), sides.getValue(ans)),
                    render = draw)
            }
            else -> {
                // Each triple holds two colours and their mix. The question is text only and
                // passes no render, so white is never looked up in colors.
                val mixes = listOf(Triple("red", "yellow", "orange"), Triple("blue", "yellow", "green"),
                    Triple("red", "blue", "purple"), Triple("red", "white", "pink"))
                val (a, b, ans) = mixes.random(rnd)
                Item("${tr(a).uppercase()} + ${tr(b).uppercase()} = ?",
                    options(tr(ans), listOf("green", "orange", "purple", "pink", "black", "blue").map { tr(it) }, 4),
                    tr(ans), tr("Mixing %s and %s makes %s.").format(tr(a), tr(b), tr(ans)))
            }
        }
    }
}
