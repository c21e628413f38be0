package com.dranefen.launcher.screentime

import android.widget.LinearLayout
import android.widget.TextView
import com.dranefen.launcher.tr
import kotlin.jvm.internal.Ref

// One sip: capped at 3, fills the glass, pops "Gulp!", and moves on after
// the 3rd sip.
internal class WaterSipAction(
    private val glass: WaterGlassView,
    private val gulp: TextView,
    private val activity: LockActivity,
    private val btn: Ref.ObjectRef<TextView?>,
    private val dots: LinearLayout
) : () -> Unit {
    override fun invoke() {
        // Taps after the third sip are ignored, so the stage advance is posted only once.
        if (BreakFlow.sips >= 3) return
        BreakFlow.sips++
        glass.setSips(BreakFlow.sips)
        LockActivity.paintWaterDots(dots, activity)
        // Resetting alpha and scale first makes "Gulp!" pop again from small on every sip; the
        // fade's start delay stays on the view's animator, so it is cleared for the pop.
        gulp.alpha = 0f; gulp.scaleX = 0.6f; gulp.scaleY = 0.6f
        gulp.animate().setStartDelay(0).alpha(1f).scaleX(1f).scaleY(1f).setDuration(220)
            .withEndAction { gulp.animate().alpha(0f).setStartDelay(700).setDuration(300) }
        // The same check after incrementing catches the third sip itself.
        if (BreakFlow.sips >= 3) {
            activity.speaker?.say(activity.tr("Well done!"))
            (btn.element ?: throw UninitializedPropertyAccessException("lateinit property btn has not been initialized"))
                .text = activity.tr("Well done!")
            // The delay gives "Well done!" time to be spoken before the next stage.
            activity.flow.postDelayed({ activity.go(BreakFlow.afterMoves(activity, BreakFlow.Stage.WATER)) }, 1800)
        } else {
            // The button shows the next sip, so after sip 1 it reads "(2 of 3)".
            activity.speaker?.say("${activity.tr("Gulp!")} ${BreakFlow.sips}")
            (btn.element ?: throw UninitializedPropertyAccessException("lateinit property btn has not been initialized"))
                .text = String.format(activity.tr("I took a sip (%d of 3)"), BreakFlow.sips + 1)
        }
    }
}
