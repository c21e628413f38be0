/*
 * Draws one five-pointed star scaled to the view's width, using lit colours and the label "Star"
 * when on, and muted colours and "Empty star" when off.
 */
package com.dranefen.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class StarDot(c: Context, private val on: Boolean) : View(c) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor(if (on) "#FFD43B" else "#D5DAE3")
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        color = Color.parseColor(if (on) "#E8A400" else "#C2C8D3")
    }
    init { contentDescription = if (on) "Star" else "Empty star" }

    override fun onDraw(cv: Canvas) {
        // Points live on a 100-unit grid and only width sets the scale, so a non-square view draws
        // by width alone; width 200 gives s = 2, putting the top tip at (100, 16).
        val s = width / 100f
        val pts = floatArrayOf(50f,8f, 63f,35f, 92f,39f, 71f,59f, 76f,88f,
                                50f,74f, 24f,88f, 29f,59f, 8f,39f, 37f,35f)
        val p = Path()
        p.moveTo(pts[0] * s, pts[1] * s)
        var i = 2; while (i < pts.size) { p.lineTo(pts[i] * s, pts[i + 1] * s); i += 2 }
        p.close()
        cv.drawPath(p, fill)
        // Outline thickness scales too: 8 units is 16 px at width 200.
        stroke.strokeWidth = 8 * s
        cv.drawPath(p, stroke)
    }
}
