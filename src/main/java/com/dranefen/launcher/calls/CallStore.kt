/*
 * Stores the calls feature's settings in a private SharedPreferences file. These are boolean
 * options that default to on except autoAnswer, the device mode and display name, a lazily created
 * device id, the paired peers as a JSON array, and one time-limited pair code. Every writer uses
 * apply, so changes are persisted asynchronously.
 */
package com.dranefen.launcher.calls

import android.content.Context
import android.content.SharedPreferences

import com.dranefen.launcher.Prefs

import java.security.SecureRandom
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Persistent call-feature configuration: local mode, stable identity, pair codes, friends,
 *  call options. */
object CallStore {
    private fun sp(c: Context) = c.getSharedPreferences("dranefen_calls", Context.MODE_PRIVATE)

    /**
     * Generates a random UUID on first use and stores it, so later calls return the same id.
     */
    fun deviceId(c: Context): String =
        sp(c).getString("id", null) ?: UUID.randomUUID().toString().also { sp(c).edit().putString("id", it).apply() }

    /** "parent" marks a parent phone; empty until set. */
    fun mode(c: Context): String = sp(c).getString("mode", "") ?: ""
    fun setMode(c: Context, m: String) = sp(c).edit().putString("mode", m).apply()
    fun isParentPhone(c: Context) = mode(c) == "parent"

    /** The name people see for this device. Parents set it; the child's comes from the launcher prefs. */
    fun myName(c: Context): String = if (isParentPhone(c))
        sp(c).getString("myName", "Mom")!! else Prefs.childName(c)
    fun setMyName(c: Context, n: String) = sp(c).edit().putString("myName", n).apply()

    fun enabled(c: Context) = sp(c).getBoolean("enabled", true)
    fun childCanCall(c: Context) = sp(c).getBoolean("childCanCall", true)
    fun autoAnswer(c: Context) = sp(c).getBoolean("autoAnswer", false)
    /** Bedtime call setting; defaults to on. */
    fun bedtimeCalls(c: Context) = sp(c).getBoolean("bedtimeCalls", true)
    /** Parent phones: ring for incoming calls. */
    fun ringOnParent(c: Context) = sp(c).getBoolean("ringOnParent", true)
    fun set(c: Context, key: String, v: Boolean) = sp(c).edit().putBoolean(key, v).apply()

    data class Peer(val id: String, val name: String, val secret: String)

    /**
     * Any malformed entry or missing field makes the whole list come back empty rather than
     * partial.
     */
    fun peers(c: Context): List<Peer> = try {
        val a = JSONArray(sp(c).getString("peers", "[]"))
        (0 until a.length()).map { i -> a.getJSONObject(i).let { o ->
            Peer(o.getString("id"), o.getString("name"), o.getString("secret")) } }
    } catch (t: Throwable) { emptyList() }

    fun savePeers(c: Context, list: List<Peer>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("id", it.id).put("name", it.name).put("secret", it.secret)) }
        sp(c).edit().putString("peers", a.toString()).apply()
    }

    /**
     * Drops any peer with the same id before appending, so re-pairing replaces the entry and moves
     * it to the end.
     */
    fun addPeer(c: Context, p: Peer) = savePeers(c, peers(c).filter { it.id != p.id } + p)
    fun removePeer(c: Context, id: String) = savePeers(c, peers(c).filter { it.id != id })
    fun peer(c: Context, id: String): Peer? = peers(c).firstOrNull { it.id == id }

    /** Generate (and store) a six-digit pair code valid for ~15 minutes. */
    fun newPairCode(c: Context): String {
        // nextInt(900000) gives 0 to 899999, so codes run from 100000 to 999999 and always have
        // six digits.
        val code = (100000 + SecureRandom().nextInt(900000)).toString()
        sp(c).edit().putString("code", code).putLong("codeAt", System.currentTimeMillis()).apply()
        return code
    }

    fun currentPairCode(c: Context): String? {
        val at = sp(c).getLong("codeAt", 0L)
        // Example: a code stored 14 minutes ago is returned, but one stored 15 minutes ago gives
        // null. With no code ever stored, codeAt is 0 and the elapsed time exceeds the window.
        return if (System.currentTimeMillis() - at < 15 * 60_000L) sp(c).getString("code", null) else null
    }

    fun newSecret(): String {
        val b = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // The 16 random bytes format to 32 lowercase hex characters, two per byte.
        return b.joinToString("") { "%02x".format(it) }
    }
}
