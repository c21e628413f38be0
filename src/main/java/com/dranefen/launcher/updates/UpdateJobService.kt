/*
 * Runs Updater.runAuto on its own thread when the scheduled job starts, then reports completion
 * and asks for a reschedule if the check failed or threw.
 */
package com.dranefen.launcher.updates

import android.app.job.JobParameters
import android.app.job.JobService

/** Runs the automatic update check on a background thread. */
class UpdateJobService : JobService() {
    override fun onStartJob(p: JobParameters): Boolean {
        Thread {
            val ok = runCatching { Updater.runAuto(this) }.getOrDefault(false)
            jobFinished(p, !ok) // reschedule on failure
        }.start()
        // Returning true tells the system the work continues until jobFinished is called;
        // onStopJob's true asks for a retry if the job is stopped early.
        return true
    }
    override fun onStopJob(p: JobParameters): Boolean = true
}
