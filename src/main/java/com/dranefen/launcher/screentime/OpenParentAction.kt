/*
 * Starts ParentActivity without finishing the lock screen, which stays in the back stack beneath
 * it.
 */
package com.dranefen.launcher.screentime

import android.content.Intent
import com.dranefen.launcher.ParentActivity

internal class OpenParentAction(private val activity: LockActivity) : () -> Unit {
    override fun invoke() { activity.startActivity(Intent(activity, ParentActivity::class.java)) }
}
