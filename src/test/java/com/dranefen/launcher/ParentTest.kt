/*
 * Drives the parent settings screen and the wallpaper screen under Robolectric, with the
 * PhoneDevicePolicy shadow in place, by tapping rows by their visible text and answering the
 * dialogs they open. It then checks where the results landed: Prefs, Levels, the device policy
 * service, the notification manager and the user restrictions. Each tap and each dialog answer
 * idles the main looper, so every assertion sees the screen after the click has been handled.
 * Tests that need kiosk powers first make the app device owner through the shadow policy manager,
 * and every test builds its own ParentActivity.
 */
package com.dranefen.launcher

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.UserManager
import android.provider.MediaStore
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.SeekBar
import com.dranefen.launcher.updates.UpdatesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The parent area: every row of ParentActivity and the wallpaper screen, and the kiosk behind them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneDevicePolicy::class])
class ParentTest {
    /**
     * Getters rather than stored values, so each access reads the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    /**
     * The KioskAdminReceiver component is the admin handed to every DevicePolicyManager call and
     * made device owner in the kiosk tests.
     */
    private val admin get() = ComponentName(app, KioskAdminReceiver::class.java)

    /**
     * setup() runs create, start and resume, so the rows are laid out before anything is tapped.
     */
    private fun parent() = Robolectric.buildActivity(ParentActivity::class.java).setup().get()
    /**
     * Matches exact text first and then a substring, and climbs to the nearest clickable ancestor,
     * so tapping a row's label clicks the row.
     */
    private fun ParentActivity.tap(row: String) = window.decorView.tap(row)
    /**
     * Fills the first EditText of the dialog in front; with no dialog showing, the !! throws.
     */
    private fun field(text: String) = dialog()!!.window!!.decorView.all().filterIsInstance<EditText>().first().setText(text)
    /**
     * The label is the last package segment, e.g. "org.example.paint" gives "paint", which is the
     * text the approved-apps list is expected to show.
     */
    private fun install(pkg: String) = installApp(pkg, pkg.substringAfterLast('.'))

    /**
     * The rows are answered in order, because dialog() returns the topmost showing dialog and an
     * unanswered one would catch the next tap.
     */
    @Test fun childRowsSetNameAgeLanguageReadAloudLevelsAndStars() {
        val p = parent()
        p.tap("Name"); field("  "); dialog()!!.tap("Save")
        assertEquals("Champ", Prefs.childName(p))                  // a blank name stays "Champ"
        p.tap("Name"); field("Asha"); dialog()!!.tap("Save")
        p.tap("Age")
        // single() fails if the age dialog ever holds more than one picker; the value is set
        // directly instead of scrolling.
        dialog()!!.window!!.decorView.all().filterIsInstance<NumberPicker>().single().value = 9
        dialog()!!.tap("Save")
        assertTrue("9 years · Achiever" in p.window.decorView.texts())
        // One tap is expected to leave it off, so reading aloud starts on.
        p.tap("Read questions aloud")
        assertFalse(Prefs.readAloud(p))
        // Choosing a game opens a second dialog with a picker on top of the games list.
        p.tap("Game levels"); dialog()!!.tap("Maths")
        dialog()!!.window!!.decorView.all().filterIsInstance<NumberPicker>().single().value = 5
        dialog()!!.tap("Save")
        assertEquals(5, Levels.level(p, "maths"))
        // After the level is saved, the games list is still the dialog in front, so it is closed
        // before the next row.
        dialog()!!.dismiss()
        // addStars only writes the count; render() redraws so the Stars row shows it before the
        // reset.
        Prefs.addStars(p, 7); p.render()
        p.tap("Stars earned"); dialog()!!.tap("Yes")
        assertTrue("0 · Reset" in p.window.decorView.texts())      // redrawn at once
        p.tap("Language"); dialog()!!.tap("हिन्दी")
        assertTrue("हिन्दी" in p.window.decorView.texts() && "Asha" in p.window.decorView.texts())
    }

    /**
     * The wallpaper screen saves its settings and closes; the parent screen's favourites dialog
     * caps picks at four; the arrange rows start the launcher in arrange mode or clear the saved
     * order.
     */
    @Test fun homeScreenRowsWallpaperFavouritesArrangeAndResetLayout() {
        val w = Robolectric.buildActivity(WallpaperActivity::class.java).setup().get()
        w.window.decorView.tap("Space")
        w.window.decorView.tap("Choose photo")
        // Pops the photo-picker request so that receiveResult can answer that exact intent.
        val pick = shadowOf(w).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.action)
        // A real 40×40 PNG is written, so the screen has an image it can decode from the returned
        // file Uri.
        val photo = File(app.cacheDir, "kid.png").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(w).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        w.window.decorView.all().filterIsInstance<SeekBar>().single().progress = 30
        w.window.decorView.tap("Show big clock")
        w.window.decorView.tap("Save wallpaper")
        // Tapping "Space" is expected to store preset 1 alongside the photo; the dim of 30 comes
        // from the slider, and the clock was turned off by its tap.
        assertTrue(Prefs.wallUsePhoto(w) && Prefs.wallDim(w) == 30 && !Prefs.showClock(w) && Prefs.wallPreset(w) == 1)
        assertTrue(w.isFinishing)

        val p = parent()
        p.tap("Favourites")
        val favs = dialog() as AlertDialog
        // The toast count is taken now, so only toasts caused by the picks below are compared.
        val toasts = ShadowToast.shownToastCount()
        favs.tap("Cursive"); favs.tap("Sudoku")                     // the first four are ticked: a fourth pick is kept
        assertEquals(toasts, ShadowToast.shownToastCount())
        favs.tap("Tables")                                          // a fifth is refused and unticked
        assertEquals("Only 4 fit on the home screen", ShadowToast.getTextOfLatestToast())
        assertFalse(favs.listView.isItemChecked(Acts.all.indexOfFirst { it.id == "tables" }))
        favs.tap("Save")
        // Cursive's tap unticked it and Sudoku took the fourth place, leaving exactly four ids.
        assertEquals(listOf("abcd", "maths", "iq", "sudoku"), Prefs.favourites(p))
        p.tap("Arrange icons")
        val arrange = shadowOf(p).nextStartedActivity
        // The launcher must be opened with arrange=true rather than as a plain home screen.
        assertTrue(arrange.getBooleanExtra("arrange", false) && arrange.component!!.className == MainActivity::class.java.name)
        p.tap("Child can move icons")
        assertFalse(Prefs.childArrange(p))
        // Seeds a non-empty order so that the reset has something to clear.
        Prefs.setIconOrder(p, listOf("act:tv", "act:abcd"))
        p.tap("Reset icon layout"); dialog()!!.tap("Yes")
        assertEquals(emptyList<String>(), Prefs.iconOrder(p))
    }

    /**
     * Needs device ownership for lock-task packages and hidden apps, and notification-policy
     * access for the interruption filter.
     */
    @Test fun appsAndSafetyRowsApproveAppsHideDistractionsSilenceAndChangePin() {
        // Chrome and TikTok are expected among the apps the distraction row hides; surf is turned
        // into a browser by the filter below.
        install("org.example.paint"); install("com.android.chrome"); install("com.zhiliaoapp.tiktok"); install("org.example.surf")
        // Any app with a BROWSABLE https VIEW filter counts as a browser and is kept out of the
        // approved list.
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("org.example.surf", "org.example.surf.Main"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        shadowOf(dpm).setDeviceOwner(admin)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        val p = parent()
        p.tap("Approved learning apps")
        // Reads labels straight from the adapter, so items below the visible area are counted too.
        val offered = (dialog() as AlertDialog).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
        assertEquals(listOf("paint"), offered)                     // browsers (any app that opens https) and blocked apps never
        dialog()!!.tap("paint"); dialog()!!.tap("Save")
        assertEquals(setOf("org.example.paint"), Prefs.allowedApps(p))
        // The lock-task list holds this launcher plus every approved app.
        assertTrue(dpm.getLockTaskPackages(admin).toSet() == setOf(p.packageName, "org.example.paint"))

        p.tap("Hide browsers, YouTube & social")                   // on by default: off reveals them
        assertFalse(Prefs.hideDistractions(p))
        // A second tap turns hiding back on, which hides the apps through the policy manager.
        p.tap("Hide browsers, YouTube & social")
        assertTrue(dpm.isApplicationHidden(admin, "com.android.chrome") && dpm.isApplicationHidden(admin, "com.zhiliaoapp.tiktok"))
        assertFalse(dpm.isApplicationHidden(admin, "org.example.paint"))
        // The first tap lets everything through, so blocking starts on; the second puts the
        // priority-only filter back.
        p.tap("Block notifications")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, app.getSystemService(NotificationManager::class.java).currentInterruptionFilter)
        p.tap("Block notifications")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, app.getSystemService(NotificationManager::class.java).currentInterruptionFilter)

        p.tap("Change PIN")
        // The first two fields are the new PIN and its confirmation.
        val (a, b) = dialog()!!.window!!.decorView.all().filterIsInstance<EditText>()
        a.setText("123"); b.setText("123"); dialog()!!.tap("Save")
        // Three digits is below the four-digit minimum.
        assertEquals("PIN must be 4–8 digits", ShadowToast.getTextOfLatestToast())
        p.tap("Change PIN")
        dialog()!!.window!!.decorView.all().filterIsInstance<EditText>().let { it[0].setText("4321"); it[1].setText("4322") }
        dialog()!!.tap("Save")
        assertEquals("PINs don't match", ShadowToast.getTextOfLatestToast())
        p.tap("Change PIN")
        dialog()!!.window!!.decorView.all().filterIsInstance<EditText>().forEach { it.setText("4321") }
        dialog()!!.tap("Save")
        // The new PIN passes and 1234 no longer does.
        assertTrue(Prefs.checkPin(p, "4321") && !Prefs.checkPin(p, "1234"))
        p.tap("Apps & updates")
        assertEquals(UpdatesActivity::class.java.name, shadowOf(p).nextStartedActivity.component!!.className)
    }

    /**
     * Kiosk policies are applied as device owner; the unlock row lifts them and finishes the
     * screen, the relock reapplies them, and removing the owner clears both the kiosk and its
     * restrictions.
     */
    @Test fun kioskLocksAsDeviceOwnerUnlocksAndGivesOwnershipUp() {
        shadowOf(dpm).setDeviceOwner(admin)
        KioskManager(app).applyPolicies(true)
        val um = app.getSystemService(UserManager::class.java)
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET) && um.hasUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA))
        // With no approved apps, the lock-task list is just this launcher.
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())

        val p = parent()
        p.tap("Android Settings")
        // While the kiosk is on, the settings row only shows a toast.
        assertEquals("Unlock the phone first to change Android settings", ShadowToast.getTextOfLatestToast())
        p.tap("Unlock phone for maintenance"); dialog()!!.tap("Yes")
        assertFalse(Prefs.kioskEnabled(p) || um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(p.isFinishing)

        // A new screen is built because unlocking finished the previous one.
        val q = parent()
        assertTrue("Kids mode is OFF" in q.window.decorView.texts())
        q.tap("Android Settings")
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(q).nextStartedActivity.action)
        q.tap("Lock phone again")
        assertTrue(Prefs.kioskEnabled(q) && um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))

        val r = parent()
        // Removing ownership goes through PhoneDevicePolicy.clearDeviceOwnerApp, which sets the
        // owner to null.
        r.tap("Remove Device Owner"); dialog()!!.tap("Yes")
        assertFalse(dpm.isDeviceOwnerApp(app.packageName) || Prefs.kioskEnabled(r) || um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
    }
}
