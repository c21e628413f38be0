/*
 * Draws a full faint ring, then a white arc from the top whose length follows fraction.
 */
package com.dranefen.launcher.screentime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Draws a circular countdown: translucent white track + white sweep of `fraction` (1f→0f). */
class RingView(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    /**
     * Setting it triggers a redraw; values are not clamped.
     */
    var fraction: Float = 1f
        set(v) { field = v; invalidate() }

    override fun onDraw(c: Canvas) {
        val density = resources.displayMetrics.density
        val stroke = density * 18
        p.strokeWidth = stroke
        // Insetting by a full stroke keeps the stroke inside the view; at density 2 the inset is
        // 36px.
        val pad = stroke
        val r = RectF(pad, pad, width - pad, height - pad)
        p.color = 0x40FFFFFF
        c.drawArc(r, 0f, 360f, false, p)
        p.color = Color.WHITE
        // Starts at 12 o'clock; fraction 0.5 sweeps 180° clockwise.
        c.drawArc(r, -90f, 360f * fraction, false, p)
    }
}
