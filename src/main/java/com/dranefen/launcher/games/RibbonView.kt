package com.dranefen.launcher.games

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

// ---------------------------------------------------------------------------
// Ribbon banner: a rounded label with a drop shadow and notched tails on both sides
// ---------------------------------------------------------------------------

class RibbonView(c: Context, private val text: String, private val face: Int, private val edge: Int) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
        // The text shadow offset is 3 px per dp, so it drops 9 px at density 3.
        setShadowLayer(1f, 0f, 3 * resources.displayMetrics.density, 0x33000000)
    }

    init {
        contentDescription = text
    }

    override fun onDraw(cv: Canvas) {
        val d = resources.displayMetrics.density
        val tail = 26 * d          // horizontal inset of the body, taken up by each tail
        // This leaves 8 dp under the body so the 5 dp shadow offset stays inside the view.
        val bodyH = height - 8 * d
        val tailY = 12 * d         // top edge of the tails
        paint.color = edge
        fun tail(left: Boolean) {
            val p = Path()
            val x0 = if (left) 0f else width.toFloat()
            val dir = if (left) 1f else -1f
            p.moveTo(x0, tailY)
            // Each tail reaches 14 dp past the body inset, so its inner end hides under the body
            // drawn later.
            p.lineTo(x0 + dir * (tail + 14 * d), tailY)
            p.lineTo(x0 + dir * (tail + 14 * d), height.toFloat())
            p.lineTo(x0, height.toFloat())
            // The notch point sits 35% of the inset in from the outer edge, halfway down the tail.
            p.lineTo(x0 + dir * tail * 0.35f, (height + tailY) / 2f)
            p.close()
            cv.drawPath(p, paint)
        }
        // The tails are drawn first so the shadow and body paint over their inner ends.
        tail(true); tail(false)

        val body = RectF(tail, 0f, width - tail, bodyH)
        // The shadow uses the edge colour and is drawn before the face, so only its lower 5 dp
        // shows.
        cv.drawRoundRect(RectF(body.left, body.top + 5 * d, body.right, body.bottom + 5 * d), 14 * d, 14 * d, paint) // drop shadow
        paint.color = face
        cv.drawRoundRect(body, 14 * d, 14 * d, paint)

        // shrink the text by one pixel at a time until it fits, but not below 12 px
        var size = 28 * resources.displayMetrics.scaledDensity
        textPaint.textSize = size
        // Shrinking stops at 12 px even if the text still overflows the body less 20 dp of
        // padding.
        while (textPaint.measureText(text) > body.width() - 20 * d && size > 12f) { size -= 1f; textPaint.textSize = size }
        // Subtracting half of ascent plus descent centres the glyphs vertically in the body.
        cv.drawText(text, width / 2f, bodyH / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
    }
}
