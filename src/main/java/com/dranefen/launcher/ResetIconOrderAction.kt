/*
 * Callback that clears the saved icon order by storing an empty list, then shows a Done toast.
 */
package com.dranefen.launcher

internal class ResetIconOrderAction(private val activity: ParentActivity) : () -> Unit {
    override fun invoke() {
        Prefs.setIconOrder(activity, listOf())
        activity.toastMsg(activity.tr("Done"))
    }
}
