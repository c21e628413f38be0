/*
 * Draws a five-pointed star scaled to the view's width, gold when on is true and faint otherwise.
 * onDraw paints a shadow copy shifted down, then the fill, then the outline, and adds a highlight
 * line only for a lit star.
 */
package com.dranefen.launcher.games

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class StarView(c: Context, private val on: Boolean) : View(c) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (on) 0xFFFFD43B.toInt() else 0x55FFFFFF }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        color = if (on) 0xFFE8A400.toInt() else 0x33000000
    }
    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x2E000000 }
    private val shine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFF6C9.toInt()
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    override fun onDraw(cv: Canvas) {
        val s = width / 100f
        // Ten vertices as x,y pairs on a 0..100 grid, alternating outer tips and inner corners; s
        // scales them to the width.
        val p = floatArrayOf(50f, 6f, 63.6f, 33.6f, 94f, 38f, 72f, 59.4f, 77.2f, 89.7f, 50f, 75.4f, 22.8f, 89.7f, 28f, 59.4f, 6f, 38f, 36.4f, 33.6f)
        // The shadow sits 6 grid units lower, e.g. 6 px on a 100 px wide view.
        val depth = 6f * s
        cv.drawPath(star(p, s, depth), shadow)          // chunky drop shadow
        cv.drawPath(star(p, s, 0f), fill)
        stroke.strokeWidth = 6f * s
        cv.drawPath(star(p, s, 0f), stroke)
        if (on) {                                       // gloss highlight
            shine.strokeWidth = 6f * s
            cv.drawLine(36 * s, 34 * s, 46 * s, 31 * s, shine)
        }
    }
    private fun star(p: FloatArray, s: Float, dy: Float) = Path().apply {
        moveTo(p[0] * s, p[1] * s + dy)
        var i = 2
        // Steps through the array in pairs after the first point; close() adds the edge back to
        // the top tip.
        while (i < p.size) { lineTo(p[i] * s, p[i + 1] * s + dy); i += 2 }
        close()
    }
}
