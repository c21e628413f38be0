/*
 * Robolectric tests that drive the Chiku guide through real activities: dragging and tapping the
 * floating helper, the daily suggestion on the home screen, hints and explanations in the Tables
 * quiz, the level-up cheer, the voice settings on the parent page, and the counters Robo keeps in
 * shared preferences. Each test starts from setUp, which makes Lottie load synchronously, pauses
 * the choreographer, clears ChikuVoice's fields by reflection and sets CallStore to child mode.
 * Helpers open an activity and idle, read the visible texts and send synthetic touch streams. play
 * advances the clock in 50 ms steps so animations move frame by frame, and stamp builds the date
 * part of preference keys for earlier days.
 */
package com.dranefen.launcher.guide

import android.app.Activity
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieTask
import com.dranefen.launcher.MainActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.ParentActivity
import com.dranefen.launcher.all
import com.dranefen.launcher.calls.CallStore
import com.dranefen.launcher.dialog
import com.dranefen.launcher.find
import com.dranefen.launcher.games.SequenceActivity
import com.dranefen.launcher.games.TablesActivity
import com.dranefen.launcher.idle
import com.dranefen.launcher.screentime.BreakFlow
import com.dranefen.launcher.tap
import com.dranefen.launcher.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class GuideTest {
    /**
     * A getter rather than a stored value, so every use returns the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Tests that write keys such as "greet", "days" or "s_<day>_simon" here and then expect Robo
     * to see them depend on Robo reading this same preferences file.
     */
    private val sp get() = app.getSharedPreferences("dranefen_robo", 0)

    /**
     * Holds the executor Lottie had before setUp replaced it, so tearDown can restore it and later
     * test classes get the usual background loading.
     */
    private val lottieExecutor = LottieTask.EXECUTOR
    @After fun tearDown() { LottieTask.EXECUTOR = lottieExecutor }

    @Before fun setUp() {
        // Lottie parses inline, and animation frames follow the clock instead of pushing it on.
        LottieTask.EXECUTOR = java.util.concurrent.Executor { it.run() }
        ShadowChoreographer.setPaused(true)
        // ChikuVoice is a process-wide object: start each test with no engine.
        listOf("tts" to null, "ready" to false, "pending" to null, "speaking" to false, "queued" to null).forEach { (f, v) ->
            ChikuVoice::class.java.getDeclaredField(f).apply { isAccessible = true }.set(ChikuVoice, v) }
        // Every test starts with CallStore in "child" mode, so all of them run under the same
        // mode.
        CallStore.setMode(app, "child")
    }

    /**
     * setup() takes the activity through create, start and resume; the extra 100 ms idle runs work
     * posted during startup before the test looks at the screen.
     */
    private inline fun <reified A : Activity> open(): A = Robolectric.buildActivity(A::class.java).setup().get().also { idle(100) }
    private val Activity.shown get() = window.decorView.texts()
    /**
     * The x position of the view found by the text "Chiku"; the drag test compares it with the 10
     * dp margin.
     */
    private val Activity.chikuX get() = window.decorView.find("Chiku").x

    /** A finger on Chiku: down at his middle, through [to] (window x), up. */
    private fun Activity.touchChiku(vararg to: Float) {
        val body = window.decorView.find("Chiku")
        // Window coordinates of the body's top-left corner; the touch starts at the body's centre.
        val at = IntArray(2).also { body.getLocationInWindow(it) }
        val x = at[0] + body.width / 2f; val y = at[1] + body.height / 2f
        val t = SystemClock.uptimeMillis()
        val xs = listOf(x) + to.toList()
        // Events are 20 ms apart at a fixed y: the first is DOWN and each value in [to] is a MOVE,
        // so calling with no arguments gives a plain down-up tap.
        xs.forEachIndexed { i, px -> window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i,
            if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, px, y, 0)) }
        // UP lands at the last x, 20 ms after the last move; play(1000) then gives any snap or
        // bubble animation time to finish.
        window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * xs.size, MotionEvent.ACTION_UP, xs.last(), y, 0))
        play(1000)
    }

    /** The clock in small steps, so animations run frame by frame. */
    private fun play(ms: Int) = repeat(ms / 50) { idle(50) }

    /**
     * Today minus [back] days as yyyyMMdd, e.g. back = 1 gives yesterday; used in keys like
     * s_<day>_simon and in the "greet", "later" and "days" values.
     */
    private fun stamp(back: Int) = SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -back) }.time)

    /** The Tables quiz in front: its answer, and a wrong option not yet tried. */
    private fun Activity.answer(): String {
        // Takes the first "a × b = ?" in the joined visible texts, e.g. "7 × 8 = ?" gives "56".
        // The !! throws if no question is on screen.
        val (t, k) = Regex("(\\d+) × (\\d+) = \\?").find(shown.joinToString("\n"))!!.destructured
        return (t.toInt() * k.toInt()).toString()
    }
    /**
     * Every visible all-digit text except the answer and "0", in screen order; n = 0, 1, 2 give
     * three different wrong options when at least three are shown.
     */
    private fun Activity.wrong(n: Int) = shown.filter { it.matches(Regex("\\d+")) && it != answer() && it != "0" }[n]

    @Test fun chikuFloatsDragsToTheOtherEdgeStaysThereAndHelpsOnTap() {
        val game = open<SequenceActivity>()
        // 10 dp in pixels, the left-edge margin Chiku is expected to snap to.
        val margin = 10 * app.resources.displayMetrics.density
        val w = game.window.decorView.width
        assertTrue(game.chikuX > w / 2)                     // starts on the right edge
        // Drags through the middle of the window to x = 40, so he is released on the left half.
        game.touchChiku(w / 2f, 40f)
        assertEquals(margin, game.chikuX, 1f)               // snapped to the left edge
        assertEquals(margin, open<SequenceActivity>().chikuX, 1f)   // and stays there on the next screen
        game.touchChiku()                                   // a tap
        assertTrue(game.shown.toString(), "Watch the colours light up, then tap them in the same order. It gets longer every time!" in game.shown)
        // Sideways, a long bubble with a choice is nearly as tall as the screen.
        RuntimeEnvironment.setQualifiers("w780dp-h360dp-land")
        // Landscape at 360 dp high; only the presence of the long text is checked, so the bubble
        // must still fit it together with its choice button.
        val wide = open<SequenceActivity>()
        val long = List(6) { "Watch the colours light up, then tap them in the same order." }.joinToString("\n")
        // The OK choice does nothing; play(500) lets the bubble animate in before the texts are
        // read.
        wide.chikuSay(long, choices = listOf(ChikuChoice("OK", Palette.GREEN) {})); play(500)
        assertTrue(long in wide.shown)
    }

    @Test fun dailySuggestionShowsOnceLetsGoOpensTheGameLaterSnoozes() {
        // The pair holds the game and its line; the home screen is matched only on the part after
        // the first "! ", so the opening words may differ.
        val pick = Robo.suggestion(app)
        val home = open<MainActivity>().also { idle(1000) }
        assertTrue(home.shown.toString(), home.shown.any { it.endsWith(pick.second.substringAfter("! ")) } && "Chiku" in home.shown)
        home.window.decorView.tap("Let's go!")
        // "Let's go!" must start the activity class of the suggested game.
        assertEquals(pick.first.cls.name, shadowOf(app).nextStartedActivity.component!!.className)
        home.touchChiku()                                   // Chiku on the home screen suggests again
        home.window.decorView.tap("Later")
        // "Later" is expected to record a snooze for today, which the next home screen honours.
        assertTrue(Robo.laterToday(app))
        assertFalse("Let's go!" in open<MainActivity>().also { idle(1000) }.shown)   // once a day
    }

    @Test fun wrongAnswerBringsTheHintAndARightOneAfterAMissTheExplanation() {
        val quiz = open<TablesActivity>()
        val ans = quiz.answer()
        quiz.window.decorView.tap(quiz.wrong(0))
        // With default settings a single wrong answer is enough to bring up the hint button and a
        // line starting "Hint: ".
        assertTrue(quiz.shown.toString(), "💡 Hint" in quiz.shown && quiz.shown.any { it.startsWith("Hint: ") })
        quiz.window.decorView.tap(ans)
        // After a miss, the right answer brings the "Why" button and a line ending in "=
        // <answer>".
        assertTrue(quiz.shown.toString(), "✅ Why" in quiz.shown && quiz.shown.any { it.startsWith("That's it! ") && it.endsWith(" = $ans") })
        idle(3000)
        assertEquals(ans, quiz.answer())                    // the explanation stays before the next question
    }

    @Test fun levelUpBringsChikusCheer() {
        val quiz = open<TablesActivity>()
        // Five right answers with 1.7 s between them; the cheer is checked straight after the
        // fifth, before any further wait.
        repeat(5) { quiz.window.decorView.tap(quiz.answer()); if (it < 4) idle(1700) }
        assertTrue(quiz.shown.toString(), "Brilliant! Level 2! You earned a star ⭐" in quiz.shown)
        // 3.5 s of stepped frames is enough for the cheer to go away.
        play(3500)
        assertFalse(quiz.shown.any { it.startsWith("Brilliant!") })
    }

    @Test fun hearChikuSpeaksWithTheChosenVoicePitchAndEffect() {
        // Registers a voice with the shadow engine so the voice dialog can list it and the test
        // can pick it by name.
        ShadowTextToSpeech.addVoice(Voice("en-in-chiku", Locale("en", "IN"), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
        val page = open<RoboParentActivity>()
        // An engine that fails to start ends the waiting phrase; the next phrase starts a new one.
        page.window.decorView.tap("Hear Chiku")
        // Registered while the first phrase waits for an engine that has not finished starting.
        var after = false; ChikuVoice.afterSpeech { after = true }
        // A failed init must still fire the after-speech callback, so a caller waiting on the
        // phrase is not left hanging.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR); idle(100)
        assertTrue(after)
        // After the failure, this tap is expected to create a new engine, which is the last
        // instance read on the next line.
        page.window.decorView.tap("Hear Chiku")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        page.window.decorView.tap("Chiku's voice")
        dialog()!!.tap("en-in-chiku")
        page.window.decorView.all().filterIsInstance<SeekBar>().first().progress = 5   // pitch 1.0
        page.window.decorView.tap("Hear Chiku")
        assertEquals("Hi! I'm Chiku.", shadowOf(tts).lastSynthesizeToFileText)         // robot effect on
        assertEquals("en-in-chiku", shadowOf(tts).currentVoice.name)
        // Reads TextToSpeech's private mParams bundle by reflection; pitch 1.0 from slider step 5
        // is stored there as 100.
        val params = TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }.get(tts) as android.os.Bundle
        assertEquals(100, params.getInt("pitch"))
        // The robot effect starts on (speech goes to a file); this tap turns it off, so the next
        // phrase is spoken directly.
        page.window.decorView.tap("Robot effect")
        page.window.decorView.tap("Hear Chiku")
        assertEquals("Hi! I'm Chiku.", shadowOf(tts).lastSpokenText)                    // spoken live
    }

    @Test fun parentSettingsChangeWhatChikuDoesAndTheWeekShowsGamesPlayed() {
        val played = Robolectric.buildActivity(SequenceActivity::class.java).setup()
        // 65 s of Simon Says, recorded when the activity pauses; the parent page is then expected
        // to list it as "2 min".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65)); played.pause()
        val parent = open<ParentActivity>()
        parent.window.decorView.tap("Chiku")
        // Builds the page from the intent that tapping "Chiku" in the parent area started, as
        // Android would.
        val page = Robolectric.buildActivity(RoboParentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(page.shown.toString(), "Simon Says" in page.shown && page.shown.any { it.startsWith("2 min · Level ") })
        // "Show Chiku" off hides him in games; the second tap turns him back on so that "Floating
        // Chiku" alone can be tested.
        page.window.decorView.tap("Show Chiku")
        assertFalse("Chiku" in open<SequenceActivity>().shown)
        page.window.decorView.tap("Show Chiku")
        page.window.decorView.tap("Floating Chiku")
        assertFalse("Chiku" in open<SequenceActivity>().shown)
        // Hints off: even a wrong answer then shows no hint button.
        page.window.decorView.tap("Hints")
        val quiz = open<TablesActivity>()
        quiz.window.decorView.tap(quiz.wrong(0))
        assertFalse("💡 Hint" in quiz.shown)
    }

    @Test fun hintComesAfterTheSetNumberOfWrongAnswersOnce() {
        // With hintAfter = 2 the first wrong answer brings no hint and the second does.
        Robo.set(app, "hintAfter", 2)
        val quiz = open<TablesActivity>()
        val wrongs = (0..2).map { quiz.wrong(it) }
        quiz.window.decorView.tap(wrongs[0])
        assertFalse("💡 Hint" in quiz.shown)
        quiz.window.decorView.tap(wrongs[1])
        assertTrue("💡 Hint" in quiz.shown)
        quiz.window.decorView.tap(wrongs[2])
        // A third wrong answer does not add a second hint button.
        assertEquals(1, quiz.shown.count { it == "💡 Hint" })
    }

    @Test fun suggestionIsOncePerDayAndFollowsRecentLevelUps() {
        // The first call marks today as greeted and returns false; the second returns true.
        assertFalse(Robo.greetedToday(app)); assertTrue(Robo.greetedToday(app))
        // Stamps from yesterday no longer count as greeted or snoozed today.
        sp.edit().putString("greet", stamp(1)).putString("later", stamp(1)).commit()
        assertFalse(Robo.greetedToday(app)); assertFalse(Robo.laterToday(app))
        // A level-up yesterday makes the suggestion offer the next level of that game; moved to
        // two days ago, it falls back to a plain "Shall we play" line.
        sp.edit().putString("lastUpGame", "tables").putInt("lastUpLevel", 4).putString("lastUpDay", stamp(1)).commit()
        assertTrue(Robo.suggestion(app).second.endsWith("Yesterday you reached level 4 in Tables. Shall we try level 5?"))
        sp.edit().putString("lastUpDay", stamp(2)).commit()
        assertTrue(Robo.suggestion(app).second.contains("Shall we play"))
    }

    @Test fun streakCountsDaysInARowUpToYesterday() {
        // Played 3, 2 and 1 days ago.
        sp.edit().putString("days", listOf(3, 2, 1).joinToString(",") { stamp(it) }).commit()
        assertEquals(3, Robo.streak(app))                   // today not played yet still counts
        // Any() stands in as the game here; the level-up only needs to record today as a played
        // day.
        Robo.levelUp(app, Any(), 2)                         // playing today adds it
        assertEquals(4, Robo.streak(app))
        // Today, then 2 and 3 days ago: yesterday is missing, so only today counts.
        sp.edit().putString("days", listOf(0, 2, 3).joinToString(",") { stamp(it) }).commit()
        assertEquals(1, Robo.streak(app))                   // a gap ends it
    }

    @Test fun weekReportSumsTheLastSevenDays() {
        val e = sp.edit()
        // Days 0 to 6 count, day 7 does not: seconds 100 + 20 + 300 = 420, level-ups 1 + 2 = 3,
        // simon 100 + 20 = 120 and tables 300, listed with the larger first.
        mapOf("s_${stamp(0)}_simon" to 100, "s_${stamp(6)}_simon" to 20, "s_${stamp(7)}_simon" to 1000,
            "s_${stamp(1)}_tables" to 300, "u_${stamp(0)}" to 1, "u_${stamp(6)}" to 2, "u_${stamp(7)}" to 5,
            "r_${stamp(2)}_tables" to 9, "w_${stamp(3)}_tables" to 1, "r_${stamp(0)}_simon" to 2, "w_${stamp(0)}_simon" to 4,
            "r_${stamp(0)}_memory" to 3, "w_${stamp(0)}_memory" to 1).forEach { (k, v) -> e.putInt(k, v) }
        e.commit()
        val w = Robo.week(app)
        assertEquals(420, w.seconds); assertEquals(3, w.levelUps)
        assertEquals(listOf("tables" to 300, "simon" to 120), w.perGame.map { it.first.id to it.second })
        // tables (r 9, w 1) is in good and simon (r 2, w 4) in practice; memory (r 3, w 1, no
        // seconds) is in neither.
        assertEquals(listOf("tables"), w.good.map { it.id }); assertEquals(listOf("simon"), w.practice.map { it.id })
        assertTrue(Robo.suggestion(app).second.endsWith("Let's practise Simon Says together. I'll help you!"))
    }

    @Test fun animationsLoadWithTheRealLottie() {
        val robo = LottieCompositionFactory.fromAssetSync(app, "robo.json").value
        assertNotNull(robo)
        // The animation must be at least as long as the latest segment end in Robo.SEG, or a
        // segment would play past the end of the file.
        assertTrue(robo!!.endFrame >= Robo.SEG.values.maxOf { it.second })
        // Every break move's animation file must parse; the file name is the failure message.
        for (m in BreakFlow.MOVES) assertNotNull(m.file, LottieCompositionFactory.fromAssetSync(app, m.file).value)
    }
}
