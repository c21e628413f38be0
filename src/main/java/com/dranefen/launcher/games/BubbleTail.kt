/*
 * Draws a white, anti-aliased triangle sized to the view's bounds: its tip touches the middle of
 * the left edge and its base runs down the whole right edge.
 */
package com.dranefen.launcher.games

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Little chat-bubble tail: a white triangle pointing left. */
class BubbleTail(c: Context) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    override fun onDraw(cv: Canvas) {
        val p = Path().apply { moveTo(width.toFloat(), 0f); lineTo(0f, height / 2f); lineTo(width.toFloat(), height.toFloat()); close() }
        cv.drawPath(p, paint)
    }
}
