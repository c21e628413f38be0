/*
 * Draws a pair of animated cartoon eyes. Each onDraw measures milliseconds since construction,
 * derives a look direction and lid closure from the current mode, and draws the mode's backdrop (a
 * star or a window scene) before the two eyes. It then requests another frame, so the animation
 * keeps running. The helpers share the Paint objects p and stroke: each sets its own color and
 * width before drawing, and resets stroke's color to INK afterwards. BLINK mode records the last
 * reported period in lastBlinkCycle so that onBlink fires once per blink.
 */
package com.dranefen.launcher.screentime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import com.dranefen.launcher.Palette
import kotlin.math.cos
import kotlin.math.sin

// Cartoon eyes animated in one of three modes.
//  - FOLLOW: eyes look around along keyframes, following a spinning star above them,
//            and wink near the end of each cycle.
//  - BLINK:  repeated quick blinks, reporting each one through onBlink.
//  - FAR:    a long look up at a drawn window scene above the eyes.
class EyesView(context: Context, var mode: Mode = Mode.FOLLOW) : View(context) {

    enum class Mode { FOLLOW, BLINK, FAR }

    var onBlink: (() -> Unit)? = null   // fired once per blink, when the eyes have closed

    /**
     * Time origin for every mode's phase; restart does not move it, so switching mode continues
     * from the same clock.
     */
    private val start = System.currentTimeMillis()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Palette.INK
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Index of the last 700 ms blink period already reported; -1 means none, and restart sets it
     * back so the current period can report again.
     */
    private var lastBlinkCycle = -1L

    // Look keyframes in mode time (fraction → (lookX, lookY)).
    private val keys = listOf(
        0f to (0f to 0f), 0.04f to (0f to 0f),   // centered pause at the start of each cycle
        0.14f to (-1f to 0f), 0.20f to (-1f to 0f),
        0.32f to (1f to 0f), 0.38f to (1f to 0f),
        0.48f to (0f to 0f), 0.52f to (0f to 0f),
        0.60f to (0f to -1f), 0.64f to (0f to -1f), 0.74f to (0f to 1f), 0.78f to (0f to 1f),
        0.88f to (0f to 0f), 1f to (0f to 0f)
    )

    fun restart() { lastBlinkCycle = -1L }

    /**
     * Smoothstep: 0→0, 0.5→0.5, 1→1, with zero slope at both ends so the eyes ease into and out of
     * each pose.
     */
    private fun ease(x: Float) = x * x * (3 - 2 * x)

    /**
     * Finds the first keyframe pair bracketing f and eases between their values. For example,
     * f=0.09 lies between 0.04 (0,0) and 0.14 (-1,0): t=(0.09-0.04)/0.10=0.5, ease gives 0.5, so
     * lookX=-0.5. Pairs with equal values hold a pose, and the b>a guard avoids dividing by zero.
     */
    private fun dir(f: Float): Pair<Float, Float> {
        for (i in 0 until keys.size - 1) {
            val (a, va) = keys[i]; val (b, vb) = keys[i + 1]
            if (f in a..b) {
                val t = ease(if (b > a) (f - a) / (b - a) else 1f)
                return (va.first + (vb.first - va.first) * t) to (va.second + (vb.second - va.second) * t)
            }
        }
        return 0f to 0f
    }

    override fun onDraw(c: Canvas) {
        val ms = System.currentTimeMillis() - start
        val w = width.toFloat(); val h = height.toFloat()
        var look = 0f to 0f
        var lid = 0f
        var eyeCy = h / 2f
        // Eye half-width is limited by both dimensions. For example, w=1000 and h=400 give
        // min(200, 144)=144, and the centres at ±1.08·rx leave a 0.16·rx gap between the ovals.
        val rx = minOf(w * 0.20f, h * 0.36f)
        val eyeCxL = w / 2f - rx * 1.08f
        val eyeCxR = w / 2f + rx * 1.08f

        when (mode) {
            Mode.FOLLOW -> {
                // Phase within an 8-second loop, from 0 up to just under 1.
                val cycle = (ms % 8000) / 8000f
                look = dir(cycle)
                // wink at the end of each cycle
                lid = if (cycle in 0.90f..0.96f)
                    sin(((cycle - 0.90f) / 0.06f) * Math.PI).toFloat() else 0f
                // sit low to leave room for the star above
                eyeCy = h - rx * 1.25f
                // The star swings horizontally by up to 38% of the width with lookX. It sits
                // 0.9·rx above the eye tops (ry=1.13·rx) and shifts up or down with lookY.
                val sx = w / 2f + look.first * w * 0.38f
                val sy = eyeCy - rx * 1.13f - rx * 0.9f + look.second * rx * 0.7f
                // The rotation wobbles ±12 degrees with a period of about 1.19 s (2π·190 ms).
                drawStar(c, sx, sy, rx * 0.42f, (sin(ms / 190.0) * 12).toFloat())
            }
            Mode.BLINK -> {
                val period = 700L
                val cycle = ms / period
                // Phase within the 700 ms period. For example, f=0.475 gives
                // lid=(0.475-0.40)/0.15=0.5, half closed.
                val f = (ms % period) / period.toFloat()
                lid = when {
                    f < 0.40f -> 0f
                    f < 0.55f -> ((f - 0.40f) / 0.15f)            // closing
                    f < 0.75f -> 1f                                // closed
                    else -> 1f - ((f - 0.75f) / 0.25f)             // opening
                }
                // Fires on the first frame of each period in which the lids are fully closed; the
                // cycle comparison blocks repeats on the later frames of that period.
                if (f >= 0.55f && cycle != lastBlinkCycle) {
                    lastBlinkCycle = cycle
                    onBlink?.invoke()
                }
            }
            Mode.FAR -> {
                val cycle = (ms % 4000) / 4000f
                // The gaze stays raised at -0.75 while lookX sways between 0.40 and 0.70 every 4
                // s.
                look = (0.55f + sin(cycle * 2 * Math.PI).toFloat() * 0.15f) to -0.75f
                lid = if (cycle in 0.90f..0.96f)
                    sin(((cycle - 0.90f) / 0.06f) * Math.PI).toFloat() else 0f
                eyeCy = h - rx * 1.2f
                // The window spans 18%–82% of the width, from near the top down to 1.3·rx above
                // the eye centre, which is 0.17·rx above the eye tops.
                drawWindow(c, RectF(w * 0.18f, h * 0.02f, w * 0.82f, eyeCy - rx * 1.3f), ms)
            }
        }

        drawEye(c, eyeCxL, eyeCy, rx, rx * 1.13f, look, lid)
        drawEye(c, eyeCxR, eyeCy, rx, rx * 1.13f, look, lid)
        // Schedules the next frame; this drives the continuous animation.
        postInvalidateOnAnimation()
    }

    private fun drawEye(c: Canvas, cx: Float, cy: Float, rx: Float, ry: Float,
                        look: Pair<Float, Float>, lid: Float) {
        val oval = RectF(cx - rx, cy - ry, cx + rx, cy + ry)
        p.color = Color.WHITE
        c.drawOval(oval, p)
        // Clipping to the oval keeps the pupil and lid inside the eye; restoring before the
        // outline leaves the outline unclipped.
        c.save()
        val clip = Path().apply { addOval(oval, Path.Direction.CW) }
        c.clipPath(clip)
        // The pupil moves up to 0.45·rx sideways and 0.35·ry vertically, with a constant 0.08·rx
        // downward bias.
        val px = cx + look.first * rx * 0.45f
        val py = cy + rx * 0.08f + look.second * ry * 0.35f
        p.color = Palette.PURPLE
        c.drawCircle(px, py, rx * 0.46f, p)
        p.color = Palette.INK
        c.drawCircle(px, py, rx * 0.24f, p)
        p.color = Color.WHITE
        c.drawCircle(px + rx * 0.15f, py - rx * 0.17f, rx * 0.13f, p)

        if (lid > 0.01f) {
            p.color = Color.parseColor("#F5C89A")
            // The lid's bottom edge moves from just above the oval (lid 0) to 4 px below it (lid
            // 1). The 4 px margin on every side covers the antialiased rim.
            c.drawRect(cx - rx - 4, cy - ry - 4, cx + rx + 4, cy - ry + (ry * 2 + 8) * lid, p)
            // Above 0.85 the closed eye is shown as a smile with lashes; otherwise a line marks
            // the lid's edge.
            if (lid > 0.85f) {
                // closed eyes read as a smile ∪
                stroke.strokeWidth = rx * 0.10f
                val smile = Path().apply {
                    moveTo(cx - rx * 0.72f, cy + ry * 0.18f)
                    quadTo(cx, cy + ry * 0.55f, cx + rx * 0.72f, cy + ry * 0.18f)
                }
                c.drawPath(smile, stroke)
                // little eyelashes hanging below the smile
                c.drawLine(cx - rx * 0.5f, cy + ry * 0.36f, cx - rx * 0.66f, cy + ry * 0.56f, stroke)
                c.drawLine(cx, cy + ry * 0.44f, cx, cy + ry * 0.66f, stroke)
                c.drawLine(cx + rx * 0.5f, cy + ry * 0.36f, cx + rx * 0.66f, cy + ry * 0.56f, stroke)
            } else {
                stroke.strokeWidth = rx * 0.10f
                val y = cy - ry + (ry * 2) * lid
                c.drawLine(cx - rx, y, cx + rx, y, stroke)
            }
        }
        c.restore()
        stroke.strokeWidth = rx * 0.11f
        c.drawOval(oval, stroke)
    }

    private fun drawStar(c: Canvas, cx: Float, cy: Float, r: Float, rot: Float) {
        val path = Path()
        // Ten points spaced 36 degrees apart alternate between the outer radius and 0.45·r.
        // Starting at -90 degrees puts the first tip straight up, before rotation.
        for (i in 0 until 10) {
            val a = Math.toRadians((i * 36 - 90 + rot).toDouble())
            val rr = if (i % 2 == 0) r else r * 0.45f
            val x = (cos(a) * rr).toFloat() + cx
            val y = (sin(a) * rr).toFloat() + cy
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        p.color = Palette.YELLOW
        c.drawPath(path, p)
        stroke.strokeWidth = r * 0.08f
        stroke.color = Palette.ORANGE
        c.drawPath(path, stroke)
        // Resets the outline color because drawEye strokes with stroke without setting a color.
        stroke.color = Palette.INK
    }

    // Drawn "far away": sky, sun, a drifting cloud, hills and a green triangle —
    // the frame and muntin are drawn over the scene.
    private fun drawWindow(c: Canvas, r: RectF, ms: Long) {
        val rad = r.height() * 0.08f
        p.color = Color.parseColor("#81ECEC")
        c.drawRoundRect(r, rad, rad, p)          // sky
        c.save()
        // Clipping to the rectangle keeps the cloud, sun and hills inside the window.
        c.clipRect(r)

        // sun
        p.color = Color.parseColor("#FDCB6E")
        c.drawCircle(r.right - r.width() * 0.2f, r.top + r.height() * 0.3f, r.height() * 0.13f, p)

        // drifting cloud
        val drift = (ms / 40f) % (r.width() + 120)
        val cloudX = r.left + drift - 60
        p.color = Color.WHITE
        c.drawCircle(cloudX, r.top + r.height() * 0.28f, r.height() * 0.08f, p)
        c.drawCircle(cloudX + r.height() * 0.10f, r.top + r.height() * 0.24f, r.height() * 0.10f, p)
        c.drawCircle(cloudX + r.height() * 0.22f, r.top + r.height() * 0.28f, r.height() * 0.08f, p)

        // hills
        p.color = Color.parseColor("#55EFC4")
        val hill1 = Path().apply {
            moveTo(r.left, r.bottom - r.height() * 0.25f)
            quadTo(r.centerX() - r.width() * 0.2f, r.bottom - r.height() * 0.55f,
                r.centerX(), r.bottom - r.height() * 0.3f)
            quadTo(r.centerX() + r.width() * 0.25f, r.bottom - r.height() * 0.1f,
                r.right, r.bottom - r.height() * 0.35f)
            lineTo(r.right, r.bottom); lineTo(r.left, r.bottom); close()
        }
        c.drawPath(hill1, p)

        // small green triangle in the foreground
        p.color = Color.parseColor("#00B894")
        val houseX = r.left + r.width() * 0.15f
        val houseY = r.bottom - r.height() * 0.12f
        val roof = Path().apply {
            moveTo(houseX, houseY)
            lineTo(houseX + r.width() * 0.07f, houseY - r.height() * 0.32f)
            lineTo(houseX + r.width() * 0.14f, houseY); close()
        }
        c.drawPath(roof, p)

        c.restore()
        // The frame and muntin are drawn after restore so the stroke's full width is not clipped.
        stroke.color = Color.WHITE
        stroke.strokeWidth = r.height() * 0.05f
        c.drawRoundRect(r, rad, rad, stroke)          // frame
        c.drawLine(r.centerX(), r.top, r.centerX(), r.bottom, stroke)   // muntin
        // Resets the color to INK for drawEye's outline.
        stroke.color = Palette.INK
    }
}
