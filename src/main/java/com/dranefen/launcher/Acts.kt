/*
 * Holds the fixed catalog of child activities and derives the lists the launcher shows from it.
 * Each entry pairs an id and label with a colour, a string code, one of the names in categories,
 * an activity class and an emoji. visible narrows the catalog by the TV and call settings read
 * through TvStore and CallStore. byId looks an entry up, and todaysPick rotates through the games
 * by calendar day.
 */
package com.dranefen.launcher

import android.content.Context
import android.graphics.Color

import com.dranefen.launcher.calls.CallStore
import com.dranefen.launcher.calls.FamilyActivity
import com.dranefen.launcher.games.AbcdActivity
import com.dranefen.launcher.games.ClockActivity
import com.dranefen.launcher.games.CursiveActivity
import com.dranefen.launcher.games.GkQuizActivity
import com.dranefen.launcher.games.IqTestActivity
import com.dranefen.launcher.games.MemoryMatchActivity
import com.dranefen.launcher.games.MentalMathsActivity
import com.dranefen.launcher.games.NationalSymbolsActivity
import com.dranefen.launcher.games.Numbers100Activity
import com.dranefen.launcher.games.NumbersActivity
import com.dranefen.launcher.games.SequenceActivity
import com.dranefen.launcher.games.ShapesActivity
import com.dranefen.launcher.games.SpellingActivity
import com.dranefen.launcher.games.SudokuActivity
import com.dranefen.launcher.games.TablesActivity
import com.dranefen.launcher.tv.TvActivity
import com.dranefen.launcher.tv.TvStore

/** The activity catalog. */
object Acts {

    /**
     * The ids "tv" and "calls" are matched as literals in visible and todaysPick, so renaming them
     * removes their gating; list order also decides which game todaysPick returns on each day.
     */
    val all: List<KidAct> = listOf(
        KidAct("cursive", "Cursive", Palette.PURPLE, "pen", "Letters",
            CursiveActivity::class.java, "✍️"),
        KidAct("abcd", "ABCD", Palette.ORANGE, "T:Aa", "Letters",
            AbcdActivity::class.java, "🔤"),
        KidAct("maths", "Maths", Palette.BLUE, "maths", "Maths",
            MentalMathsActivity::class.java, "🧮"),
        KidAct("iq", "IQ Tests", Palette.PINK, "bulb", "Brain",
            IqTestActivity::class.java, "🧠"),
        KidAct("memory", "Memory", Color.parseColor("#00A884"), "cards", "Brain",
            MemoryMatchActivity::class.java, "🃏"),
        KidAct("simon", "Simon Says", Color.parseColor("#00A3A0"), "simon", "Brain",
            SequenceActivity::class.java, "🎵"),
        KidAct("spelling", "Spelling", Palette.RED, "T:Abc", "Letters",
            SpellingActivity::class.java, "🐝"),
        KidAct("numbers", "Numbers", Color.parseColor("#2D6CDF"), "T:123", "Maths",
            NumbersActivity::class.java, "🔢"),
        KidAct("time", "Time", Color.parseColor("#8E44AD"), "clock", "Maths",
            ClockActivity::class.java, "⏰"),
        KidAct("sudoku", "Sudoku", Color.parseColor("#27AE60"), "grid", "Brain",
            SudokuActivity::class.java, "🧩"),
        KidAct("gk", "GK Quiz", Color.parseColor("#E67E22"), "globe", "Explore",
            GkQuizActivity::class.java, "🌍"),
        KidAct("shapes", "Shapes", Color.parseColor("#C2185B"), "shapes", "Explore",
            ShapesActivity::class.java, "🔺"),
        KidAct("numbers100", "1 to 100", Color.parseColor("#F39C12"), "T:100", "Maths",
            Numbers100Activity::class.java, "💯"),
        KidAct("tables", "Tables", Color.parseColor("#0097A7"), "T:×", "Maths",
            TablesActivity::class.java, "✖️"),
        KidAct("symbols", "India", Color.parseColor("#FF7F27"), "T:🇮🇳", "Explore",
            NationalSymbolsActivity::class.java, "🦚"),
        KidAct("calls", "Call family", Color.parseColor("#00B894"), "phone", "Explore",
            FamilyActivity::class.java, "📞"),
        KidAct("tv", "DraneFen TV", Color.parseColor("#E53935"), "tv", "Explore",
            TvActivity::class.java, "📺"),
    )

    /** Categories for the Games screen. */
    val categories = listOf("All", "Letters", "Maths", "Brain", "Explore")

    /** Activities the child may see: TV only when enabled, calls only when
     *  enabled and the child is allowed to call. */
    fun visible(c: Context): List<KidAct> = all.filter {
        // Every other id is always shown; the calls entry needs both the feature switch and the
        // child's permission.
        when (it.id) {
            "tv" -> TvStore.enabled(c)
            "calls" -> CallStore.enabled(c) && CallStore.childCanCall(c)
            else -> true
        }
    }

    /**
     * Ids in the catalog are unique, so the first match is the only one; an unknown id gives null.
     */
    fun byId(id: String): KidAct? = all.firstOrNull { it.id == id }

    /** Today's pick — deterministic by day of year.  TV and calls are
     *  excluded from the rotation. */
    fun todaysPick(): KidAct {
        // Of the 17 entries this leaves 15 games.
        val games = all.filter { it.id != "tv" && it.id != "calls" }
        // DAY_OF_YEAR starts at 1 and follows the default time zone, so the pick changes at local
        // midnight; day 1 gives index 1 (ABCD), and day 40 gives 40 % 15 = 10 (GK Quiz).
        val day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR)
        // The modulo keeps the index in range; at year end the rotation jumps, e.g. day 365 gives
        // index 5 and the next day index 1.
        return games[day % games.size]
    }
}
