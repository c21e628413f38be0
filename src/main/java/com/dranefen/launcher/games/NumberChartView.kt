/*
 * Draws a grid of the numbers 1 to max, ten per row, with the hidden number shown as a yellow cell
 * holding a red "?".
 */
package com.dranefen.launcher.games

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.dranefen.launcher.Palette

class NumberChartView(context: Context, private val max: Int, private val hidden: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    override fun onDraw(c: Canvas) {
        // Ceiling division: max 25 gives (25 + 9) / 10 = 3 rows.
        val rows = (max + 9) / 10
        // Cells stay square, sized to whichever of width or height is tighter, and the grid is
        // then centred.
        val cell = minOf(width / 10f, height.toFloat() / rows)
        val offX = (width - cell * 10) / 2f
        val offY = (height - cell * rows) / 2f
        for (n in 1..max) {
            val r = (n - 1) / 10; val col = (n - 1) % 10
            // A 2-pixel inset on each side leaves a gap between neighbouring cells.
            val rect = RectF(offX + col * cell + 2, offY + r * cell + 2,
                offX + (col + 1) * cell - 2, offY + (r + 1) * cell - 2)
            paint.color = if (n == hidden) Palette.YELLOW else Color.parseColor(if (r % 2 == 0) "#EAF6FF" else "#FFF3E6")
            c.drawRoundRect(rect, cell * 0.15f, cell * 0.15f, paint)
            paint.color = if (n == hidden) Palette.RED else Palette.INK
            paint.textSize = cell * (if (n == hidden) 0.6f else 0.42f)
            // drawText places text on its baseline, so adding a third of the text size lowers it
            // to sit near the cell's centre.
            c.drawText(if (n == hidden) "?" else n.toString(), rect.centerX(), rect.centerY() + paint.textSize / 3, paint)
        }
    }
}
