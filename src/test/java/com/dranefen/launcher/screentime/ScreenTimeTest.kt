/*
 * Robolectric tests that drive screen time through its screens: the parent settings and moves
 * screens, games counted as play, the lock screen for time up, bedtime and breaks, the break's
 * exercise, water and eye stages, the PIN menu, and calling family from the lock. fresh clears
 * ScreenTime's static state by reflection, zeroes BreakFlow.forBreak and makes Lottie load inline,
 * so each test starts like a newly started app. Time moves only through idle, and lock requests
 * are read from the application's queue of started intents, then built into real LockActivity
 * controllers. pin drives the five-tap PIN dialog and returns the menu it opens, and spoken
 * exposes what a Speaker's engine has said.
 */
package com.dranefen.launcher.screentime

import android.app.Activity
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieTask
import com.dranefen.launcher.ParentActivity
import com.dranefen.launcher.Prefs
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.all
import com.dranefen.launcher.calls.CallStore
import com.dranefen.launcher.calls.FamilyActivity
import com.dranefen.launcher.dialog
import com.dranefen.launcher.games.MentalMathsActivity
import com.dranefen.launcher.idle
import com.dranefen.launcher.tap
import com.dranefen.launcher.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.concurrent.Executor

/**
 * Screen time through its screens. The screen-time classes are instrumented so that their
 * System.currentTimeMillis follows the test's clock, as it follows the looper's clock on a phone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dranefen.launcher.screentime"])
class ScreenTimeTest {
    /**
     * A getter, so every use returns the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun fresh() {
        // ScreenTime is a process-wide object: start each test as a newly started app.
        for ((k, v) in listOf("running" to false, "continuous" to 0, "lastTick" to 0L, "warnedBreak" to false,
            "warnedLimit" to false, "lockVisible" to false, "current" to null))
            // The null receiver works because these fields are static on ScreenTime's class; a
            // wrong field name throws NoSuchFieldException.
            ScreenTime::class.java.getDeclaredField(k).run { isAccessible = true; set(null, v) }
        BreakFlow.forBreak = 0
        LottieTask.EXECUTOR = Executor { it.run() }
    }

    /**
     * Returns the controller rather than the activity, so tests can pause and resume the screen
     * the way Android would.
     */
    private fun <T : Activity> open(c: Class<T>): ActivityController<T> = Robolectric.buildActivity(c).setup()
    private val Activity.shown get() = window.decorView.texts()
    /**
     * The n-th TextView whose text is exactly [t], in view order; by the tests' comments, "−"
     * index 0 is school days, 1 weekends and 2 play time.
     */
    private fun Activity.nth(t: String, n: Int) = window.decorView.all().filter { (it as? TextView)?.text == t }[n]
    /**
     * The Switch whose parent row holds a TextView with [t]; first throws NoSuchElementException
     * if no row matches.
     */
    private fun Activity.switchFor(t: String) = window.decorView.all().first { s ->
        s is Switch && (s.parent as ViewGroup).all().any { (it as? TextView)?.text == t } } as Switch

    /**
     * Decides which default applies in the settings test: 3 h on Saturday or Sunday, 2 h
     * otherwise.
     */
    private fun weekend() = Calendar.getInstance().get(Calendar.DAY_OF_WEEK).let { it == Calendar.SATURDAY || it == Calendar.SUNDAY }

    /** The lock screen the app asked for last, built as Android would. */
    private fun lock(): ActivityController<LockActivity> {
        // Drains every started intent and keeps the last, so later checks only see newer starts;
        // last() throws if nothing was started.
        val i = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertEquals(LockActivity::class.java.name, i.component?.className)
        return Robolectric.buildActivity(LockActivity::class.java, i).setup()
    }
    /**
     * Also drains the queue, so a later lock() only finds intents started after this check.
     */
    private fun noLockAsked() = assertTrue(generateSequence { shadowOf(app).nextStartedActivity }
        .none { it.component?.className == LockActivity::class.java.name })

    /** Five taps on the secret line, the PIN, then the menu. */
    private fun pin(a: Activity, line: String): List<String> {
        // Five taps open the PIN dialog; "1234" is entered into its first EditText and confirmed
        // with OK.
        repeat(5) { a.window.decorView.tap(line) }
        dialog()!!.run { window!!.decorView.all().filterIsInstance<EditText>().first().setText("1234"); tap("OK") }
        // The dialog then showing is expected to be a list AlertDialog; its items are returned as
        // strings, in order.
        val lv = (dialog() as android.app.AlertDialog).listView
        return (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() }
    }

    /** What the speaker has said, once its engine is ready. */
    private fun spoken(s: Speaker): () -> List<String> {
        // Reports the engine as ready first, so speech queued before init goes out.
        s.onInit(TextToSpeech.SUCCESS)
        val tts = Speaker::class.java.getDeclaredField("tts").run { isAccessible = true; get(s) } as TextToSpeech
        // The lambda reads the list again on each call, so callers see phrases spoken after this
        // point.
        return { shadowOf(tts).spokenTextList }
    }

    /**
     * Writes an Int setting through ScreenTime.set, e.g. "weekdayMin" or "bedtimeHour".
     */
    private fun set(k: String, v: Int) = ScreenTime.set(app, k, v)
    /** Plays on until [used] seconds of today's time are used (one second a tick). */
    private fun playUntil(used: Int) = idle((used - ScreenTime.usedSec(app)) * 1000L)

    @Test fun limitSetByTheParentLocksTheOpenGameWhenTimeIsUp() {
        val st = open(ScreenTimeActivity::class.java)
        st.get().window.decorView.tap("1 h")
        // With the limit at 1 h, three taps take school days from 60 to 15, i.e. 15 min per tap.
        repeat(3) { st.get().nth("−", 0).performClick() }      // school days 60 → 15 min
        repeat(11) { st.get().nth("−", 1).performClick() }     // weekends 180 → 15 min
        assertTrue(st.get().shown.toString(), "0 min / 15 min" in st.get().shown)
        st.pause()
        val game = open(MentalMathsActivity::class.java)
        // 13 min 2 s used of 15 leaves 118 s, inside the two-minute warning window but before the
        // limit.
        playUntil(13 * 60 + 2)
        assertTrue("Phone time ends in 2 minutes" in game.get().shown)
        noLockAsked()
        // Two more minutes pass the 15-minute limit; the lock is read once the game has been
        // paused.
        idle(2 * 60_000L)
        game.pause()
        val l = lock().get()
        assertTrue(l.shown.toString(), "That's all for today!" in l.shown)
        assertTrue("Parent: tap 5 times for more time" in l.shown)
        // Back must not close the time-up lock.
        @Suppress("DEPRECATION") l.onBackPressed()
        assertFalse(l.isFinishing)
        // Counting stops at exactly the limit, 900 s, though the game ran past it.
        assertEquals(15 * 60, ScreenTime.usedSec(app))
    }

    @Test fun bedtimeBringsTheNightLock() {
        val st = open(ScreenTimeActivity::class.java)
        // Turns the bedtime lock on; the next line sets bedtime to the current hour so it is
        // already in effect.
        st.get().switchFor("Bedtime lock").performClick()
        set("bedtimeHour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY))   // bedtime is now
        st.pause()
        // Opening and pausing a game is enough to get the night lock requested.
        open(MentalMathsActivity::class.java).pause()
        val l = lock().get()
        assertTrue(l.shown.toString(), "It's bedtime" in l.shown && "DraneFen is sleeping. Sweet dreams!" in l.shown)
        // The night lock stays up after a minute.
        idle(60_000)
        assertFalse(l.isFinishing)
    }

    @Test fun breakAfterPlayTimeRunsItsStagesThenLetsTheKidBack() {
        val st = open(ScreenTimeActivity::class.java)
        repeat(3) { st.get().nth("−", 2).performClick() }      // play time 20 → 5 min
        st.pause()
        val game = open(MentalMathsActivity::class.java)
        // 3 min 2 s of a 5-minute play time leaves 118 s, so the break warning shows.
        playUntil(3 * 60 + 2)
        assertTrue("Break in 2 minutes" in game.get().shown)
        idle(2 * 60_000L)
        game.pause()
        val l = lock().get()
        // A break lock is expected to carry a speaker; speech from here on is read through it.
        val said = spoken(l.speaker!!)
        val stars = Prefs.stars(app)
        var quiet = 0
        // Each move: its name and "Move i of n" show, a 3.5 s spoken intro leaves the count at 0,
        // then one animation play counts one rep.
        for ((i, m) in BreakFlow.moves.withIndex()) {
            assertTrue(l.shown.toString(), "${m.name}!" in l.shown && "Move ${i + 1} of ${BreakFlow.moves.size}" in l.shown)
            val target = BreakFlow.reps(app, m)
            val anim = l.window.decorView.all().filterIsInstance<LottieAnimationView>().single()
            idle(3500)                                          // the spoken intro: no count yet
            assertTrue("0" in l.shown)
            // One rep per loop; Robolectric's animator loops once per play.
            repeat(target) { anim.playAnimation(); idle(2100) }
            assertTrue(l.shown.toString(), "$target" in l.shown && "Great! →" in l.shown)
            if (i == 0) {
                // On the first move, counting aloud says 1 up to target − 1, then "Great!" in
                // place of the last number; e.g. target 3 gives "1", "2", "Great!".
                assertEquals((1 until target).map { "$it" } + "Great!", said().takeLast(target))
                // Turns "Count aloud" off from the moves screen while the break runs; quiet
                // records how much had been said before.
                open(BreakMovesActivity::class.java).get().switchFor("Count aloud").performClick()
                quiet = said().size
            }
            // 2.2 s lets the "Great! →" step move on to the next move.
            idle(2200)
        }
        // After counting aloud is off, the later moves say "Great!" but no bare numbers.
        assertTrue(said().toString(), said().drop(quiet).let { s -> "Great!" in s && s.none { it.all(Char::isDigit) } })
        assertTrue(l.shown.toString(), "You did all ${BreakFlow.moves.size} moves. +1 star!" in l.shown)
        // Finishing every move adds exactly one star.
        assertEquals(stars + 1, Prefs.stars(app))
        l.window.decorView.tap("Next →")
        // Three sips in the water stage are counted aloud as "Gulp! 1", "Gulp! 2" and then "Well
        // done!".
        repeat(3) { l.window.decorView.tap("I took a sip") }
        assertTrue(said().toString(), said().containsAll(listOf("Gulp! 1", "Gulp! 2", "Well done!")))
        idle(1800)
        assertTrue(l.shown.toString(), "Follow the star with your eyes. Keep your head still!" in l.shown)
        // 16.5 s covers the star-following exercise before the blink step.
        idle(16_500)
        assertTrue("Blink fast 10 times!" in l.shown)
        idle(2500)
        val eyes = l.window.decorView.all().filterIsInstance<EyesView>().single()
        // Calls the eyes view's blink callback directly, ten times, as the blink step asks.
        repeat(10) { eyes.onBlink!!() }
        idle(1200)
        assertTrue("Look out of the window, far far away. Count to 20." in l.shown)
        idle(3500 + 20_500)                                 // 20 down to 0, then praise
        assertEquals("All done! Your eyes feel fresh.", said().last())
        // After the eye exercises the break falls back to its rest screen until breakUntil.
        idle(2500)
        assertTrue(l.shown.toString(), "Break time!" in l.shown && "Stretch like a star" in l.shown)
        // breakUntil is compared with uptime, so the wait is the remaining break plus 0.5 s.
        idle(ScreenTime.breakUntil(app) - SystemClock.uptimeMillis() + 500)
        assertTrue(l.isFinishing)
        assertEquals("Break is over. Have fun!", said().last())
        // Resuming the game after the break must not bring a new lock, and no lock reason remains.
        game.resume()
        idle(5000)
        noLockAsked()
        assertNull(ScreenTime.lockReason(app))
    }

    @Test fun pinOnTheLockScreenSkipsTheBreakAddsTimeOrOpensTheParentArea() {
        set("weekdayMin", 0); set("weekendMin", 0)
        // With both limits at 0, opening a game is enough to request the time-up lock.
        open(MentalMathsActivity::class.java).pause()
        var l = lock()
        // The time-up menu has three items; on a break lock, "Skip this break" comes first.
        assertEquals(listOf("+15 min today", "+30 min today", "Open Parent Controls"), pin(l.get(), "Parent: tap 5 times"))
        dialog()!!.tap("+15 min today")
        assertTrue(l.get().isFinishing)
        // Extra time lifts the lock, and extra minutes add up: 15 here, 15 + 30 = 45 later.
        assertEquals(15, ScreenTime.extraMin(app))
        assertNull(ScreenTime.lockReason(app))
        l.pause()

        ScreenTime.startBreak(app)
        l = lock()
        assertEquals("Skip this break", pin(l.get(), "Parent: tap 5 times to skip").first())
        // Opening the parent area starts ParentActivity but leaves the lock screen open.
        dialog()!!.tap("Open Parent Controls")
        assertEquals(ParentActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(l.get().isFinishing)
        pin(l.get(), "Parent: tap 5 times to skip")
        dialog()!!.tap("+30 min today")
        assertTrue(l.get().isFinishing)
        assertEquals(45, ScreenTime.extraMin(app))
        assertNull(ScreenTime.lockReason(app))
        l.pause()

        ScreenTime.startBreak(app)
        l = lock()
        pin(l.get(), "Parent: tap 5 times to skip")
        dialog()!!.tap("Skip this break")
        assertTrue(l.get().isFinishing)
        // Skipping clears breakUntil to 0 and leaves the extra minutes as they were.
        assertEquals(0L, ScreenTime.breakUntil(app))
        assertEquals(45, ScreenTime.extraMin(app))
    }

    @Test fun parentSettingsForScreenTimeAndBreaks() {
        val st = open(ScreenTimeActivity::class.java)
        st.get().window.decorView.tap("+15 min today")
        // The extra 15 min is added to that day's default, 2 h on school days or 3 h at weekends.
        assertTrue(st.get().shown.toString(), "0 min / ${if (weekend()) 3 else 2} h 15 min" in st.get().shown)
        st.get().switchFor("Daily limit").performClick()
        // With the daily limit off, the screen shows only the minutes used and hides the per-day
        // rows.
        assertFalse(ScreenTime.limitOn(app))
        assertTrue("0 min used" in st.get().shown && "School days (Mon–Fri)" !in st.get().shown)
        st.get().nth("+", 0).performClick()                      // play time 20 → 25
        // "10 min" picks the break length.
        st.get().window.decorView.tap("10 min")
        assertEquals(25, ScreenTime.playMin(app)); assertEquals(10, ScreenTime.breakMin(app))

        st.get().window.decorView.tap("Break activity")
        val bm = Robolectric.buildActivity(BreakMovesActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val boxes = { bm.get().window.decorView.all().filterIsInstance<CheckBox>() }
        // Unchecking every box but the first leaves "jumping" as the only move.
        boxes().drop(1).forEach { it.performClick() }
        assertEquals(listOf("jumping"), BreakFlow.MOVES.filter { BreakFlow.moveOn(app, it.id) }.map { it.id })
        // Unchecking the last move is refused with a toast, and the box stays checked.
        boxes().first().performClick()
        assertTrue(boxes().first().isChecked && BreakFlow.moveOn(app, "jumping"))
        assertEquals("Keep at least one move on", ShadowToast.getTextOfLatestToast())
        bm.get().switchFor("Water break").performClick()
        assertFalse(BreakFlow.waterOn(app))
        // "Rest only" hides the list of moves, and the settings screen shows the choice once it
        // resumes.
        bm.get().window.decorView.tap("Rest only")
        assertTrue("MOVES TO USE" !in bm.get().shown)
        bm.pause(); st.pause().resume()
        assertTrue("Rest only" in st.get().shown)

        st.get().window.decorView.tap("Start a break now")
        st.pause()
        val l = lock().get()
        // With a 10-minute rest-only break, the timer starts at 10:00 and reads 9:59 one second
        // later.
        assertTrue(l.shown.toString(), "Break time!" in l.shown && "10:00" in l.shown)
        idle(1000)
        assertTrue(l.shown.toString(), "9:59" in l.shown)
    }

    @Test fun callFamilyFromTheLockWhenCallsAreAllowed() {
        // Adds a family peer, so the time-up lock can offer "Call family".
        CallStore.addPeer(app, CallStore.Peer("p1", "Mum", "s"))
        set("weekdayMin", 0); set("weekendMin", 0)
        open(MentalMathsActivity::class.java).pause()
        val l = lock()
        l.get().window.decorView.tap("Call family")
        l.pause()
        val i = shadowOf(app).nextStartedActivity
        assertEquals(FamilyActivity::class.java.name, i.component?.className)
        val family = Robolectric.buildActivity(FamilyActivity::class.java, i).setup()
        // Three seconds in the family screen request no lock while calls are allowed.
        idle(3000)
        noLockAsked()
        family.pause()

        val st = open(ScreenTimeActivity::class.java)
        // With calls disallowed, the lock hides "Call family" and opening FamilyActivity requests
        // the lock.
        st.get().switchFor("Allow Call family").performClick()
        st.pause()
        // Built without an intent; it still shows the time-up lock.
        Robolectric.buildActivity(LockActivity::class.java).setup().apply {
            assertTrue(get().shown.toString(), "That's all for today!" in get().shown && "Call family" !in get().shown)
        }.pause()
        open(FamilyActivity::class.java)
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun lockPriorityIsBreakThenNightThenTimeUp() {
        set("weekdayMin", 0); set("weekendMin", 0)
        // Bedtime on at hour 0, with the limits at 0 as well; exercise off makes the break rest
        // only.
        ScreenTime.set(app, "bedtimeOn", true); set("bedtimeHour", 0)
        BreakFlow.set(app, "bfExercise", false)
        ScreenTime.startBreak(app)
        val l = lock().get()
        assertTrue("Break time!" in l.shown)
        // Once the five-minute break ends, the lock changes to bedtime, then to time up when
        // bedtime is turned off, without closing in between.
        idle(5 * 60_000L)
        assertTrue(l.shown.toString(), "It's bedtime" in l.shown)
        ScreenTime.set(app, "bedtimeOn", false)
        idle(500)
        assertTrue(l.shown.toString(), "That's all for today!" in l.shown && !l.isFinishing)
        // One extra minute lifts the time-up reason, and the lock closes itself.
        ScreenTime.addExtra(app, 1)
        idle(500)
        assertTrue(l.isFinishing)
        // In parent mode no lock reason applies, even during a break at bedtime.
        CallStore.setMode(app, "parent")
        ScreenTime.startBreak(app); ScreenTime.set(app, "bedtimeOn", true)
        assertNull(ScreenTime.lockReason(app))
    }

    @Test fun dailyLimitFollowsTheDayAndExtraMinutes() {
        set("weekdayMin", 50); set("weekendMin", 70)
        val base = if (weekend()) 70 else 50
        assertEquals(base, ScreenTime.todayLimitMin(app))
        open(MentalMathsActivity::class.java)
        val used = ScreenTime.usedSec(app)
        idle(60_000)
        assertEquals(used + 60, ScreenTime.usedSec(app))
        ScreenTime.addExtra(app, 15); ScreenTime.addExtra(app, 30)
        assertEquals(base + 45, ScreenTime.todayLimitMin(app))
        // secondsLeft is limit × 60 minus seconds used; e.g. base 50 gives 95 × 60 − used − 60.
        assertEquals((base + 45) * 60 - used - 60, ScreenTime.secondsLeft(app))
        set("weekdayMin", 0); set("weekendMin", 0)
        // With both day limits at 0, only the 45 extra minutes remain.
        assertEquals(45 * 60 - used - 60, ScreenTime.secondsLeft(app))
        ScreenTime.set(app, "limitOn", false)
        // With the limit off, secondsLeft is Int.MAX_VALUE and there is no lock reason.
        assertEquals(Int.MAX_VALUE, ScreenTime.secondsLeft(app))
        assertNull(ScreenTime.lockReason(app))
    }

    @Test fun warningsComeBeforeTheLimitAndBeforeABreakOnlyWhenAsked() {
        set("playMin", 5); ScreenTime.set(app, "warnOn", false)
        set("weekdayMin", 3); set("weekendMin", 3)
        // Limit 3 min, play time 5 min, break warnings off.
        val game = open(MentalMathsActivity::class.java).get()
        val banners = { game.shown.count { it == "Finish what you're doing" } }
        // 62 s used of 180 leaves 118 s: the time-up warning shows even with warnOn off, and its
        // banner is gone 8 s later.
        playUntil(62)
        assertTrue("Phone time ends in 2 minutes" in game.shown)
        idle(8000)
        assertEquals(0, banners())
        ScreenTime.addExtra(app, 1)                 // more than 2 min left: the warning is armed again
        playUntil(122)
        // The re-armed warning comes again at 122 s of 240, with exactly one banner on screen.
        assertEquals(1, banners())
        assertTrue("Phone time ends in 2 minutes" in game.shown)
        ScreenTime.addExtra(app, 60)
        playUntil(182)
        assertEquals(0, banners())                  // 3 min of play with break warnings off
        noLockAsked()
    }

    @Test fun exemptScreensNeitherCountNorLock() {
        // Thirty seconds on each of these screens adds nothing to the seconds used.
        for (c in listOf(ParentActivity::class.java, ScreenTimeActivity::class.java, BreakMovesActivity::class.java,
            FamilyActivity::class.java, LockActivity::class.java)) {
            val a = open(c)
            idle(30_000)
            assertEquals(c.simpleName, 0, ScreenTime.usedSec(app))
            a.pause()
        }
        set("weekdayMin", 0); set("weekendMin", 0)
        // With both limits at 0, these screens still request no lock.
        open(ParentActivity::class.java); open(FamilyActivity::class.java); open(BreakMovesActivity::class.java)
        idle(5000)
        noLockAsked()
        // Once calls are disallowed, the family screen is no longer exempt and opening it requests
        // the lock.
        ScreenTime.set(app, "allowCalls", false)
        open(FamilyActivity::class.java)
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
