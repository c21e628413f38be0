/*
 * Draws a fan of faint white wedges radiating from a point above the view, all built into one path
 * and painted in one call.
 */
package com.dranefen.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/** A faint cone-ray backdrop for bands. */
internal class BandRays(c: Context) : View(c) {
    /**
     * Alpha 0x14 out of 0xFF makes the white about 8% opaque.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14FFFFFF }

    /**
     * Any mode other than EXACTLY measures as zero, so the view needs an exact size from its
     * parent.
     */
    private fun measuredSize(spec: Int): Int =
        if (MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY) MeasureSpec.getSize(spec) else 0

    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(measuredSize(w), measuredSize(h))

    override fun onDraw(cv: Canvas) {
        val cx = width / 2f
        val cy = -height * 0.6f
        val r = (width + height) * 1.5f
        val path = Path()
        var i = 0
        // Stepping by 2 over 36 ten-degree slots draws 18 wedges with equal gaps between them.
        while (i < 36) {
            val startAngle = Math.toRadians(i * 10.0)
            val endAngle = Math.toRadians(i * 10.0 + 10)
            path.moveTo(cx, cy)
            path.lineTo(cx + cos(startAngle).toFloat() * r, cy + sin(startAngle).toFloat() * r)
            path.lineTo(cx + cos(endAngle).toFloat() * r, cy + sin(endAngle).toFloat() * r)
            path.close()
            i += 2
        }
        cv.drawPath(path, paint)
    }
}
