/*
 * Shows a level label in a rounded white badge followed by a row of stars for progress within that
 * level. update rebuilds both on each call, replacing the text and every star.
 */
package com.dranefen.launcher

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

/** One "Level" badge plus level progress stars. */
class LevelBar(context: Context, private val color: Int) : LinearLayout(context) {
    private val pill = context.label("", 16f, color, bold = true).apply {
        // A 999 corner radius is larger than the badge height, which rounds the ends fully.
        background = context.chunkyBg(Color.WHITE, 999f, 4)
        setPadding(context.dp(16), context.dp(5), context.dp(16), context.dp(9))
    }
    private val dots = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }

    init {
        gravity = Gravity.CENTER
        addView(pill)
        addView(dots, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { leftMargin = context.dp(8) })
    }

    fun update(level: Int, done: Int, need: Int) {
        pill.text = String.format(context.tr("Level %d"), level)
        // Old stars are removed first so repeated updates do not stack rows.
        dots.removeAllViews()
        // Stars appear only for 2 to 12 steps; for example, need 10 with done 3 gives ten 16-size
        // stars with the first three filled, since i < done.
        if (need > 1 && need <= 12) {
            val size = context.dp(if (need > 8) 16 else 21)
            repeat(need) { i ->
                val dot = StarDot(context, i < done)
                dots.addView(dot, LayoutParams(size, size).apply { leftMargin = context.dp(2) })
            }
        }
    }
}
