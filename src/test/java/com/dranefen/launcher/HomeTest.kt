/*
 * Robolectric tests that drive MainActivity on a 360×640 dp screen with the PhoneDevicePolicy
 * shadow. They cover the first-run question, what the home shows and opens, drag arranging, the
 * lock's tap gesture and PIN, PIN lockouts, back handling, and Hindi text and speech. Most tests
 * start through home(), which sets the child mode first so no first-run dialog appears. They then
 * read the screen with texts and act with find, tap and drag from TestKit. Time is moved forward
 * with idle so posted work and animations run, and assertions read the results back from Prefs,
 * CallStore and PinReset.
 */
package com.dranefen.launcher

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.ComponentName
import android.speech.tts.TextToSpeech
import android.view.DragEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.Locale
import com.dranefen.launcher.calls.CallStore
import com.dranefen.launcher.calls.ParentPhoneActivity
import com.dranefen.launcher.games.SudokuActivity
import com.dranefen.launcher.guide.ChikuVoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** The launcher's home: first run, pages and dock, arranging, the secret entrance, back, Hindi. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp", shadows = [PhoneDevicePolicy::class])
class HomeTest {
    /**
     * The application context handed to the stores and to Speaker.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun home(): MainActivity {
        // Setting the mode before the activity is built skips the "Who will use this phone?"
        // question; idle(100) lets posted start-up work run.
        CallStore.setMode(app, "child")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(100) }
    }

    /** Picks [from] up by a long press and lets it go over [to], through the window's drag path. */
    private fun MainActivity.drag(from: String, to: View, x: Float = to.width / 2f, y: Float = to.height / 2f) {
        val root = window.decorView
        root.find(from).performLongClick()
        // The target's window position plus the offset: e.g. a view at (100, 200) that is 80×60
        // gets a default drop at (140, 230).
        val at = IntArray(2).also { to.getLocationInWindow(it) }
        // The events are built by hand and sent through the view root in the order of a drag:
        // started, a location over the target, drop, ended.
        for ((action, px, py) in listOf(Triple(DragEvent.ACTION_DRAG_STARTED, 0f, 0f),
            Triple(DragEvent.ACTION_DRAG_LOCATION, at[0] + x, at[1] + y), Triple(DragEvent.ACTION_DROP, at[0] + x, at[1] + y),
            Triple(DragEvent.ACTION_DRAG_ENDED, 0f, 0f))) {
            root.viewRootImpl.dispatchDragEvent(DragEvent.obtain(action, px, py, 0f, 0f, 0, null, null, null, null, null, false))
            // Lets handlers posted by each event run before the next one arrives.
            idle(10)
        }
        idle(100)
    }

    @Test fun firstRunAsksWhoUsesThePhone() {
        val kid = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ask = dialog() as AlertDialog
        assertEquals("Who will use this phone?", shadowOf(ask).title)
        ask.tap("My child")
        assertTrue("Hi Champ!" in kid.window.decorView.texts())
        assertEquals("child", CallStore.mode(app))

        // Clearing the mode makes the next launch ask again.
        CallStore.setMode(app, "")
        val parent = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dialog()!!.tap("Me, a parent")
        // Choosing the parent starts ParentPhoneActivity and finishes the home.
        assertEquals(ParentPhoneActivity::class.java.name, shadowOf(parent).nextStartedActivity.component!!.className)
        assertTrue(parent.isFinishing)

        // A device-owner phone is the child's: no question.
        CallStore.setMode(app, "")
        // With this app as device owner, the launch sets the child mode itself and shows the
        // child's home.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, KioskAdminReceiver::class.java))
        val owned = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("child", CallStore.mode(app))
        assertTrue("Hi Champ!" in owned.window.decorView.texts())
    }

    @Test fun homeShowsActivitiesApprovedAppsDockAndStarsAndOpensThem() {
        // Both apps are allowed, but only Kids Paint must appear.
        installApp("org.example.paint", "Kids Paint"); installApp("com.android.chrome", "Chrome")
        Prefs.setAllowedApps(app, setOf("org.example.paint", "com.android.chrome"))
        Prefs.addStars(app, 3)
        val a = home()
        val shown = a.window.decorView.texts()
        assertTrue(shown.containsAll(listOf("Hi Champ!", "TODAY'S CHALLENGE", "3", "Kids Paint", "Sudoku")))
        assertFalse("Chrome" in shown)                              // a browser never reaches the home screen
        assertEquals(2, shown.count { it == "Cursive" })            // its page and the dock (first four by default)
        a.window.decorView.tap("Sudoku")
        assertEquals(SudokuActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.window.decorView.tap("Kids Paint")
        // A third-party app is checked by its package, while an activity of this app is checked by
        // its class.
        assertEquals("org.example.paint", shadowOf(a).nextStartedActivity.`package`)
    }

    @Test fun arrangingDropsIconsOnIconsPagesAndTheDock() {
        val a = home()
        fun pager() = a.window.decorView.all().filterIsInstance<PagedScrollView>().single()   // new after each drop
        // The pager is looked up again after every drop, because each drop replaces it.
        pager().goTo(1, false); idle(50)
        // [A,B,C]: A dropped on C lands after it, C dropped on A before it.
        a.drag("Memory", a.window.decorView.find("Cursive"))
        assertEquals(listOf("act:memory", "act:cursive", "act:abcd"), Prefs.iconOrder(a).take(3))
        assertTrue("Done" in a.window.decorView.texts())
        // Cursive at index 1 is dropped onto Maths at index 3, a later icon, so it lands after
        // Maths, and ABCD and Maths each move up one place.
        a.drag("Cursive", a.window.decorView.find("Maths"))
        assertEquals(listOf("act:memory", "act:abcd", "act:maths", "act:cursive"), Prefs.iconOrder(a).take(4))
        // Onto the empty end of the second page.
        pager().goTo(2, false); idle(50)
        // Strip child 2 is the page view for page index 2. The drop goes 10 px above its bottom
        // edge, below its icons.
        val page2 = pager().strip.getChildAt(2)
        a.drag("Tables", page2, y = page2.height - 10f)
        assertEquals("act:tables", Prefs.iconOrder(a).last())
        // From there onto the empty end of the full first page: its last cell, 12 to a page here.
        pager().goTo(1, false); idle(50)
        val page1 = pager().strip.getChildAt(1)
        a.drag("Tables", page1, y = page1.height - 10f)
        // indexOf counts from 0, so 11 is the twelfth and last cell of that page.
        assertEquals(11, Prefs.iconOrder(a).indexOf("act:tables"))
        // Onto a dock icon: it replaces that favourite; the dock keeps at most four.
        val dock = a.window.decorView.all().last { (it as? TextView)?.text == "IQ Tests" }.parent as View
        a.drag("Tables", dock)
        // Tables took the place of IQ Tests. Favourites are stored without the "act:" prefix.
        assertEquals(listOf("cursive", "abcd", "maths", "tables"), Prefs.favourites(a))
        a.window.decorView.tap("Done")
        // The Done button may stay in the tree, so only a shown one counts.
        assertFalse("Done" in a.window.decorView.texts().filter { a.window.decorView.find(it).isShown })

        // With "Child can move icons" off, a long press does nothing.
        Prefs.setChildArrange(a, false)
        // performLongClick returns false because no handler took the press.
        assertFalse(a.window.decorView.find("Sudoku").performLongClick())
    }

    @Test fun fiveQuickTapsOnTheLockAskThePinThatOpensTheParentArea() {
        val a = home()
        val lock = a.window.decorView.find("Parent controls")
        // Four taps 300 ms apart and then a 3 s pause, so the next single tap starts a new count
        // and opens nothing.
        repeat(4) { lock.performClick(); idle(300) }
        idle(3000)
        lock.performClick()                                       // too slow: a new count begins
        assertNull(dialog())
        // Together with the lone tap above, these four make five quick taps, which opens the PIN
        // dialog.
        repeat(4) { lock.performClick(); idle(300) }
        val pin = dialog()!!
        pin.window!!.decorView.all().filterIsInstance<EditText>().single().setText("1234")
        pin.tap("OK")
        assertEquals(ParentActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun wrongPinsLockForLongerAndTheResetCodeStaysUnknown() {
        val a = home()
        fun tries(pin: String) {
            a.askPin {}
            dialog()!!.window!!.decorView.all().filterIsInstance<EditText>().single().setText(pin)
            dialog()!!.tap("OK")
        }
        // Each of the first four wrong tries shows "Wrong PIN" and is dismissed before the next
        // one.
        repeat(4) { tries("9999"); assertTrue("Wrong PIN" in dialog()!!.window!!.decorView.texts()); dialog()!!.dismiss() }
        tries("9999")                                            // the fifth wrong try locks for 30 s
        // The range allows for a second passing between the lock and the check.
        assertTrue(PinReset.waitSeconds(a) in 29L..30L)
        // Each further wrong try raises the wait to 60, 120 and then 300 s, and it stays at 300.
        for (secs in listOf(60L, 120L, 300L, 300L)) { PinReset.wrong(a); assertTrue("$secs", PinReset.waitSeconds(a) in secs - 1..secs) }
        // While locked, askPin must show the wait message and never run its callback.
        a.askPin { error("opened while locked") }
        assertTrue(dialog()!!.window!!.decorView.texts().any { it.startsWith("Too many wrong tries. Try again in") })
        PinReset.right(a)
        assertEquals(0L, PinReset.waitSeconds(a))
        // "Forgot PIN?" asks the reset code; a wrong one is refused and counts as a wrong try.
        a.forgotPin()
        dialog()!!.window!!.decorView.all().filterIsInstance<EditText>().single().setText("ABCD-1234")
        dialog()!!.tap("Next")
        assertTrue("That code doesn't match. Check it and try again." in dialog()!!.window!!.decorView.texts())
        // check rejects 1234 as a reset code.
        assertFalse(PinReset.check("1234"))
    }

    @Test fun backLeavesEditModeThenGoesToTheFirstPageAndNeverLeaves() {
        val a = home()
        val pager = a.window.decorView.all().filterIsInstance<PagedScrollView>().single()
        pager.goTo(2, false); idle(50)
        // The long press enters edit mode, which shows Done.
        a.window.decorView.find("Tables").performLongClick()
        // The first back only leaves edit mode and keeps page 2.
        @Suppress("DEPRECATION") a.onBackPressed(); idle(50)
        assertFalse(a.window.decorView.find("Done").isShown)
        assertEquals(2, pager.page)
        @Suppress("DEPRECATION") a.onBackPressed()
        val screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        // Sixty 16 ms frames, about one second; drawing each frame lets the smooth scroll advance.
        repeat(60) { idle(16); a.window.decorView.draw(Canvas(screen)) }   // the frames of the smooth scroll
        assertEquals(0, pager.page)
        // Back scrolls to page 0 but never finishes the home activity.
        assertFalse(a.isFinishing)
    }

    @Test fun hindiShowsOnTheHomeScreenAndTheSpeakerReadsAloudWhenOn() {
        Prefs.setLang(app, "hi")
        val shown = home().window.decorView.texts()
        // On failure, the message lists everything that was shown.
        assertTrue(shown.toString(), "नमस्ते Champ!" in shown && "आज की चुनौती" in shown)

        ChikuVoice.stop()                                         // Chiku isn't talking over it
        // Makes hi-IN available in the shadow engine so Speaker can switch it to Hindi.
        ShadowTextToSpeech.addLanguageAvailability(Locale("hi", "IN"))
        // onInit is called directly with SUCCESS, as the engine would call it after starting.
        val s = Speaker(app).also { it.onInit(TextToSpeech.SUCCESS) }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        s.say("3 × 4 = ?")
        // The expected Hindi reading of "3 × 4 = ?", double spaces included.
        assertEquals("3  गुणा  4  बराबर कितना?", tts.lastSpokenText)
        assertEquals("hi", tts.currentLanguage.language)
        Prefs.setReadAloud(app, false)
        // With read-aloud off, say speaks nothing, so the last spoken text is unchanged.
        s.say("Hello"); assertEquals("3  गुणा  4  बराबर कितना?", tts.lastSpokenText)   // off: silent
        // force speaks even with read-aloud off, and english keeps the text as given.
        s.say("Hello", force = true, english = true); assertEquals("Hello", tts.lastSpokenText)
    }
}
