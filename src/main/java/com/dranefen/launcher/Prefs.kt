/*
 * Keeps every launcher setting in one private SharedPreferences file, opened again from the given
 * Context on each call. Each setting has a getter that supplies its own default for a missing key
 * and a setter that queues the write with apply(). The PIN is stored only as a SHA-256 hex digest.
 * Sets are handed back as copies, and lists are saved as comma-joined strings.
 */
package com.dranefen.launcher

import android.content.Context
import java.security.MessageDigest

object Prefs {
    private const val DEFAULT_PIN = "1234"

    private fun sp(c: Context) = c.getSharedPreferences("dranefen", Context.MODE_PRIVATE)

    /**
     * The "dranefen:" prefix and 64-character lowercase hex form are part of every stored PIN;
     * changing either makes existing PINs stop matching.
     */
    private fun hash(pin: String): String {
        val d = MessageDigest.getInstance("SHA-256")
            .digest("dranefen:$pin".toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, so every hash is 64
        // characters long.
        return d.joinToString("") { "%02x".format(it) }
    }

    /**
     * Until setPin writes the key, the stored value falls back to the hash of DEFAULT_PIN, so the
     * default PIN passes. Both sides go through hash, so only the digests are compared.
     */
    fun checkPin(c: Context, pin: String): Boolean =
        hash(pin) == sp(c).getString("pin", hash(DEFAULT_PIN))

    fun setPin(c: Context, pin: String) = sp(c).edit().putString("pin", hash(pin)).apply()

    /**
     * This is true only until setPin first writes "pin". Nothing in this object removes the key
     * again.
     */
    fun isDefaultPin(c: Context) = !sp(c).contains("pin")

    /**
     * The returned set is a fresh copy, so callers can change it without touching the set held by
     * the preferences.
     */
    fun allowedApps(c: Context): Set<String> =
        sp(c).getStringSet("allowed", emptySet())!!.toSet()

    fun setAllowedApps(c: Context, s: Set<String>) =
        sp(c).edit().putStringSet("allowed", s).apply()

    fun hiddenApps(c: Context): Set<String> =
        sp(c).getStringSet("hidden", emptySet())!!.toSet()

    fun setHiddenApps(c: Context, s: Set<String>) =
        sp(c).edit().putStringSet("hidden", s).apply()

    fun kioskEnabled(c: Context) = sp(c).getBoolean("kiosk", true)
    fun setKioskEnabled(c: Context, v: Boolean) = sp(c).edit().putBoolean("kiosk", v).apply()

    fun lang(c: Context) = sp(c).getString("lang", "en")!!
    fun setLang(c: Context, v: String) = sp(c).edit().putString("lang", v).apply()

    fun readAloud(c: Context) = sp(c).getBoolean("readAloud", true)
    fun setReadAloud(c: Context, v: Boolean) = sp(c).edit().putBoolean("readAloud", v).apply()

    fun quietMode(c: Context) = sp(c).getBoolean("quiet", true)
    fun setQuietMode(c: Context, v: Boolean) = sp(c).edit().putBoolean("quiet", v).apply()

    fun hideDistractions(c: Context) = sp(c).getBoolean("hideDistractions", true)
    fun setHideDistractions(c: Context, v: Boolean) =
        sp(c).edit().putBoolean("hideDistractions", v).apply()

    fun childName(c: Context) = sp(c).getString("name", "Champ")!!
    fun setChildName(c: Context, v: String) = sp(c).edit().putString("name", v).apply()

    fun childAge(c: Context) = sp(c).getInt("age", 6)
    /**
     * The age is clamped before it is saved, so 15 is stored as 12 and 1 as 3. The getter does not
     * clamp, and a missing age reads as 6.
     */
    fun setChildAge(c: Context, v: Int) = sp(c).edit().putInt("age", v.coerceIn(3, 12)).apply()

    fun stars(c: Context) = sp(c).getInt("stars", 0)
    /**
     * The new total is the current count plus n. For example, 5 stars with n = 3 gives 8, and a
     * negative n subtracts.
     */
    fun addStars(c: Context, n: Int) = sp(c).edit().putInt("stars", stars(c) + n).apply()
    fun resetStars(c: Context) = sp(c).edit().putInt("stars", 0).apply()

    // --- Home screen appearance ---
    fun wallPreset(c: Context) = sp(c).getInt("wallPreset", 0)
    fun wallUsePhoto(c: Context) = sp(c).getBoolean("wallPhoto", false)
    fun wallDim(c: Context) = sp(c).getInt("wallDim", 12)
    fun showClock(c: Context) = sp(c).getBoolean("showClock", true)
    fun showChallenge(c: Context) = sp(c).getBoolean("showChallenge", true)
    fun showDock(c: Context) = sp(c).getBoolean("showDock", true)

    fun saveHomeLook(
        c: Context, preset: Int, usePhoto: Boolean, dim: Int,
        clock: Boolean, challenge: Boolean, dock: Boolean
    ) = sp(c).edit()
        .putInt("wallPreset", preset)
        .putBoolean("wallPhoto", usePhoto)
        .putInt("wallDim", dim)
        .putBoolean("showClock", clock)
        .putBoolean("showChallenge", challenge)
        .putBoolean("showDock", dock)
        .apply()

    // --- Favourites: at most 4 ids, stored comma-separated ---
    fun favourites(c: Context): List<String> =
        sp(c).getString("favs", "cursive,abcd,maths,iq")!!
            .split(",").filter { it.isNotBlank() }

    /**
     * Only the first four ids are kept, so a fifth is dropped. Ids must not contain commas,
     * because favourites splits on them.
     */
    fun setFavourites(c: Context, ids: List<String>) =
        sp(c).edit().putString("favs", ids.take(4).joinToString(",")).apply()

    // --- Tile arrangement: saved order of tile keys ---
    fun iconOrder(c: Context): List<String> =
        sp(c).getString("iconOrder", "")!!.split(",").filter { it.isNotBlank() }

    /**
     * An empty list is stored as "", which reads back as an empty list because blank pieces are
     * filtered out.
     */
    fun setIconOrder(c: Context, keys: List<String>) =
        sp(c).edit().putString("iconOrder", keys.joinToString(",")).apply()

    /** Whether the child may rearrange the tiles. */
    fun childArrange(c: Context) = sp(c).getBoolean("childArrange", true)
    fun setChildArrange(c: Context, v: Boolean) = sp(c).edit().putBoolean("childArrange", v).apply()

    // --- Personal bests per game key ---
    fun best(c: Context, key: String) = sp(c).getInt("best_$key", 0)
    /**
     * A score replaces the best only when it is strictly higher. With a best of 10, a score of 10
     * returns false and 11 is stored and returns true.
     */
    fun submitScore(c: Context, key: String, score: Int): Boolean {
        if (score <= best(c, key)) return false
        sp(c).edit().putInt("best_$key", score).apply()
        return true
    }
}
