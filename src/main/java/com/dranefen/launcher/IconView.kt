/*
 * A view that draws one small icon chosen by a string key: either a text label for keys starting
 * with "T:" or one of many fixed vector shapes. onDraw fits a 24-unit square into the view,
 * centred, and scales the canvas so every coordinate below is in those units. It resets the shared
 * paint, then one when branch draws the shape through the line, poly and rrect helpers, which all
 * draw with that same paint. A key that matches no branch draws nothing, and color is read on each
 * draw, so a new value shows on the next redraw.
 */
package com.dranefen.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

/**
 * Draws a line-style icon scaled to a 24x24 viewBox.
 * Colour is settable so it tints to any accent.
 */
class IconView(context: Context, private val key: String, var color: Int = Color.WHITE) : View(context) {

    /**
     * One paint is reused by every branch and helper; round caps and joins give strokes soft ends
     * and corners, and these two settings are never changed afterwards.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(c: Canvas) {
        // Uses the smaller side so the icon keeps its square shape, e.g. a 96x48 view gives s = 48
        // / 24 = 2, so the 48-pixel square is shifted right by (96 - 48) / 2 = 24 and not down at
        // all.
        val s = min(width, height) / 24f
        c.save()
        c.translate((width - 24 * s) / 2f, (height - 24 * s) / 2f)
        c.scale(s, s)
        // Style, width and colour are reset on every draw because some branches switch to FILL,
        // change the width or set white; without this a previous draw's settings would leak into
        // the next icon.
        paint.color = color
        paint.strokeWidth = 2.2f
        paint.style = Paint.Style.STROKE

        when {
            // Checked first, so a key such as "T:pen" draws the text "pen" rather than the pen
            // shape; "T:" alone leaves an empty string and draws nothing visible.
            key.startsWith("T:") -> {
                val txt = key.substring(2)
                paint.style = Paint.Style.FILL
                paint.typeface = Typeface.DEFAULT_BOLD
                paint.textAlign = Paint.Align.CENTER
                // Text size is in the 24-unit space and so scales with the view: 13 for one or two
                // characters, 10 for longer labels.
                paint.textSize = if (txt.length <= 2) 13f else 10f
                val fm = paint.fontMetrics
                // Ascent is negative, so this centres the text vertically on 12, e.g. ascent -12
                // and descent 3 give a baseline of 12 - (-9) / 2 = 16.5.
                c.drawText(txt, 12f, 12f - (fm.ascent + fm.descent) / 2f, paint)
            }
            key == "pen" -> {
                poly(c, floatArrayOf(4f, 20f, 8f, 19f, 19f, 8f, 16f, 5f, 5f, 16f))
                line(c, 14f, 6f, 17f, 9f)
            }
            key == "maths" -> {
                paint.strokeWidth = 2.4f
                line(c, 7f, 4f, 7f, 10f); line(c, 4f, 7f, 10f, 7f)
                line(c, 14f, 7f, 20f, 7f)
                line(c, 4f, 17f, 10f, 17f)
                line(c, 15f, 14f, 19f, 18f); line(c, 19f, 14f, 15f, 18f)
            }
            key == "bulb" -> {
                c.drawCircle(12f, 9.5f, 5.5f, paint)
                // Sixteen values give four separate segments: two short uprights and two
                // horizontal bars under the bulb.
                line(c, 10f, 15f, 10f, 17f, 14f, 15f, 14f, 17f, 9f, 18f, 15f, 18f, 10f, 21f, 14f, 21f)
            }
            key == "cards" -> {
                rrect(c, 3f, 6f, 13f, 20f, 2f); rrect(c, 11f, 4f, 21f, 18f, 2f)
            }
            key == "simon" -> {
                c.drawCircle(12f, 12f, 9f, paint); line(c, 12f, 3f, 12f, 21f, 3f, 12f, 21f, 12f)
            }
            key == "clock" -> {
                // An open two-segment polyline, so the hands are not joined back into a triangle.
                c.drawCircle(12f, 12f, 9f, paint); poly(c, floatArrayOf(12f, 7f, 12f, 12f, 15f, 14f), close = false)
            }
            key == "grid" -> {
                rrect(c, 3f, 3f, 21f, 21f, 2f)
                line(c, 9f, 3f, 9f, 21f, 15f, 3f, 15f, 21f); line(c, 3f, 9f, 21f, 9f, 3f, 15f, 21f, 15f)
            }
            key == "globe" -> {
                c.drawCircle(12f, 12f, 9f, paint); line(c, 3f, 12f, 21f, 12f); c.drawOval(8f, 3f, 16f, 21f, paint)
            }
            key == "shapes" -> {
                poly(c, floatArrayOf(7f, 4f, 11f, 11f, 3f, 11f))
                c.drawCircle(17f, 7f, 3.5f, paint)
                rrect(c, 4f, 14f, 11f, 21f, 1f)
                poly(c, floatArrayOf(17f, 13f, 21f, 17f, 17f, 21f, 13f, 17f))
            }
            key == "lock" -> {
                rrect(c, 5f, 11f, 19f, 21f, 2f)
                // With startAngle 180 and sweep 180 the arc starts at the oval's left point (8,
                // 8), which is where the path already is, and runs over the top to (16, 8), so no
                // extra joining line appears.
                val p = Path(); p.moveTo(8f, 11f); p.lineTo(8f, 8f)
                p.arcTo(8f, 4f, 16f, 12f, 180f, 180f, false); p.lineTo(16f, 11f)
                c.drawPath(p, paint)
            }
            key == "play" -> {
                // Filled, so the triangle is solid instead of an outline.
                paint.style = Paint.Style.FILL; poly(c, floatArrayOf(8f, 5f, 19f, 12f, 8f, 19f))
            }
            key == "up" -> {
                paint.strokeWidth = 2.6f; poly(c, floatArrayOf(6f, 15f, 12f, 9f, 18f, 15f), close = false)
            }
            key == "back" -> {
                paint.strokeWidth = 2.4f; poly(c, floatArrayOf(15f, 6f, 9f, 12f, 15f, 18f), close = false)
            }
            key == "image" -> {
                rrect(c, 3f, 5f, 21f, 19f, 2f); c.drawCircle(9f, 10f, 2f, paint)
                poly(c, floatArrayOf(21f, 16f, 16f, 11f, 8f, 19f), close = false)
            }
            key == "person" -> {
                c.drawCircle(12f, 8f, 4f, paint)
                val p = Path(); p.moveTo(4f, 21f)
                p.cubicTo(5.5f, 17f, 8.5f, 15f, 12f, 15f)
                p.cubicTo(15.5f, 15f, 18.5f, 17f, 20f, 21f)
                c.drawPath(p, paint)
            }
            key == "cake" -> {
                rrect(c, 3f, 9f, 21f, 21f, 2f)
                line(c, 3f, 14f, 21f, 14f, 12f, 9f, 12f, 5f)
                line(c, 7.5f, 9f, 7.5f, 6f, 16.5f, 9f, 16.5f, 6f)
            }
            key == "starline" -> {
                val path = Path()
                // Ten vertices alternate between an outer radius 9.5 and an inner radius 4.2, 36
                // degrees apart, starting at -90 degrees, which points up because y grows
                // downward. For i = 0 the point is (12, 3); for i = 1 it is about (14.47, 9.1).
                for (i in 0 until 10) {
                    val rad = if (i % 2 == 0) 9.5f else 4.2f
                    val ang = Math.toRadians((-90 + i * 36).toDouble())
                    val x = 12f + (rad * Math.cos(ang)).toFloat()
                    val y = 12.5f + (rad * Math.sin(ang)).toFloat()
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close(); c.drawPath(path, paint)
            }
            key == "apps" -> {
                rrect(c, 3f, 3f, 10f, 10f, 2f); rrect(c, 14f, 3f, 21f, 10f, 2f)
                rrect(c, 3f, 14f, 10f, 21f, 2f); rrect(c, 14f, 14f, 21f, 21f, 2f)
            }
            key == "check" -> {
                poly(c, floatArrayOf(20f, 6f, 9f, 17f, 4f, 12f), close = false)
            }
            key == "eyeoff" -> {
                c.drawOval(2f, 6f, 22f, 18f, paint)
                c.drawCircle(12f, 12f, 3f, paint)
                line(c, 3f, 3f, 21f, 21f)
            }
            key == "belloff" -> {
                val p = Path(); p.moveTo(6f, 17f); p.lineTo(6f, 10f)
                p.arcTo(6f, 4f, 18f, 16f, 180f, 180f, false); p.lineTo(18f, 17f)
                c.drawPath(p, paint)
                line(c, 4f, 17f, 20f, 17f, 10f, 20.5f, 14f, 20.5f)
                line(c, 3f, 3f, 21f, 21f)
            }
            key == "gear" -> {
                c.drawCircle(12f, 12f, 3.2f, paint); c.drawCircle(12f, 12f, 7f, paint)
                // Eight spokes every 45 degrees run from the outer ring at radius 7 out to 9.5,
                // e.g. i = 0 draws from (19, 12) to (21.5, 12).
                for (i in 0 until 8) {
                    val a = Math.toRadians(i * 45.0)
                    c.drawLine((Math.cos(a) * 7.0).toFloat() + 12f, (7.0 * Math.sin(a)).toFloat() + 12f,
                        (Math.cos(a) * 9.5).toFloat() + 12f, (9.5 * Math.sin(a)).toFloat() + 12f, paint)
                }
            }
            key == "trash" -> {
                line(c, 3f, 6f, 21f, 6f); poly(c, floatArrayOf(8f, 6f, 8f, 4f, 16f, 4f, 16f, 6f), close = false)
                poly(c, floatArrayOf(6f, 6f, 7f, 20f, 17f, 20f, 18f, 6f), close = false)
            }
            key == "shield" -> {
                poly(c, floatArrayOf(12f, 3f, 20f, 6f, 20f, 12f, 12f, 21f, 4f, 12f, 4f, 6f))
                poly(c, floatArrayOf(9f, 12f, 11f, 14f, 15f, 10f), close = false)
            }
            key == "warn" -> {
                poly(c, floatArrayOf(12f, 3f, 22f, 21f, 2f, 21f))
                // The second segment is only half a unit long; with round caps it shows as a dot
                // under the bar.
                line(c, 12f, 10f, 12f, 14f); line(c, 12f, 17.5f, 12f, 18f)
            }
            key == "chev" -> {
                paint.strokeWidth = 2.4f; poly(c, floatArrayOf(9f, 6f, 15f, 12f, 9f, 18f), close = false)
            }
            key == "home" -> {
                poly(c, floatArrayOf(3f, 11f, 12f, 4f, 21f, 11f), close = false)
                poly(c, floatArrayOf(5f, 10f, 5f, 20f, 19f, 20f, 19f, 10f), close = false)
            }
            key == "tv" -> {
                rrect(c, 3f, 7f, 21f, 19f, 3f)
                poly(c, floatArrayOf(9f, 3f, 12f, 6f, 15f, 3f), close = false)
                // Switched to fill only after the outline and antenna are stroked, so just the
                // play triangle is solid.
                paint.style = Paint.Style.FILL
                poly(c, floatArrayOf(10.5f, 10f, 15f, 13f, 10.5f, 16f))
            }
            key == "tvlogo" -> {
                // TV logo with a filled screen and a white play triangle.
                paint.color = color
                paint.strokeWidth = 1.8f
                // antenna prongs
                poly(c, floatArrayOf(8.4f, 2.4f, 12f, 6f, 15.6f, 2.4f), close = false)
                // feet
                line(c, 6.6f, 20.4f, 6.6f, 22.2f, 17.4f, 20.4f, 17.4f, 22.2f)
                // Order matters: the prongs and feet are stroked first, then the body is filled
                // over them, and the triangle comes last in white so it stays visible on top of
                // the body whatever the tint colour.
                paint.style = Paint.Style.FILL
                c.drawRoundRect(1.8f, 6f, 22.2f, 20.4f, 4.8f, 4.8f, paint)
                paint.color = Color.WHITE
                poly(c, floatArrayOf(10.2f, 9.9f, 15f, 13.2f, 10.2f, 16.5f))
            }
            key == "speaker" -> {
                poly(c, floatArrayOf(4f, 9f, 8f, 9f, 13f, 5f, 13f, 19f, 8f, 15f, 4f, 15f))
                // Both arcs span -55 to +55 degrees around the right side, and useCenter false
                // draws only the curve, giving two sound waves.
                c.drawArc(RectF(12f, 8f, 18f, 16f), -55f, 110f, false, paint)
                c.drawArc(RectF(11f, 4.5f, 21.5f, 19.5f), -55f, 110f, false, paint)
            }
            key == "phone" || key == "hangup" -> {
                // The hangup icon is the phone handset turned 135 degrees about the centre; the
                // rotation is undone by the restore at the end.
                if (key == "hangup") c.rotate(135f, 12f, 12f)
                paint.style = Paint.Style.FILL
                val p = Path(); p.moveTo(6.6f, 10.8f)
                p.cubicTo(8f, 13.6f, 10.4f, 16f, 13.2f, 17.4f)
                p.lineTo(15.4f, 15.2f); p.cubicTo(15.7f, 14.9f, 16.1f, 14.8f, 16.4f, 14.9f)
                p.cubicTo(17.5f, 15.3f, 18.7f, 15.5f, 20f, 15.5f)
                p.cubicTo(20.6f, 15.5f, 21f, 15.9f, 21f, 16.5f)
                p.lineTo(21f, 20f); p.cubicTo(21f, 20.6f, 20.6f, 21f, 20f, 21f)
                p.cubicTo(10.6f, 21f, 3f, 13.4f, 3f, 4f)
                p.cubicTo(3f, 3.4f, 3.4f, 3f, 4f, 3f); p.lineTo(7.5f, 3f)
                p.cubicTo(8.1f, 3f, 8.5f, 3.4f, 8.5f, 4f)
                p.cubicTo(8.5f, 5.3f, 8.7f, 6.5f, 9.1f, 7.6f)
                p.cubicTo(9.2f, 7.9f, 9.1f, 8.3f, 8.9f, 8.6f); p.close()
                c.drawPath(p, paint)
            }
            key == "mic" || key == "micoff" -> {
                rrect(c, 9f, 2f, 15f, 14f, 3f)
                // Angles 0 to 180 sweep clockwise from the right through the bottom, so this is
                // the cradle under the capsule.
                c.drawArc(RectF(5f, 3f, 19f, 17f), 0f, 180f, false, paint)
                line(c, 12f, 17f, 12f, 22f)
                if (key == "micoff") line(c, 3f, 3f, 21f, 21f)
            }
            key == "moon" -> {
                paint.style = Paint.Style.FILL
                // The crescent is the big circle minus an offset circle, drawn filled.
                val p = Path(); p.addCircle(11f, 12f, 9f, Path.Direction.CW)
                val cut = Path(); cut.addCircle(16f, 8f, 8f, Path.Direction.CW)
                p.op(cut, Path.Op.DIFFERENCE); c.drawPath(p, paint)
            }
            key == "star" -> {
                paint.style = Paint.Style.FILL
                val path = Path()
                for (i in 0 until 10) {
                    // Same construction as the outlined star but filled, with slightly larger
                    // radii of 10 and 4.4.
                    val rad = if (i % 2 == 0) 10f else 4.4f
                    val ang = Math.toRadians((-90 + i * 36).toDouble())
                    val x = 12f + (rad * Math.cos(ang)).toFloat()
                    val y = 12.5f + (rad * Math.sin(ang)).toFloat()
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close(); c.drawPath(path, paint)
            }
        }
        // Pairs with the save at the top, so the translate, scale and any rotation do not carry
        // over to later drawing on this canvas.
        c.restore()
    }

    // Draws one line segment per group of four values (x1, y1, x2, y2).
    private fun line(c: Canvas, vararg pts: Float) {
        var i = 0
        // Any trailing values fewer than four are ignored, and an empty call draws nothing.
        while (i + 3 < pts.size) { c.drawLine(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], paint); i += 4 }
    }

    /**
     * Joins the points (x, y pairs) with straight lines and by default closes back to the first
     * point. The first pair is read directly, so at least two values are needed; an odd trailing
     * value is ignored.
     */
    private fun poly(c: Canvas, pts: FloatArray, close: Boolean = true) {
        val p = Path(); p.moveTo(pts[0], pts[1])
        var i = 2
        while (i + 1 < pts.size) { p.lineTo(pts[i], pts[i + 1]); i += 2 }
        if (close) p.close()
        c.drawPath(p, paint)
    }

    /**
     * The single radius r2 is used for both corner radii, so corners are circular.
     */
    private fun rrect(c: Canvas, l: Float, t: Float, r: Float, b: Float, r2: Float) {
        c.drawRoundRect(l, t, r, b, r2, r2, paint)
    }
}
