/*
 * Adds 30 extra via ScreenTime, ends the break, then closes the lock screen.
 */
package com.dranefen.launcher.screentime

internal class AddExtra30AndEndAction(private val activity: LockActivity) : () -> Unit {
    override fun invoke() { ScreenTime.addExtra(activity, 30); ScreenTime.endBreak(activity); activity.finish() }
}
