/*
 * Paints an analogue clock face for a fixed hour and minute: a white disc with a purple rim, the
 * numerals 1 to 12 and sixty ticks, then the red hour hand, the blue minute hand and a centre dot.
 */
package com.dranefen.launcher.games

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.dranefen.launcher.Palette

class ClockView(context: Context, private val h: Int, private val m: Int) : View(context) {
    private val density = resources.displayMetrics.density
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // 0.92 of the half-size leaves room for the rim stroke.
        val r = minOf(cx, cy) * 0.92f
        p.style = Paint.Style.FILL; p.color = Color.WHITE
        c.drawCircle(cx, cy, r, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = 6 * density; p.color = Palette.PURPLE
        c.drawCircle(cx, cy, r, p)
        // numbers
        p.style = Paint.Style.FILL; p.color = Palette.INK; p.textAlign = Paint.Align.CENTER
        p.textSize = r * 0.18f
        for (i in 1..12) {
            // Canvas angle 0 points right and grows clockwise because y runs down; subtracting 90
            // degrees puts 12 at the top.
            val a = Math.toRadians((i * 30.0) - 90)
            val tx = cx + (r * 0.78f * Math.cos(a)).toFloat()
            // Shifting down by a third of the text size roughly centres each numeral on its point.
            val ty = cy + (r * 0.78f * Math.sin(a)).toFloat() + p.textSize / 3
            c.drawText(i.toString(), tx, ty, p)
        }
        // minute ticks
        for (i in 0 until 60) {
            val a = Math.toRadians((i * 6.0) - 90)
            // Every fifth tick starts further in and is drawn thicker.
            val r1 = r * (if (i % 5 == 0) 0.90f else 0.95f)
            p.strokeWidth = (if (i % 5 == 0) 3f else 1.5f) * density
            c.drawLine(cx + (r1 * Math.cos(a)).toFloat(), cy + (r1 * Math.sin(a)).toFloat(),
                cx + (r * Math.cos(a)).toFloat(), cy + (r * Math.sin(a)).toFloat(), p)
        }
        p.strokeCap = Paint.Cap.ROUND
        // hour hand (slow red) points at h:m
        val hAngle = ((h % 12) + m / 60.0) * 30
        val ha = Math.toRadians(hAngle - 90)
        p.color = Palette.RED; p.strokeWidth = 10 * density
        c.drawLine(cx, cy, cx + (r * 0.5f * Math.cos(ha)).toFloat(), cy + (r * 0.5f * Math.sin(ha)).toFloat(), p)
        // minute hand (long blue)
        val ma = Math.toRadians(m * 6.0 - 90)
        p.color = Palette.BLUE; p.strokeWidth = 7 * density
        c.drawLine(cx, cy, cx + (r * 0.75f * Math.cos(ma)).toFloat(), cy + (r * 0.75f * Math.sin(ma)).toFloat(), p)
        // center
        p.color = Palette.INK; c.drawCircle(cx, cy, 8 * density, p)
    }
}
