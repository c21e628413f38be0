/*
 * Horizontal pager: pages are children of strip, each stretched to this view's width whenever the
 * size changes. The current page is derived from scrollX by rounding, and onPageChanged fires only
 * when that number changes. Flings are suppressed; on finger up or cancel, snap compares the drag
 * with the scroll position saved at touch down and calls goTo, which scrolls to a clamped page.
 */
package com.dranefen.launcher

import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import kotlin.math.roundToInt

/** A horizontally paging strip of equal-width pages (one child — a page). */
class PagedScrollView(context: Context) : HorizontalScrollView(context) {

    /**
     * Holds the pages; callers add children here, and pageCount is simply its child count.
     */
    val strip = LinearLayout(context)
    /**
     * Set only by the scroll listener, so after goTo it changes once the scroll actually reaches
     * the new page.
     */
    var page: Int = 0
        private set
    var onPageChanged: ((Int) -> Unit)? = null
    val pageCount: Int get() = strip.childCount

    init {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        overScrollMode = OVER_SCROLL_NEVER
        addView(strip, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setOnScrollChangeListener { _, x, _, _, _ ->
            if (width > 0) {
                // Rounds to the nearest page: with width 1000, x 1499 gives page 1 and x 1500
                // gives page 2.
                val p = (x.toFloat() / width).roundToInt()
                if (p != page) {
                    page = p
                    onPageChanged?.invoke(p)
                }
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        for (i in 0 until strip.childCount) {
            strip.getChildAt(i).layoutParams.width = w
        }
        strip.requestLayout()
        // Posted so the scroll runs after the new layout, keeping the same page in view at the new
        // width.
        post { scrollTo(page * w, 0) }
    }

    /** Flinging is disabled; touch paging snaps one page at a time. */
    override fun fling(velocityX: Int) { /* paging handled by snap below */ }

    fun goTo(p: Int, animate: Boolean = true) {
        // Clamps to a valid page; with no pages the range is 0..0 and the target is 0.
        val target = p.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        val x = target * width
        if (animate) smoothScrollTo(x, 0) else scrollTo(x, 0)
    }

    private var downX = 0f
    private var downScroll = 0
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Down is also recorded here because when a child takes the touch, this view only sees the
        // down through interception.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.x
            downScroll = scrollX
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.x
            downScroll = scrollX
        }
        val r = super.onTouchEvent(ev)
        // Snapping on cancel too keeps the strip from resting between pages when the gesture is
        // taken away.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            snap(ev.x - downX)
        }
        return r
    }

    private fun snap(dx: Float) {
        if (width == 0) return
        // Base is the page where the gesture started, so one swipe moves at most one page.
        val base = (downScroll.toFloat() / width).roundToInt()
        // A drag past 18% of the width turns the page: with width 1000, dx of -200 goes to base+1,
        // while dx of 150 falls back to the nearest page.
        val threshold = width * 0.18f
        val target = when {
            dx < -threshold -> base + 1
            dx > threshold -> base - 1
            else -> (scrollX.toFloat() / width).roundToInt()
        }
        goTo(target)
    }
}
