package com.dranefen.launcher.screentime

import android.widget.TextView
import kotlin.jvm.internal.Ref

// Counts blinks, speaking each up to 10, then advances to the next eye step.
internal class EyeBlinkAction(
    private val blinks: Ref.IntRef,
    private val counter: TextView,
    private val activity: LockActivity
) : () -> Unit {
    /**
     * Each tap counts one blink, and only the first 10 are spoken.
     */
    override fun invoke() {
        blinks.element++
        counter.text = blinks.element.toString()
        if (blinks.element <= 10 && BreakFlow.countAloud(activity)) activity.speaker?.say(blinks.element.toString())
        // Uses == rather than >=, so the next step is scheduled only once even if tapping
        // continues.
        if (blinks.element == 10) activity.flow.postDelayed({ activity.nextEyeStep() }, 1200)
    }
}
