/*
 * Callback that releases kiosk mode through the activity's kiosk, then re-renders the screen.
 */
package com.dranefen.launcher

internal class ReleaseKioskAction(private val activity: ParentActivity) : () -> Unit {
    override fun invoke() {
        activity.kiosk.release(activity)
        activity.render()
    }
}
