package com.dranefen.launcher.screentime

import android.widget.TextView
import com.dranefen.launcher.tr
import kotlin.jvm.internal.Ref

// Counts down on screen once a second, then praises and advances to the next
// eye step.
internal class EyeCountdownTask(
    private val counter: TextView,
    private val left: Ref.IntRef,
    private val activity: LockActivity
) : Runnable {
    /**
     * With left = 5 this shows 5,4,3,2,1 and then 0 about a second apart, then stops rescheduling.
     */
    override fun run() {
        counter.text = left.element.toString()
        // At zero it does not decrement or repost, so the task ends here.
        if (left.element <= 0) {
            activity.speaker?.say(activity.tr("All done! Your eyes feel fresh."))
            activity.flow.postDelayed({ activity.nextEyeStep() }, 2500); return
        }
        left.element--
        activity.flow.postDelayed(this, 1000)
    }
}
