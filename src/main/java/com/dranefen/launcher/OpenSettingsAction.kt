/*
 * Settings callback: while kiosk mode is on it only shows a toast asking to unlock first;
 * otherwise it opens the system Settings screen.
 */
package com.dranefen.launcher

import android.content.Intent
import android.provider.Settings

internal class OpenSettingsAction(
    private val kioskOn: Boolean,
    private val activity: ParentActivity,
) : () -> Unit {
    override fun invoke() {
        if (kioskOn) {
            activity.toastMsg(activity.tr("Unlock the phone first (button at the top)"))
        } else {
            activity.startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }
}
