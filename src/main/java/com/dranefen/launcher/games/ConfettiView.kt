/*
 * Animates 26 rounded rectangles that fall and spin across the view. A looping ValueAnimator
 * updates a shared time value and redraws. Each piece turns that time into a position using its
 * fixed random column, speed, delay, colour and spin.
 */
package com.dranefen.launcher.games

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.random.Random

/** Gentle falling-confetti overlay. */
class ConfettiView(c: Context) : View(c) {
    private class Bit(val x: Float, val speed: Float, val delay: Float, val color: Int, val spin: Float)
    private val colors = intArrayOf(0xFFFFD43B.toInt(), 0xFFFF6B81.toInt(), 0xFF4DABF7.toInt(), 0xFF51CF66.toInt(), 0xFFB197FC.toInt())
    private val bits = List(26) { i -> Bit(Random.nextFloat(), 0.25f + Random.nextFloat() * 0.15f, Random.nextFloat() * 3f, colors[i % colors.size], 120f + Random.nextFloat() * 200f) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var time = 0f
    private val rect = RectF()
    private val anim = ValueAnimator.ofFloat(0f, 1000f).apply {
        // The value climbs by 1000 over 1,000,000 ms, so time advances about one unit per second.
        duration = 1_000_000; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
        addUpdateListener { time = it.animatedValue as Float; invalidate() }
    }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }
    override fun onDraw(cv: Canvas) {
        val w = resources.displayMetrics.density * 9; val h = resources.displayMetrics.density * 15
        for (b in bits) {
            // Fraction of one fall; speeds of 0.25 to 0.4 make a fall last 2.5 to 4 time units
            // before it wraps to the top.
            val t = ((time - b.delay) * b.speed) % 1f
            if (time < b.delay) continue
            // Runs from one piece-height above the view to one below it, so pieces enter and leave
            // off-screen.
            val yy = -h + (height + h * 2) * t
            paint.color = b.color
            cv.save(); cv.translate(b.x * width, yy); cv.rotate(b.spin * t * 3f)
            rect.set(-w / 2, -h / 2, w / 2, h / 2)
            cv.drawRoundRect(rect, w / 3, w / 3, paint)
            cv.restore()
        }
    }
}
