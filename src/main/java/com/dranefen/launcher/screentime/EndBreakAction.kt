package com.dranefen.launcher.screentime

// Ends the break and closes the lock screen.
internal class EndBreakAction(private val activity: LockActivity) : () -> Unit {
    /**
     * The break ends before the lock screen closes.
     */
    override fun invoke() { ScreenTime.endBreak(activity); activity.finish() }
}
