/*
 * Draws one filled shape, chosen by name, in a single colour, centred in the view and sized from
 * its smaller half-dimension. onDraw works out the centre and radius, then calls a Canvas
 * primitive or builds a Path, using polygon for the regular shapes.
 */
package com.dranefen.launcher.games

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

// ---------------------------------------------------------------------------
// Vector shape picture
// ---------------------------------------------------------------------------

class ShapeView(context: Context, private val shape: String, private val color: Int) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Places the vertices evenly on a circle of radius r, starting at rot degrees; y grows
     * downward, so the angles run clockwise on screen and the default -90 puts the first vertex
     * straight up.
     */
    private fun polygon(cx: Float, cy: Float, r: Float, sides: Int, rot: Double = -90.0): Path {
        val path = Path()
        for (i in 0 until sides) {
            val a = Math.toRadians(rot + i * 360.0 / sides)
            val x = cx + (r * cos(a)).toFloat(); val y = cy + (r * sin(a)).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close(); return path
    }

    override fun onDraw(c: Canvas) {
        p.color = color; p.style = Paint.Style.FILL
        val cx = width / 2f; val cy = height / 2f
        // r is 80% of the smaller half-size, so a 200×100 view gives r = 40.
        val r = minOf(cx, cy) * 0.8f
        // Names must match exactly, and any other string leaves the view blank. The star
        // alternates between r and 0.45r every 36°, which gives five points.
        when (shape) {
            "circle" -> c.drawCircle(cx, cy, r, p)
            "square" -> c.drawRect(cx - r * 0.8f, cy - r * 0.8f, cx + r * 0.8f, cy + r * 0.8f, p)
            "rectangle" -> c.drawRect(cx - r, cy - r * 0.55f, cx + r, cy + r * 0.55f, p)
            "triangle" -> c.drawPath(polygon(cx, cy + r * 0.15f, r, 3), p)
            "diamond" -> { val path = Path().apply { moveTo(cx, cy - r); lineTo(cx + r * 0.65f, cy); lineTo(cx, cy + r); lineTo(cx - r * 0.65f, cy); close() }; c.drawPath(path, p) }
            "star" -> { val path = Path(); for (i in 0 until 10) { val rr = if (i % 2 == 0) r else r * 0.45f; val a = Math.toRadians(-90.0 + i * 36); val x = cx + (rr * cos(a)).toFloat(); val y = cy + (rr * sin(a)).toFloat(); if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }; path.close(); c.drawPath(path, p) }
            "hexagon" -> c.drawPath(polygon(cx, cy, r, 6, 0.0), p)
            "pentagon" -> c.drawPath(polygon(cx, cy, r, 5), p)
            "octagon" -> c.drawPath(polygon(cx, cy, r, 8, 22.5), p)
            "oval" -> c.drawOval(cx - r, cy - r * 0.6f, cx + r, cy + r * 0.6f, p)
        }
    }
}
