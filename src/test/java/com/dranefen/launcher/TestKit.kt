package com.dranefen.launcher

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Shared test helpers: what a screen shows, tapping by text, the dialog in front, the clock. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun View.texts(): List<String> = all().filter { it.visibility == View.VISIBLE }
    .mapNotNull { (it as? TextView)?.text?.toString()?.takeIf { t -> t.isNotBlank() } ?: it.contentDescription?.toString() }

/** The view showing [text] (exactly, else as a part), climbing to the one that takes the tap. */
fun View.find(text: String): View {
    val views = all().filter { it.visibility == View.VISIBLE }
    val v = views.firstOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
        ?: views.first { (it as? TextView)?.text?.contains(text) == true || it.contentDescription?.contains(text) == true }
    var c: View? = v
    while (c != null && !c.isClickable) c = c.parent as? View
    return c ?: v
}

fun View.tap(text: String) { find(text).performClick(); idle() }

fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

/** Taps a dialog's list item or button by its text. */
fun Dialog.tap(text: String) {
    val lv = (this as? AlertDialog)?.listView
    val i = (0 until (lv?.adapter?.count ?: 0)).firstOrNull { lv!!.adapter.getItem(it).toString().contains(text) }
    if (i != null) lv!!.performItemClick(null, i, i.toLong()) else window!!.decorView.find(text).performClick()
    idle()
}

/** Installs another app on the phone, with a launcher icon. */
fun installApp(pkg: String, name: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply { packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = name } })
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The phone's device-policy service: Robolectric's, which also gives device ownership up when asked. */
@Implements(DevicePolicyManager::class)
class PhoneDevicePolicy : ShadowDevicePolicyManager() {
    @Implementation protected fun clearDeviceOwnerApp(pkg: String) { setDeviceOwner(null) }
}
