/*
 * Fills a triangle across the whole view, with a soft shadow, in the given colour; dir picks the
 * apex: 0 at the middle of the left edge, 1 at the middle of the right edge, any other value at
 * the middle of the bottom edge.
 */
package com.dranefen.launcher.guide

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** A triangular speech-bubble tail that points toward the target. */
internal class TailView(c: Context, private val color: Int, private val dir: Int) : View(c) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = this@TailView.color; setShadowLayer(6f, 0f, 2f, 0x22000000) }
    /**
     * A software layer lets the Paint's shadow show on a path, which hardware rendering skips for
     * shapes on older Android versions.
     */
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }
    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val path = Path()
        when (dir) {
            0 -> { path.moveTo(w, 0f); path.lineTo(0f, h / 2); path.lineTo(w, h) }   // point left
            1 -> { path.moveTo(0f, 0f); path.lineTo(w, h / 2); path.lineTo(0f, h) }  // point right
            else -> { path.moveTo(0f, 0f); path.lineTo(w / 2, h); path.lineTo(w, 0f) } // point down
        }
        path.close(); cv.drawPath(path, p)
    }
}
