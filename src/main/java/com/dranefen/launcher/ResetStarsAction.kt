/*
 * Callback that resets the stars kept in Prefs, then re-renders the activity's screen.
 */
package com.dranefen.launcher

internal class ResetStarsAction(private val activity: ParentActivity) : () -> Unit {
    override fun invoke() {
        Prefs.resetStars(activity)
        activity.render()
    }
}
