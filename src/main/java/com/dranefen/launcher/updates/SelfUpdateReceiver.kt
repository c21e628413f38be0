/*
 * Acts only on the broadcast for this app's own package being replaced: it re-arms the updater
 * jobs, starts the call service again and reopens the main launcher screen. The last two steps are
 * wrapped separately, so a failure starting the call service does not stop the launcher from
 * reopening.
 */
package com.dranefen.launcher.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dranefen.launcher.MainActivity
import com.dranefen.launcher.calls.CallService

/**
 * After the app itself has been replaced by an update, re-schedules the
 * updater, makes sure the call service runs and brings the launcher back up.
 */
class SelfUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // Re-arm the updater jobs.
        Updater.schedule(c)
        // Make sure the call service is running again.
        runCatching { CallService.ensure(c) }
        // Bring the launcher back to the front.
        runCatching {
            c.startActivity(Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
