package com.dranefen.launcher.screentime

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.SystemClock
import android.widget.TextView
import com.dranefen.launcher.tr

// Counts repetitions off the animation loop (each repeat is one movement).
// After `target` repetitions it praises and advances; later repeats are no-ops.
internal class MoveCountAnimatorListener(
    private val countFrom: Long,
    private val target: Int,
    private val countText: TextView,
    private val activity: LockActivity,
    private val next: TextView
) : AnimatorListenerAdapter() {
    override fun onAnimationRepeat(a: Animator) {
        // Repeats before countFrom fall in the prep window and are ignored, even though the
        // animation is already looping.
        if (SystemClock.elapsedRealtime() < countFrom) return   // prep window: don't count
        // The animation keeps repeating during the 2200 ms delay, so without this guard nextMove
        // could be posted more than once.
        if (BreakFlow.count >= target) return                   // already advancing — guard
        BreakFlow.count++
        countText.text = BreakFlow.count.toString()
        countText.animate().scaleX(1.25f).scaleY(1.25f).setDuration(120)
            .withEndAction { countText.animate().scaleX(1f).scaleY(1f).setDuration(160) }
        // On the final repetition "Great!" replaces the spoken number.
        if (BreakFlow.count >= target) {
            activity.speaker?.say(activity.tr("Great!"))
            next.text = "${activity.tr("Great!")} →"
            activity.flow.postDelayed({ activity.nextMove() }, 2200)
        } else if (BreakFlow.countAloud(activity)) activity.speaker?.say(BreakFlow.count.toString())
    }
}
