/*
 * Handles the broadcast that PackageInstaller sends back for an install session. When the user
 * must approve, it opens the system confirmation screen. Otherwise it reports success or failure
 * to Updater.installDone for the package named in the "pkg" extra, and it ignores broadcasts that
 * lack that extra.
 */
package com.dranefen.launcher.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Receives the PackageInstaller result for app installs. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val pkg = i.getStringExtra("pkg") ?: return
        // A missing status defaults to failure, so the else branch reports it.
        val st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (st) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val ui = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                runCatching {
                    // NEW_TASK is needed to start an activity from a receiver context; runCatching
                    // drops a failed launch, and nothing is reported to Updater in this case.
                    c.startActivity(ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                Updater.installDone(c, pkg, i.getBooleanExtra("isNew", false), true, null)
            else -> {
                val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // When the installer sends no message, the text becomes "status " followed by the
                // code.
                Updater.installDone(c, pkg, false, false,
                    msg ?: "status $st")
            }
        }
    }
}
