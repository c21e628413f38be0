/*
 * Callback that passes its held activity to robo.setLaterToday when invoked.
 */
package com.dranefen.launcher

import com.dranefen.launcher.guide.Robo

internal class SuggestLaterAction(
    private val robo: Robo,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() = robo.setLaterToday(activity)
}
