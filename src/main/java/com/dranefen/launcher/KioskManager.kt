/*
 * Turns the launcher into a child kiosk through the DevicePolicyManager and the notification
 * Do-Not-Disturb policy, reading its settings from Prefs on every call. applyPolicies is the entry
 * point: it always reapplies quiet mode, and as device owner it rebuilds the lock-task whitelist
 * and, when full is set, adds user restrictions, permission grants, the persistent HOME activity
 * and app hiding. allowTemporarily widens the whitelist only until the next applyPolicies. release
 * reverses the same restriction list, the HOME preference and the hidden apps, and
 * removeDeviceOwner calls release before giving up device-owner status.
 */
package com.dranefen.launcher

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.UserManager
import android.webkit.WebView

/**
 * Everything that turns this launcher into a kiosk. Policy calls that can fail are
 * wrapped in runCatching; quiet mode works without device-owner status, the remaining
 * lockdown only when this app is the device owner.
 */
class KioskManager(private val ctx: Context) {

    private val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    /**
     * The admin component names this app in every policy call below, so it must match the receiver
     * that holds device-owner status.
     */
    private val admin = ComponentName(ctx, KioskAdminReceiver::class.java)

    /**
     * Both applyPolicies and release read this one list, so restrictions added on a full apply are
     * the same ones cleared on release.
     */
    private val restrictions = listOf(
        UserManager.DISALLOW_FACTORY_RESET,
        UserManager.DISALLOW_SAFE_BOOT,
        UserManager.DISALLOW_ADD_USER,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
        UserManager.DISALLOW_UNINSTALL_APPS,
        UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
        UserManager.DISALLOW_USB_FILE_TRANSFER,
        UserManager.DISALLOW_MODIFY_ACCOUNTS
    )

    /**
     * This is re-evaluated on every read, so after clearDeviceOwnerApp later checks see false.
     */
    val isDeviceOwner: Boolean get() = dpm.isDeviceOwnerApp(ctx.packageName)

    /** (Re)assert the lockdown; [full] additionally applies the one-time hardening. */
    fun applyPolicies(full: Boolean) {
        // When kiosk mode is off nothing is applied, quiet mode included; release relies on this
        // by clearing the flag first.
        if (!Prefs.kioskEnabled(ctx)) return
        // Quiet mode is set before the device-owner check, so it is the only part that works
        // without device-owner status.
        setQuietMode(Prefs.quietMode(ctx))

        if (isDeviceOwner) {
            // The launcher itself is always whitelisted and duplicates collapse in the set, so
            // saved apps {a, b} give {launcher, a, b}.
            val pkgs = mutableSetOf(ctx.packageName).apply { addAll(Prefs.allowedApps(ctx)) }
            dpm.setLockTaskPackages(admin, pkgs.toTypedArray())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                // Passing only the HOME flag enables the home button in lock task and leaves the
                // other lock-task features off.
                dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_HOME)
            runCatching { dpm.setStatusBarDisabled(admin, true) }
            runCatching {
                dpm.setKeyguardDisabledFeatures(
                    admin,
                    DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS or
                            DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS
                )
            }

            // A light reapply ends here; the steps below run only when full is true.
            if (!full) return

            // Heavy, one-time hardening.
            restrictions.forEach { runCatching { dpm.addUserRestriction(admin, it) } }

            // Grant the runtime permissions so nothing ever asks the child.
            listOfNotNull(
                Manifest.permission.RECORD_AUDIO,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    Manifest.permission.POST_NOTIFICATIONS else null
            ).forEach {
                // Each grant is tried on its own, so one failing permission does not stop the
                // next.
                runCatching {
                    dpm.setPermissionGrantState(
                        admin, ctx.packageName, it,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                    )
                }
            }

            // Make us the persistent HOME so the home button always lands here.
            val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                // HOME plus DEFAULT match the intent the system sends for the home button, so
                // MainActivity receives it.
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm.addPersistentPreferredActivity(
                admin, filter, ComponentName(ctx, MainActivity::class.java)
            )

            // Hide blocklisted apps (reversible).
            setDistractionsHidden(Prefs.hideDistractions(ctx))
        }
    }

    /**
     * Hide (or reveal) the installed apps matched by [Blocklist], using Device-Owner hidden-apps,
     * which unlike uninstalling is reversible. Hidden packages are remembered in prefs so they can
     * be revealed again. This launcher and the active WebView provider are never hidden.
     */
    fun setDistractionsHidden(hide: Boolean) {
        if (!isDeviceOwner) return
        val pm = ctx.packageManager
        // The WebView entry is null when there is no provider; null matches no package name, so
        // only the launcher is then kept.
        val keep = setOf(ctx.packageName, WebView.getCurrentWebViewPackage()?.packageName)

        if (hide) {
            val browsers = Blocklist.browserPackages(pm)
            // The new set begins from the stored one, so repeated hide calls add to what is
            // already hidden.
            val hidden = Prefs.hiddenApps(ctx).toMutableSet()
            pm.getInstalledApplications(0)
                .map { it.packageName }
                .filter { it !in keep && Blocklist.isBlocked(it, browsers) }
                .forEach { pkg ->
                    if (runCatching { dpm.setApplicationHidden(admin, pkg, true) }.getOrDefault(false))
                        // A package is recorded only when the call returns true; a thrown
                        // exception counts as false, so only apps actually hidden are later
                        // revealed.
                        hidden.add(pkg)
                }
            Prefs.setHiddenApps(ctx, hidden)
        } else {
            // Each stored package is revealed on its own and failures are ignored; the stored set
            // is emptied either way.
            Prefs.hiddenApps(ctx).forEach { runCatching { dpm.setApplicationHidden(admin, it, false) } }
            Prefs.setHiddenApps(ctx, emptySet())
        }
    }

    /**
     * Temporarily let the given packages run under lock-task WITHOUT storing them as permanent
     * whitelist entries. Calling applyPolicies again rebuilds the whitelist from prefs and so
     * drops these again.
     */
    fun allowTemporarily(pkgs: Collection<String>) {
        // Without device-owner status or with kiosk mode off this does nothing.
        if (!isDeviceOwner || !Prefs.kioskEnabled(ctx)) return
        runCatching {
            // The extra packages are merged into the whitelist but never written to prefs, so a
            // later applyPolicies drops them.
            val set = (setOf(ctx.packageName) + Prefs.allowedApps(ctx) + pkgs)
            dpm.setLockTaskPackages(admin, set.toTypedArray())
        }
    }

    // --- Silent / quiet mode (built on the standard notification Do-Not-Disturb policy) ---

    private val nm get() = ctx.getSystemService(NotificationManager::class.java)

    /**
     * Without notification policy access setQuietMode does nothing, both when turning on and when
     * turning off.
     */
    fun canSilence(): Boolean = nm.isNotificationPolicyAccessGranted

    /**
     * Silences notifications through the normal Do-Not-Disturb policy, letting only alarms
     * (and media on P+) through. Needs notification policy access.
     */
    fun setQuietMode(on: Boolean) {
        if (!canSilence()) return
        runCatching {
            if (on) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On P and later these flags suppress every visual effect of blocked
                    // notifications: peek, lights, full-screen intent, status bar, badges, ambient
                    // display and the list.
                    val suppressed = NotificationManager.Policy.SUPPRESSED_EFFECT_FULL_SCREEN_INTENT or
                            NotificationManager.Policy.SUPPRESSED_EFFECT_LIGHTS or
                            NotificationManager.Policy.SUPPRESSED_EFFECT_PEEK or
                            NotificationManager.Policy.SUPPRESSED_EFFECT_STATUS_BAR or
                            NotificationManager.Policy.SUPPRESSED_EFFECT_BADGE or
                            NotificationManager.Policy.SUPPRESSED_EFFECT_AMBIENT or
                            NotificationManager.Policy.SUPPRESSED_EFFECT_NOTIFICATION_LIST
                    // Only alarms and media may break through; the sender values apply only to
                    // call and message categories, which are not allowed here.
                    nm.notificationPolicy = NotificationManager.Policy(
                        NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS or
                                NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA,
                        NotificationManager.Policy.PRIORITY_SENDERS_ANY,
                        NotificationManager.Policy.PRIORITY_SENDERS_ANY,
                        suppressed
                    )
                } else {
                    // Before P only the alarms category is allowed through.
                    nm.notificationPolicy = NotificationManager.Policy(
                        NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS, 0, 0
                    )
                }
                // The policy is stored first so the priority filter takes effect with the rules
                // already in place.
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
            } else {
                // Turning quiet mode off restores the ALL filter but leaves the stored policy as
                // it is.
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            }
        }
    }

    /** Tear everything down so the owner can again use the normal launcher. */
    fun release(activity: Activity) {
        // Clearing the kiosk flag first makes any later applyPolicies return early instead of
        // reasserting the lockdown.
        Prefs.setKioskEnabled(ctx, false)
        // Failures here are ignored so the teardown continues.
        runCatching { activity.stopLockTask() }
        setQuietMode(false)
        if (isDeviceOwner) {
            // Zero clears every disabled keyguard feature set by applyPolicies.
            runCatching { dpm.setKeyguardDisabledFeatures(admin, 0) }
            restrictions.forEach { runCatching { dpm.clearUserRestriction(admin, it) } }
            runCatching { dpm.setStatusBarDisabled(admin, false) }
            // Removes the persistent HOME preference so the user can pick another launcher.
            dpm.clearPackagePersistentPreferredActivities(admin, ctx.packageName)
            // Bring every hidden app back to view.
            setDistractionsHidden(false)
        }
    }

    /** Full removal of device-owner status. */
    fun removeDeviceOwner(activity: Activity) {
        // release runs first, while this app is still device owner, because its policy calls need
        // that status.
        release(activity)
        if (isDeviceOwner) dpm.clearDeviceOwnerApp(ctx.packageName)
    }
}
