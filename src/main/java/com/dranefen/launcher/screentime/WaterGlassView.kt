/*
 * Draws a glass whose water level drops as sips go from 0 to 3, inside a fixed 200×240 design box
 * scaled to fit the view. setSips either jumps the level or animates it with a ValueAnimator.
 * onDraw requests another frame every time, so the wave, the bubbles and the animator's level
 * changes stay visible without extra invalidation. In demo mode, onDraw eases the level itself
 * instead.
 */
package com.dranefen.launcher.screentime

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.sin

/**
 * An animated glass of water with a straw: the waving water level drops one "sip" at a time
 * (up to 3), with bubbles rising through the water. Drawn entirely on a Canvas.
 *
 * With [demo] = true the level steps through 0→1→2→3 sips on its own in a repeating loop.
 */
class WaterGlassView(context: Context, private val demo: Boolean = false) : View(context) {

    fun setSips(n: Int, animate: Boolean = true) {
        sips = n.coerceIn(0, 3)
        // Maps sips to a fill fraction: 0 → 1, 1 → about 0.693, 3 → 0.08, so some water always
        // remains.
        val target = 1f - (sips / 3f) * 0.92f
        anim?.cancel()
        if (!animate) {
            level = target
            invalidate()
            return
        }
        // Starts from the current level, so a sip set mid-animation continues smoothly instead of
        // jumping back.
        val a = ValueAnimator.ofFloat(level, target).apply {
            duration = 700
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                level = it.animatedValue as Float
            }
        }
        a.start()
        anim = a
    }

    private var anim: ValueAnimator? = null

    var sips: Int = 0
        private set
    /**
     * The fraction of the 166-unit water column that is filled, from the glass bottom at y = 222.
     */
    private var level: Float = 1f
    private val start = System.currentTimeMillis()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val glass = Path()
    private val wave = Path()

    override fun onDraw(c: Canvas) {
        val t = (System.currentTimeMillis() - start) / 1000f
        if (demo) {
            // Each step lasts 1.6 s; steps 3 and 4 both show 3 sips, so the emptiest level is held
            // for 3.2 s before refilling.
            val cycle = (t / 1.6f).toInt() % 5
            val target = 1f - (minOf(cycle, 3) / 3f) * 0.92f
            // Moves 12% of the remaining distance each frame, which gives an ease-out toward the
            // target.
            level += (target - level) * 0.12f
        }
        // Uses the smaller axis ratio so the whole 200×240 box fits, centred in the view.
        val s = minOf(width / 200f, height / 240f)
        c.save()
        c.translate((width - 200 * s) / 2f, (height - 240 * s) / 2f)
        c.scale(s, s)

        // glass outline (slightly flared trapezoid with a rounded base)
        glass.reset()
        glass.moveTo(42f, 44f); glass.lineTo(158f, 44f); glass.lineTo(146f, 214f)
        glass.quadTo(145f, 222f, 137f, 222f); glass.lineTo(63f, 222f)
        glass.quadTo(55f, 222f, 54f, 214f); glass.close()

        // straw, lifted slightly while a sip animates
        line.color = Color.parseColor("#FF7675"); line.strokeWidth = 10f
        // The straw is raised while the setSips animator runs.
        val wig = if (anim?.isRunning == true) -6f else 0f
        c.drawPath(Path().apply { moveTo(118f, 196f + wig); lineTo(132f, 16f + wig); lineTo(160f, 4f + wig) }, line)

        // faint tint over the whole glass
        fill.color = 0x2EFFFFFF
        c.drawPath(glass, fill)

        // water fill (clipped to the glass), with a second wave offset for depth
        c.save(); c.clipPath(glass)
        // Level 1 puts the surface at y = 56, just under the rim at 44; level 0.08 puts it at
        // about y = 209.
        val wy = 222f - level * 166f
        for ((color, phase) in listOf(Color.parseColor("#74B9FF") to 0f, 0x880984E3.toInt() to 8f)) {
            wave.reset(); wave.moveTo(0f, 260f)
            var x = 0f
            // The surface is sampled every 6 units with a 4-unit swing; the 260 baseline closes
            // the shape below the glass.
            while (x <= 200f) { wave.lineTo(x, wy + phase + sin(x / 40f + t * 4f + phase) * 4f); x += 6f }
            wave.lineTo(200f, 260f); wave.close()
            fill.color = color; c.drawPath(wave, fill)
        }

        // bubbles rising through the water, drawn only below the surface
        fill.color = Color.WHITE
        for (i in 0..2) {
            // The three bubbles are staggered by a third of a 2.2 s cycle, each rising 120 units
            // and fading as it goes.
            val p = ((t / 2.2f) + i * 0.33f) % 1f
            val by = 214f - p * 120f
            if (by > wy + 6) {
                fill.alpha = ((1f - p) * 230).toInt()
                c.drawCircle(floatArrayOf(80f, 112f, 128f)[i], by, floatArrayOf(5f, 3.5f, 4f)[i], fill)
            }
        }
        fill.alpha = 255
        c.restore()

        // glass outline + a highlight streak
        line.color = Color.WHITE; line.strokeWidth = 7f; c.drawPath(glass, line)
        line.alpha = 128; line.strokeWidth = 6f; c.drawLine(60f, 64f, 68f, 196f, line); line.alpha = 255
        c.restore()
        // Schedules the next frame unconditionally, which keeps the view animating for as long as
        // it is drawn.
        postInvalidateOnAnimation()
    }
}
