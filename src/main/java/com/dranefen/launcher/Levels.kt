package com.dranefen.launcher

import android.content.Context
import android.content.SharedPreferences

/**
 * The level engine that every skill game shares. Each game keeps its own
 * level number and progress, starting from a level chosen by the child's
 * age band.
 *
 * Levels give the session a real goal — you "level up" after a run of correct
 * answers.
 */
object Levels {
    private fun prefs(c: Context) = c.getSharedPreferences("dranefen_levels", Context.MODE_PRIVATE)

    /** Age-band starting level: 1 / 11 / 21 / 31 ("tables" and "numbers100" use their own lists). */
    fun start(c: Context, game: String = ""): Int {
        // Indexing assumes ageLevel returns 0..3; any other value throws here, while the general
        // case below falls back to 31.
        if (game == "tables") return listOf(1, 1, 4, 9)[c.ageLevel()]
        if (game == "numbers100") return listOf(1, 6, 12, 16)[c.ageLevel()]
        return when (c.ageLevel()) { 0 -> 1; 1 -> 11; 2 -> 21; else -> 31 }
    }

    /** When the child's age changes, all saved levels are invalidated. */
    private fun check(c: Context) {
        val a = Prefs.childAge(c)
        val p = prefs(c)
        // A missing age reads as -1, so the first call always stores the age. A changed age wipes
        // every level and progress value.
        if (p.getInt("age", -1) != a) { p.edit().clear().putInt("age", a).apply() }
    }

    /**
     * Until a level is saved, this follows start(), so it tracks the age band.
     */
    fun level(c: Context, game: String): Int { check(c); return prefs(c).getInt("L_$game", start(c, game)) }
    fun progress(c: Context, game: String): Int { check(c); return prefs(c).getInt("P_$game", 0) }

    /** Difficulty tier derived from the level, 0..3. */
    fun tier(level: Int): Int = ((level - 1) / 10).coerceIn(0, 3)

    /** Record a correct answer. Returns true when this answer levels up. */
    fun correct(c: Context, game: String, need: Int = 5): Boolean {
        // With need = 5, the fifth correct answer levels up. A need of 1 or less levels up on
        // every answer.
        val p = progress(c, game) + 1
        return if (p >= need) { up(c, game); true }
        else { prefs(c).edit().putInt("P_$game", p).apply(); false }
    }

    fun up(c: Context, game: String) {
        // level() runs check first, so an age change clears old values before the increment.
        val nl = level(c, game) + 1
        prefs(c).edit().putInt("L_$game", nl).putInt("P_$game", 0).apply()
    }

    fun set(c: Context, game: String, level: Int) {
        // Checking before the write keeps a pending age change from wiping this level on the next
        // read.
        check(c)
        prefs(c).edit().putInt("L_$game", level.coerceAtLeast(1)).putInt("P_$game", 0).apply()
    }

    /** Forget every saved level, keeping the current age. */
    fun resetAll(c: Context) {
        // The current age is stored again so the next check does not clear a second time.
        prefs(c).edit().clear().putInt("age", Prefs.childAge(c)).apply()
    }

    /** Hindi strings for the level texts. */
    val HI = mapOf(
        "Level %d" to "लेवल %d",
        "Level up!" to "लेवल अप!",
        "Level up! Level %d" to "लेवल अप! लेवल %d",
        "You reached level %d" to "तुम लेवल %d पर पहुँच गए",
        "Goal: %d right" to "लक्ष्य: %d सही",
        "Reach %d steps to pass this level" to "यह लेवल पार करने के लिए %d कदम तक पहुँचो",
        "Finish the puzzle to reach the next level" to "अगले लेवल के लिए पहेली पूरी करो",
        "Get %d right to reach the next level" to "अगले लेवल के लिए %d सही करो",
        "Find all pairs in %d moves or fewer to pass" to "पास होने के लिए %d या कम चालों में सारी जोड़ियाँ ढूँढो",
        "So close! Try this level again." to "बहुत पास! यह लेवल फिर से करो।",
        "Level passed!" to "लेवल पास!",
        "Try again" to "फिर से कोशिश करो",
        "Next level" to "अगला लेवल",
        "Game levels" to "गेम लेवल",
        "Each game has unlimited levels" to "हर गेम में अनगिनत लेवल हैं",
        "Start all games again from the child's age" to "सभी गेम बच्चे की उम्र से फिर शुरू करें",
        "Levels reset" to "लेवल रीसेट हो गए",
    )
}
