package com.dranefen.launcher

import android.content.Context
import java.security.MessageDigest

/**
 * Entirely offline PIN reset via a MASTER RESET CODE.
 */
object PinReset {

    private fun sp(c: Context) =
        c.getSharedPreferences("dranefen_pinreset", Context.MODE_PRIVATE)

    val available: Boolean
        get() = HASH_HEX.isNotBlank()

    /**
     * Case and separators are ignored, so "ab-12 cd" and "AB12CD" count as the same code.
     */
    private fun norm(s: String): String =
        s.uppercase().filter { it.isLetterOrDigit() }

    /** True if the typed code matches the master reset code. */
    fun check(typed: String): Boolean {
        if (!available) return false
        // A fixed prefix plus the normalized code is hashed and compared as lowercase hex.
        val hex = MessageDigest.getInstance("SHA-256")
            .digest(("dranefen-reset:" + norm(typed)).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return hex == HASH_HEX
    }

    // --- Lock after many wrong tries -------------------------------------
    fun waitSeconds(c: Context): Long {
        val until = sp(c).getLong("lockUntil", 0L)
        // Whole seconds left, never negative. Truncation turns 1.9 s into 1, and no lock gives 0.
        return ((until - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
    }

    fun wrong(c: Context) {
        val n = sp(c).getInt("wrong", 0) + 1
        val e = sp(c).edit().putInt("wrong", n)
        // Locking starts at the fifth wrong try in a row. The count keeps rising until right()
        // clears it.
        if (n >= 5) {
            val wait = when {
                n == 5 -> 30L; n == 6 -> 60L; n == 7 -> 120L; else -> 300L
            } // 30s, 1m, 2m, 5m
            // Each wrong try from the fifth on restarts the wait from now.
            e.putLong("lockUntil", System.currentTimeMillis() + wait * 1000)
        }
        e.apply()
    }

    fun right(c: Context) {
        // Success clears both the counter and any lock.
        sp(c).edit().putInt("wrong", 0).putLong("lockUntil", 0L).apply()
    }

    /** Built-in Hindi strings for this flow. */
    val HI: Map<String, String> = mapOf(
        "Forgot PIN?" to "PIN भूल गए?",
        "PIN reset isn't set up in this version of DraneFen." to
            "DraneFen के इस वर्ज़न में PIN रीसेट सेट नहीं है।",
        "Master reset code" to "मास्टर रीसेट कोड",
        "Enter the DraneFen master reset code. You can then choose a new PIN." to
            "DraneFen का मास्टर रीसेट कोड डालें। फिर आप नया PIN चुन सकते हैं।",
        "Next" to "आगे",
        "That code doesn't match. Check it and try again." to
            "कोड मेल नहीं खाता। जाँचकर फिर कोशिश करें।",
        "New PIN (4–8 digits)" to "नया PIN (4–8 अंक)",
        "Type it again" to "फिर से लिखें",
        "Choose a new PIN" to "नया PIN चुनें",
        "The PIN needs 4 to 8 digits." to "PIN में 4 से 8 अंक होने चाहिए।",
        "The two PINs are different." to "दोनों PIN अलग हैं।",
        "New PIN saved. Use it to open Parent Controls." to
            "नया PIN सेव हो गया। Parent Controls खोलने के लिए इसका इस्तेमाल करें।",
        "%d min" to "%d मिनट",
        "%d sec" to "%d सेकंड",
        "Too many wrong tries. Try again in %s." to
            "बहुत बार गलत हुआ। %s बाद फिर कोशिश करें।",
    )

    private const val HASH_HEX = "6a0c69fdfea4beaa1b8de13410b37793fed0e489621293e518c823d34605cd90"
}
