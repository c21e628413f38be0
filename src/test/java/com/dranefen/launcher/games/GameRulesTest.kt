/*
 * Robolectric tests of the rules shared by every game: the start level for each age, level-up
 * after enough first-try right answers, level tiers, one star per level-up, and the buttons on the
 * game-over screen. The first test calls Levels and Prefs directly. The other two drive screens
 * through the GameKit helpers: open starts a screen, pick and press tap answers and buttons, and
 * pass lets timed steps run. Levels, progress and stars all come back through Levels and Prefs
 * after each step.
 */
package com.dranefen.launcher.games

import com.dranefen.launcher.Levels
import com.dranefen.launcher.Prefs
import com.dranefen.launcher.guide.Robo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules every game rests on: levels by age, level up and down, stars once, the game-over buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class GameRulesTest {
    /**
     * Read from Prefs on each use, so an assert sees the count left by the step just before it.
     */
    private val stars get() = Prefs.stars(app)

    @Test fun levelsStartByAgeClimbOnFiveRightAndFollowTheAge() {
        // Each age maps to the start levels of maths, tables and numbers100; for example, age 8
        // starts them at 21, 4 and 12.
        for ((age, starts) in listOf(3 to listOf(1, 1, 1), 6 to listOf(11, 1, 6), 8 to listOf(21, 4, 12), 10 to listOf(31, 9, 16))) {
            Prefs.setChildAge(app, age)
            assertEquals(starts, listOf("maths", "tables", "numbers100").map { Levels.level(app, it) })
        }
        // The first four right answers return false, meaning no level-up yet, and they build a
        // progress of 4.
        repeat(4) { assertFalse(Levels.correct(app, "maths")) }
        assertEquals(4, Levels.progress(app, "maths"))
        // The last age set was 10, so maths began at 31; the fifth answer returns true, raises the
        // level to 32 and clears progress.
        assertTrue(Levels.correct(app, "maths"))                        // the fifth
        assertEquals(32, Levels.level(app, "maths")); assertEquals(0, Levels.progress(app, "maths"))
        // With a needed count of 4, spelling levels up on its fourth right answer instead of its
        // fifth.
        repeat(3) { Levels.correct(app, "spelling", 4) }; assertTrue(Levels.correct(app, "spelling", 4))
        // Setting level 0 leaves the level at 1 and also clears the one answer of progress.
        Levels.correct(app, "iq"); Levels.set(app, "iq", 0)
        assertEquals(1, Levels.level(app, "iq")); assertEquals(0, Levels.progress(app, "iq"))
        // Spelling was raised earlier, yet it returns to 11 like maths.
        Prefs.setChildAge(app, 6)                                       // a new age starts every game again
        assertEquals(11, Levels.level(app, "maths")); assertEquals(11, Levels.level(app, "spelling"))
        // resetAll sends memory back to the start level for the current age (11 for age 6), not to
        // the 40 just set.
        Levels.set(app, "memory", 40); Levels.resetAll(app)
        assertEquals(11, Levels.level(app, "memory"))
        Levels.set(app, "memory", 40); assertEquals(40, Levels.level(app, "memory"))
        // Levels 1 and 10 are tier 0, 11 is tier 1, and both 31 and 99 are tier 3.
        assertEquals(listOf(0, 0, 1, 3, 3), listOf(1, 10, 11, 31, 99).map { Levels.tier(it) })
    }

    @Test fun quizLevelsUpOnFiveFirstTryAnswersWithOneStarEach() {
        val a = open<TablesActivity>()
        a.pick(false)
        assertTrue("Not quite — try again 🙂" in a.shown())
        // An answer given after a miss on the same item does not count, and tapping it again adds
        // nothing, so progress stays 0.
        a.pick(true); a.pick(true)                                      // right after a miss, tapped twice
        assertEquals(0, Levels.progress(app, "tables"))
        pass(4000)
        // The 1700 ms pause lets each next question appear before it is answered.
        repeat(4) { a.pick(true); pass(1700) }
        assertEquals(4, Levels.progress(app, "tables")); assertEquals(0, stars)
        // After four counted answers, the level bar shows four filled stars and one empty one.
        assertEquals(listOf(4, 1), listOf("Star", "Empty star").map { d -> a.shown().count { it == d } })   // the level bar
        // The fifth answer is tapped twice, yet it still gives only one level-up and one star.
        a.pick(true); a.pick(true)
        assertTrue(a.levelledUpTo(2)); assertEquals(1, stars); assertEquals(0, Levels.progress(app, "tables"))
        pass(2500)
        // Level 1 asks the table of 2, so level 2 asks the table of 3.
        assertTrue(a.item().prompt.startsWith("3 × ") && a.item().prompt in a.shown())   // the next level's table
        Robo.set(app, "show", false)                                    // without Chiku: the banner
        // No pause follows the fifth answer, so the level-up banner is still on screen when
        // checked.
        repeat(5) { a.pick(true); if (it < 4) pass(1700) }
        assertTrue("Level up!" in a.shown()); assertTrue("You reached level 3" in a.shown()); assertEquals(2, stars)
    }

    @Test fun gameOverButtons() {
        val a = open<IqTestActivity>()
        var again = 0
        // Each call shows the end screen with fixed texts, and every button except Home calls the
        // block that counts replays.
        fun over(won: Boolean) = gameOver(a, "iq", "IQ Tests", won, 2, "You scored 8 out of 10.",
            listOf(GameStat("SCORE", "8/10")), "Super!") { again++ }
        // The win screen names level 11 as cleared while Levels already holds 12.
        Levels.up(app, "iq"); over(true)                                // a won round is levelled up first
        assertTrue(a.shown().containsAll(listOf("LEVEL 11 CLEAR!", "You scored 8 out of 10.", "8/10", "SCORE", "Super!", "🏠 Home")))
        assertFalse("Easier" in a.shown()); assertEquals(1, stars)
        a.press("Next level")
        assertEquals(1, again); assertFalse("LEVEL 11 CLEAR!" in a.shown()); assertEquals(12, Levels.level(app, "iq"))
        // A lost round gives no star and offers "Try again" and "Easier".
        over(false)
        assertTrue("SO CLOSE!" in a.shown()); assertEquals(1, stars)
        a.press("Try again"); assertEquals(2, again); assertEquals(12, Levels.level(app, "iq"))
        // "Easier" lowers the level by one, from 12 to 11, and closes the screen.
        over(false); a.press("Easier")
        assertEquals(3, again); assertEquals(11, Levels.level(app, "iq")); assertFalse("SO CLOSE!" in a.shown())
        // At level 1, "Easier" cannot go lower.
        Levels.set(app, "iq", 1); over(false); a.press("Easier"); assertEquals(1, Levels.level(app, "iq"))
        // Home finishes the activity without calling the replay block, so the count stays at 4.
        over(false); a.press("🏠 Home"); assertTrue(a.isFinishing); assertEquals(4, again)
    }
}
