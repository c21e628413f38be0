/*
 * Builds the companion's visuals: a looping Lottie animation whose frame range is picked by mood,
 * and a speech bubble with an optional tag chip, a hear-again button and equal-width reply chips.
 * chikuSay sends text to the activity's shared ChikuFloat stage. If no stage exists, it first
 * creates a temporary one, attaches it and stores it in chiku. chikuCheer instead closes and
 * briefly hides that stage, then puts its own centered layer on the window decor, which fades out
 * and removes itself. Both return early when Robo.on reports the companion off.
 */
package com.dranefen.launcher.guide

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.Palette
import com.dranefen.launcher.WRAP
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.label
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

// === Chiku — the on-device Lottie companion: speech bubbles with an optional
// tag chip, a "hear again" button and quick-reply chips. ===


internal val GREY = Color.parseColor("#EEF0F5")


/**
 * The infinite repeat applies to the segment that playMood sets, so the animation loops only
 * inside that mood's frame range.
 */
fun chikuAnim(c: Context, mood: String = "idle"): LottieAnimationView = LottieAnimationView(c).apply {
    setAnimation("robo.json")
    repeatCount = LottieDrawable.INFINITE // loop forever
    playMood(mood)
}

// Plays the frame segment for the given mood, falling back to "idle".
fun LottieAnimationView.playMood(m: String) {
    // An unknown mood falls back to the idle segment, and getValue throws if SEG has no idle entry
    // either.
    val (s, e) = Robo.SEG[m] ?: Robo.SEG.getValue("idle")
    setMinAndMaxFrame(s, e)
    // Resetting to the segment start makes a mood switch play from its first frame rather than
    // from wherever the old segment stopped.
    frame = s
    playAnimation()
}

/**
 * The bubble colour comes from the tag, so NONE and HOW both get a white bubble. The close
 * callback is used only by the reply chips.
 */
internal fun buildBubble(
    c: Context,
    text: String,
    tag: ChikuTag,
    choices: List<ChikuChoice>,
    onHear: () -> Unit,
    close: () -> Unit,
): LinearLayout = LinearLayout(c).apply {
    orientation = LinearLayout.VERTICAL
    background = rounded(tag.bubble, c.dpF(34f))
    elevation = c.dpF(10f)
    setPadding(c.dp(18), c.dp(14), c.dp(14), c.dp(16))
    addView(LinearLayout(c).apply {
        addView(LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            if (tag != ChikuTag.NONE) {
                addView(c.label(c.tr(tag.label), 12f, tag.chipFg, true).apply {
                    background = rounded(tag.chipBg, c.dpF(999f))
                    setPadding(c.dp(10), c.dp(3), c.dp(10), c.dp(3))
                }, LinearLayout.LayoutParams(WRAP, WRAP).apply { bottomMargin = c.dp(6) })
            }
            addView(c.label(text, 17f, Palette.INK, true).apply { setLineSpacing(0f, 1.1f) })
        }, LinearLayout.LayoutParams(0, WRAP, 1f))
        addView(FrameLayout(c).apply {
            background = rounded(Color.parseColor("#F1EFFF"), c.dpF(16f))
            contentDescription = c.tr("Hear again")
            addView(IconView(c, "speaker", Palette.PURPLE), FrameLayout.LayoutParams(c.dp(16), c.dp(16), Gravity.CENTER))
            setOnClickListener { onHear() }
        }, LinearLayout.LayoutParams(c.dp(32), c.dp(32)).apply { leftMargin = c.dp(8) })
    })
    if (choices.isNotEmpty()) {
        addView(LinearLayout(c).apply {
            // Weight 1 gives every chip an equal share of the row, and chips after the first lose
            // 8 dp to the gap. For example, three chips share the row width minus 16 dp.
            choices.forEachIndexed { i, ch ->
                addView(TextView(c).apply {
                    this.text = ch.text
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    // Grey chips get dark text, coloured chips white text.
                    setTextColor(if (ch.color == GREY) Palette.INK else Color.WHITE)
                    background = rounded(ch.color, c.dpF(999f))
                    setOnClickListener {
                        // close is invoked before the choice's own action runs.
                        close()
                        ch.onTap()
                    }
                }, LinearLayout.LayoutParams(0, c.dp(46), 1f).apply { if (i > 0) leftMargin = c.dp(8) })
            }
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = c.dp(12) })
    }
}


fun KidActivity.chikuSay(
    text: String,
    mood: String = "talk",
    tag: ChikuTag = ChikuTag.NONE,
    choices: List<ChikuChoice> = emptyList(),
    autoHideMs: Long = 0,
    after: String = "idle",
): (() -> Unit)? {
    // A null return tells the caller the companion is off and nothing was shown.
    if (!Robo.on(this)) return null
    // A stage made here is flagged temporary and stored in chiku, so later calls reuse it instead
    // of creating another.
    val stage = (chiku ?: ChikuFloat(this).also { it.temporary = true; chiku = it })
    // This attaches only when root has no parent, because Android throws if a view that already
    // has a parent is added again.
    if (stage.root.parent == null) stage.attach()
    return stage.say(text, mood, tag, choices, autoHideMs, after)
}


// Centered celebration moment. Shows the cheer animation with a bubble for a few
// seconds, then hides ITS OWN layer (not the shared stage). Returns false if off /
// the decor view is not a ViewGroup.
fun KidActivity.chikuCheer(text: String): Boolean {
    if (!Robo.on(this)) return false
    // The cheer layer is added straight to the decor, so a decor view that is not a ViewGroup ends
    // the call with false.
    val decor = window.decorView as? ViewGroup ?: return false

    // The shared stage stays hidden for 3000 ms, about the layer's 2800 ms display plus its 250 ms
    // fade.
    chiku?.closeBubble()
    chiku?.hideForAWhile(3000)

    val anim = chikuAnim(this, "cheer")

    val group = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(24), 0, dp(24), 0)
        // The hear-again button speaks even when Robo.talks is false. Its close callback is empty
        // because no choices are passed.
        addView(buildBubble(this@chikuCheer, text, ChikuTag.NONE, emptyList(), { ChikuVoice.speak(this@chikuCheer, text) }, {}), LinearLayout.LayoutParams(MATCH, WRAP))
        addView(TailView(this@chikuCheer, Color.WHITE, 2), LinearLayout.LayoutParams(dp(26), dp(16)))
        addView(anim, LinearLayout.LayoutParams(dp(150), dp(188)).apply { topMargin = dp(6) })
    }
    val layer = FrameLayout(this).apply { addView(group, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER)) }
    decor.addView(layer, FrameLayout.LayoutParams(MATCH, MATCH))

    // Starting at half scale and fully transparent lets the 300 ms animation pop the group into
    // view.
    group.scaleX = 0.5f; group.scaleY = 0.5f; group.alpha = 0f
    group.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(300)
    // Speech starts on its own only when talking is enabled.
    if (Robo.talks(this)) ChikuVoice.speak(this, text)
    // Auto-dismiss THIS layer only — the shared stage persists.
    layer.postDelayed({
        // Removal waits for the end action, so the view stays in the decor until the fade has
        // finished.
        layer.animate().alpha(0f).setDuration(250).withEndAction { decor.removeView(layer) }
    }, 2800L)
    return true
}
