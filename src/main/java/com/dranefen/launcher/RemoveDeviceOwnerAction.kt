/*
 * Callback that removes device owner status through the activity's kiosk, then re-renders the
 * screen.
 */
package com.dranefen.launcher

internal class RemoveDeviceOwnerAction(private val activity: ParentActivity) : () -> Unit {
    override fun invoke() {
        activity.kiosk.removeDeviceOwner(activity)
        activity.render()
    }
}
