package com.dranefen.launcher.guide

import android.animation.ObjectAnimator
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr
import kotlin.math.abs

/**
 * The floating companion Chiku.
 *
 * Sits on top of a KidActivity's decor view. Drag, snap to an edge, remember
 * where, speak, animate; and own the speech bubble shown beside it.
 *
 * When [temporary] is true, Chiku detaches itself shortly after its bubble closes.
 */
class ChikuFloat(private val act: KidActivity) {

    private val context: Context = act
    val root = FrameLayout(context)
    private val body = FrameLayout(context)
    private val anim = chikuAnim(context, "idle")
    private val wDp = SIZES[size(context)]
    /**
     * Height follows width in fixed proportion with integer division, e.g. 70 gives 88.
     */
    private val hDp = wDp * 293 / 233
    private var bubble: View? = null
    /** Disappear right after the next speech closes. Set by the caller. */
    var temporary = false

    private var side = sharedPrefs.getInt("fSide", 1)          // 0 = left, 1 = right
    private var yFrac = sharedPrefs.getFloat("fY", 0.6f)
    private var mood = "idle"
    private val hover: ObjectAnimator

    init {
        body.addView(View(context).apply {
            background = rounded(0x2E141830, context.dpF(999f)); alpha = .6f
        }, FrameLayout.LayoutParams(context.dp(wDp * 6 / 10), context.dp(10), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        body.addView(anim, FrameLayout.LayoutParams(context.dp(wDp), context.dp(hDp)))
        body.contentDescription = context.tr("Chiku")
        root.addView(body, FrameLayout.LayoutParams(context.dp(wDp), context.dp(hDp + 8)))

        hover = ObjectAnimator.ofFloat(anim, "translationY", 0f, -context.dpF(8f)).apply {
            duration = 1200; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; start()
        }

        var downX = 0f; var downY = 0f; var startX = 0f; var startY = 0f; var dragging = false
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        body.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = v.x; startY = v.y; dragging = false }
                MotionEvent.ACTION_MOVE -> {
                    // Moves within touch slop still count as a tap; once a drag starts, the bubble
                    // closes.
                    if (!dragging && (abs(e.rawX - downX) > slop || abs(e.rawY - downY) > slop)) {
                        dragging = true; closeBubble()
                    }
                    if (dragging) {
                        v.x = (startX + e.rawX - downX).coerceIn(0f, (root.width - v.width).toFloat())
                        v.y = (startY + e.rawY - downY).coerceIn(0f, (root.height - v.height).toFloat())
                    }
                }
                MotionEvent.ACTION_UP -> if (dragging) snap() else { v.performClick(); act.onChikuTap() }
            }
            // Consuming every event keeps MOVE and UP coming to this listener.
            true
        }
        // Re-place Chiku whenever the root's size changes.
        root.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
            if (r - l != orr - ol || b - t != ob - ot) place(false)
        }
    }

    /** Put Chiku on the screen. */
    fun attach() {
        val decor = act.window.decorView as? ViewGroup ?: return
        if (root.parent == null) decor.addView(root, FrameLayout.LayoutParams(MATCH, MATCH))
        root.post { place(false) }
    }

    fun detach() {
        closeBubble()
        (root.parent as? ViewGroup)?.removeView(root)
    }

    private val sharedPrefs get() = context.getSharedPreferences("dranefen_robo", Context.MODE_PRIVATE)
    private fun margin() = context.dp(10).toFloat()

    private fun place(animate: Boolean) {
        // Zero width means no layout yet; attach and the layout listener call again.
        if (root.width == 0) return
        val x = if (side == 0) margin() else root.width - body.width - margin()
        val y = yFrac * (root.height - body.height)
        if (animate) body.animate().x(x).y(y).setDuration(220) else { body.x = x; body.y = y }
        // Mirror Chiku when it points from the right edge.
        anim.scaleX = if (mood == "point" && side == 1) -1f else 1f
    }

    private fun snap() {
        // Side is picked by which half of root holds Chiku's center.
        side = if (body.x + body.width / 2 < root.width / 2) 0 else 1
        // The divisor is at least 1 so a body as tall as root cannot divide by zero. Example: y
        // 300, root 1000, body 200 gives 300 / 800 = 0.375, kept within 0.05 to 0.95.
        yFrac = (body.y / (root.height - body.height).coerceAtLeast(1)).coerceIn(.05f, .95f)
        sharedPrefs.edit().putInt("fSide", side).putFloat("fY", yFrac).apply()
        place(true)
    }

    /** Play another Lottie mood; mirrored when pointing from the right edge. */
    fun mood(m: String) {
        mood = m
        anim.playMood(m)
        // Set here too, since place() does not run on a mood change.
        anim.scaleX = if (m == "point" && side == 1) -1f else 1f
    }

    fun bubbleOpen() = bubble != null

    /** Fade out and remove the bubble and go back to idle; a temporary Chiku then detaches. */
    fun closeBubble() {
        bubble?.let { b ->
            bubble = null
            b.animate().alpha(0f).setDuration(160).withEndAction { root.removeView(b) }
            if (mood != "idle") mood("idle")
            // After 400 ms, detach only if no new bubble opened in the meantime.
            if (temporary) root.postDelayed({ if (bubble == null) detach() }, 400)
        }
    }

    /**
     * Show a speech bubble beside the robot. ONE at a time: a new bubble
     * replaces the old, so bubbles never stack.
     * Returns a close function; closing from the bubble or auto-hide
     * all end the same way.
     */
    fun say(text: String, talkMood: String, tag: ChikuTag, choices: List<ChikuChoice>,
            autoHideMs: Long, after: String): () -> Unit {
        closeBubble()
        if (root.width == 0) {
            // Nothing measured yet; wait for the first layout.
            root.post { say(text, talkMood, tag, choices, autoHideMs, after) }
            return { closeBubble() }
        }
        val m = margin().toInt()
        val bw = root.width - body.width - m * 3

        // Declared before the card so the card's close callback can reach it; until it is
        // reassigned below it does nothing.
        var close: () -> Unit = {}
        val card = buildBubble(context, text, tag, choices, { speak(text, talkMood, after) }, { close() })
        val wrap = FrameLayout(context)
        // Measure the card at its final width so the bubble and its tail can be placed.
        wrap.addView(card, FrameLayout.LayoutParams(bw - context.dp(12), ViewGroup.LayoutParams.WRAP_CONTENT,
            if (side == 1) Gravity.START else Gravity.END))
        card.measure(
            View.MeasureSpec.makeMeasureSpec(bw - context.dp(12), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val cardH = card.measuredHeight
        val drumY = body.y + body.height * 0.4f
        // Aligns the point 55% down the card with a point 40% down Chiku, then keeps the card
        // inside the vertical margins; maxOf keeps the upper bound from falling below the lower
        // when the card is nearly as tall as the screen.
        val top = (drumY - cardH * 0.55f).coerceIn(2 * margin(), maxOf((root.height - cardH - m * 2).toFloat(), 2 * margin()))
        // The tail stays between 22dp and 40dp above the card's bottom; maxOf keeps the upper
        // bound from falling below the lower on short cards.
        val tailTop = (drumY - top - context.dp(12)).coerceIn(context.dp(22).toFloat(), maxOf((cardH - context.dp(40)).toFloat(), context.dp(22).toFloat()))
        val tail = TailView(context, tag.bubble, if (side == 1) 1 else 0)
        wrap.addView(tail, FrameLayout.LayoutParams(context.dp(14), context.dp(24),
            if (side == 1) Gravity.END else Gravity.START).apply { topMargin = tailTop.toInt() })
        root.addView(wrap, FrameLayout.LayoutParams(bw, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The bubble goes on the side away from the screen edge Chiku sits on.
        wrap.x = if (side == 1) body.x - bw - m / 2f else body.x + body.width + m / 2f
        wrap.y = top
        wrap.scaleX = .8f; wrap.scaleY = .8f; wrap.alpha = 0f
        // Grow from the edge next to Chiku at the tail's height.
        wrap.pivotX = if (side == 1) bw.toFloat() else 0f; wrap.pivotY = tailTop
        wrap.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(240)
        bubble = wrap

        // Only the bubble this call created may be closed, so a late auto-hide or stale close from
        // an earlier say never dismisses a newer bubble.
        close = { if (bubble === wrap) closeBubble() }
        speak(text, talkMood, after)
        if (autoHideMs > 0) wrap.postDelayed({ close() }, autoHideMs)
        return close
    }

    private fun speak(text: String, talkMood: String, after: String) {
        mood(talkMood)
        // Switch to the after mood only if a bubble is still open.
        if (Robo.talks(context)) ChikuVoice.speak(context, text) { if (bubble != null) mood(after) }
        else root.postDelayed({ if (bubble != null) mood(after) }, 900L + text.length * 55L)
    }

    /** Briefly hide the robot itself. */
    fun hideForAWhile(ms: Long) {
        body.animate().alpha(0f).setDuration(150)
        body.postDelayed({ body.animate().alpha(1f).setDuration(200) }, ms)
    }

    companion object {
        val SIZES = intArrayOf(56, 70, 88, 108)
        /**
         * Indexed in step with SIZES.
         */
        val SIZE_NAMES = listOf("Small", "Medium", "Large", "Extra large")
        fun size(c: Context) = c.getSharedPreferences("dranefen_robo", Context.MODE_PRIVATE)
            .getInt("fSize", 1).coerceIn(0, SIZES.size - 1)
        fun setSize(c: Context, i: Int) =
            c.getSharedPreferences("dranefen_robo", Context.MODE_PRIVATE).edit().putInt("fSize", i).apply()
    }
}
