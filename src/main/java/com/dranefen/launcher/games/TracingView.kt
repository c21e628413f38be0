package com.dranefen.launcher.games

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

/**
 * Pen practice view:
 * - A faint cursive guide letter with a dashed outline shows what to write,
 *   between ceiling, median, base and bottom lines.
 * - The child's finger strokes are drawn as ink on top.
 *
 * Coverage (0..1) is tracked with a grid "paint" mask so level passing never
 * depends on perfectly straight strokes.
 */
class TracingView(context: Context) : View(context) {

    /** Called on finger-up with (coverage 0..1, messy). */
    var onStroke: ((Float, Boolean) -> Unit)? = null

    private var text = "a"

    /**
     * Old ink and counters are cleared first. If the view has no size yet, rebuild does nothing
     * and onSizeChanged builds the mask later.
     */
    fun setText(t: String) { text = t; clear(); rebuild() }

    /**
     * Declared before inkPaint, whose initializer reads it. The setter only runs on later
     * assignments.
     */
    var inkColor = Color.parseColor("#6C5CE7")
        set(v) { field = v; inkPaint.color = v; invalidate() }

    private val density = context.resources.displayMetrics.density
    private val cursive = Typeface.create("cursive", Typeface.NORMAL)
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = cursive; color = Color.parseColor("#E6E1F7")
    }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = cursive; style = Paint.Style.STROKE; strokeWidth = 2f * density
        color = Color.parseColor("#A29BFE")
        pathEffect = DashPathEffect(floatArrayOf(6f * density, 6f * density), 0f)
    }
    private val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 14f * density
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        color = inkColor
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2f * density; color = Color.parseColor("#74B9FF")
    }
    private val midPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2f * density; color = Color.parseColor("#FAB1A0")
        pathEffect = DashPathEffect(floatArrayOf(10f * density, 8f * density), 0f)
    }

    private var baseline = 0f
    private var ascLine = 0f
    private var midLine = 0f
    private var descLine = 0f
    private var textX = 0f

    // level-passing model: cell paint mask + stray-sample ratio
    private var gridW = 0; private var gridH = 0
    private var targets = 0
    private var cellTarget = IntArray(0)   // -1, or index of the letter cell it lands in
    private var covered = BooleanArray(0)
    private var samples = 0; private var offSamples = 0
    /** fraction of drawn samples allowed off the letter before a stroke counts as messy */
    var messyLimit = 0.35f

    /** the child's drawn strokes */
    private val ink = Path()
    /**
     * 8dp per cell, and never under 4 px, so coverage counts cells, not pixels.
     */
    private val gridScale get() = (8f * density).toInt().coerceAtLeast(4)

    fun clear() {
        ink.reset(); covered.fill(false); samples = 0; offSamples = 0; invalidate()
    }

    /**
     * A letter with no target cells reports 0.
     */
    fun coverage(): Float =
        if (targets == 0) 0f else covered.count { it }.toFloat() / targets

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = rebuild()

    private fun rebuild() {
        if (width == 0 || height == 0) return
        // fit a standard-height letter between the lines
        var size = height * 0.62f
        guidePaint.textSize = size
        val maxW = width * 0.90f
        val tw = guidePaint.measureText(text)
        // With height 500 and width 500 the size starts at 310. A 600 px wide measurement shrinks
        // it to 310 × 450 / 600 = 232.5.
        if (tw > maxW) size *= maxW / tw
        guidePaint.textSize = size
        outlinePaint.textSize = size
        inkPaint.strokeWidth = maxOf(10f * density, size * 0.07f)

        val fm = guidePaint.fontMetrics
        // center the text block between the drawable area
        val textH = fm.descent - fm.ascent
        // Ascent is negative, so the ascent-to-descent box ends up vertically centered.
        baseline = (height - textH) / 2f - fm.ascent
        textX = (width - guidePaint.measureText(text)) / 2f

        // guide lines: ceiling = ascent top, median above baseline, bottom below baseline
        ascLine = baseline + fm.ascent * 0.85f
        midLine = baseline + fm.ascent * 0.42f
        descLine = baseline + fm.descent * 0.9f

        // build the target paint mask: letter pixels rasterized on a coarse grid
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
        // Drawing a copy in opaque black keeps the faint guide colour from failing the alpha test
        // and leaves guidePaint unchanged.
        Canvas(bmp).drawText(text, textX, baseline, Paint(guidePaint).apply { color = Color.BLACK })
        val gs = gridScale
        // The extra column and row cover partial edge cells. The x/y check below skips points past
        // the view.
        gridW = width / gs + 1; gridH = height / gs + 1
        cellTarget = IntArray(gridW * gridH) { -1 }
        var n = 0
        for (gy in 0 until gridH) for (gx in 0 until gridW) {
            val x = gx * gs; val y = gy * gs
            // Each cell samples one pixel. Letter cells get compact indices 0..n-1 into covered,
            // and the rest stay -1.
            if (x < width && y < height && Color.alpha(bmp.getPixel(x, y)) > 128) {
                cellTarget[gy * gridW + gx] = n++
            }
        }
        bmp.recycle()
        targets = n
        covered = BooleanArray(n)
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(Color.WHITE)
        // four note-lines: ceiling / median (dash) / baseline / bottom
        c.drawLine(0f, ascLine, width.toFloat(), ascLine, linePaint)
        c.drawLine(0f, midLine, width.toFloat(), midLine, midPaint)
        // The colour is switched for the baseline and restored for the bottom line, so the next
        // frame's ceiling line is light again.
        c.drawLine(0f, baseline, width.toFloat(), baseline, linePaint.apply {
            color = Color.parseColor("#0984E3") })
        c.drawLine(0f, descLine, width.toFloat(), descLine, linePaint.apply {
            color = Color.parseColor("#74B9FF") })
        // letter: faint fill + traceable outline = the guide
        c.drawText(text, textX, baseline, guidePaint)
        c.drawText(text, textX, baseline, outlinePaint)
        // the child's ink
        c.drawPath(ink, inkPaint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val radius = (inkPaint.strokeWidth * 0.9f)
        fun sample(x: Float, y: Float) {
            samples++
            // cells within the pen radius get covered; cells within the leeway count as near
            val pr = radius * 2.2f   // generous leeway for small kid fingers
            val gs = gridScale
            val cx = (x / gs).toInt(); val cy = (y / gs).toInt()
            // The +1 makes up for truncating to whole cells.
            val reach = (pr / gs).toInt() + 1
            var hit = false
            // Before the first rebuild the grid is empty, so every sample counts as off the
            // letter.
            for (gy in (cy - reach).coerceAtLeast(0)..(cy + reach).coerceAtMost(gridH - 1))
                for (gx in (cx - reach).coerceAtLeast(0)..(cx + reach).coerceAtMost(gridW - 1)) {
                    val idx = cellTarget[gy * gridW + gx]
                    if (idx >= 0) {
                        val dx = gx * gs - x; val dy = gy * gs - y
                        val d2 = dx * dx + dy * dy
                        // on-paper = near the letter (cell center within the leeway)
                        if (d2 <= pr * pr) hit = true
                        if (d2 <= radius * radius) covered[idx] = true
                    }
                }
            if (!hit) offSamples++
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { ink.moveTo(e.x, e.y); sample(e.x, e.y) }
            MotionEvent.ACTION_MOVE -> {
                // Historical points are sampled too, so fast strokes don't skip cells between
                // events.
                for (i in 0 until e.historySize) {
                    ink.lineTo(e.getHistoricalX(i), e.getHistoricalY(i))
                    sample(e.getHistoricalX(i), e.getHistoricalY(i))
                }
                ink.lineTo(e.x, e.y); sample(e.x, e.y)
            }
            MotionEvent.ACTION_UP -> {
                // Counts accumulate across strokes until clear(). A stroke with 20 or fewer
                // samples is never messy. 30 samples with 12 off gives 0.4 > 0.35, which is messy.
                val messy = samples > 20 && offSamples.toFloat() / samples > messyLimit
                onStroke?.invoke(coverage(), messy)
            }
        }
        invalidate()
        // Returning true keeps MOVE and UP events coming after DOWN.
        return true
    }
}
