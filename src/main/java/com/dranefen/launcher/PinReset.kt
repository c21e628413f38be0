/*
 * Offline PIN recovery: a typed master code is normalised, prefixed and hashed with SHA-256, and
 * the hex digest is compared with a stored one. Wrong attempts are counted in private shared
 * preferences and, from the fifth, set a lockout deadline that grows with further misses.
 * forgotPin checks the lockout first, then asks for the code; a match clears the counter and opens
 * chooseNewPin, which saves two matching PINs of valid length through Prefs. tooManyTries formats
 * the remaining wait for display.
 */
package com.dranefen.launcher

import android.content.Context
import java.security.MessageDigest
import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Entirely offline PIN reset via a MASTER RESET CODE.
 */
object PinReset {

    private fun sp(c: Context) =
        c.getSharedPreferences("dranefen_pinreset", Context.MODE_PRIVATE)

    /**
     * False when no digest is stored, which makes check reject every code and forgotPin show its
     * not-set-up message.
     */
    val available: Boolean
        get() = HASH_HEX.isNotBlank()

    private fun norm(s: String): String =
        s.uppercase().filter { it.isLetterOrDigit() }

    /** True if the typed code matches the master reset code. */
    fun check(typed: String): Boolean {
        if (!available) return false
        val hex = MessageDigest.getInstance("SHA-256")
            .digest(("dranefen-reset:" + norm(typed)).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return hex == HASH_HEX
    }

    // --- Lock after many wrong tries -------------------------------------
    fun waitSeconds(c: Context): Long {
        val until = sp(c).getLong("lockUntil", 0L)
        // Integer division truncates, so 29.9 seconds left reads as 29, and a past deadline yields
        // 0.
        return ((until - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
    }

    fun wrong(c: Context) {
        // The count returns to zero only through right, so a miss after a lockout expires still
        // counts toward the longer waits.
        val n = sp(c).getInt("wrong", 0) + 1
        val e = sp(c).edit().putInt("wrong", n)
        // Misses one to four only raise the count; from the fifth, each miss sets a fresh deadline
        // measured from now.
        if (n >= 5) {
            val wait = when {
                // The eighth and every later miss keep the 300-second wait.
                n == 5 -> 30L; n == 6 -> 60L; n == 7 -> 120L; else -> 300L
            } // 30s, 1m, 2m, 5m
            e.putLong("lockUntil", System.currentTimeMillis() + wait * 1000)
        }
        e.apply()
    }

    fun right(c: Context) {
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

    /**
     * Digest of the prefixed, normalised master code; check compares its own hex output with this
     * directly.
     */
    private const val HASH_HEX = "6a0c69fdfea4beaa1b8de13410b37793fed0e489621293e518c823d34605cd90"
}

/** Forgot-PIN flow: the master reset code unlocks choosing a new PIN. */
fun Activity.forgotPin() {
    if (!PinReset.available) {
        AlertDialog.Builder(this)
            .setTitle(tr("Forgot PIN?"))
            .setMessage(tr("PIN reset isn't set up in this version of DraneFen."))
            .setPositiveButton(tr("OK"), null).show()
        return
    }
    // Lockout is checked before the prompt appears, so a locked user never reaches check.
    val wait = PinReset.waitSeconds(this)
    if (wait > 0L) {
        tooManyTries(wait)
        return
    }
    val input = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        hint = tr("Master reset code")
        gravity = Gravity.CENTER
        textSize = 22f
    }
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(8), dp(22), 0)
        addView(
            label(
                tr("Enter the DraneFen master reset code. You can then choose a new PIN."),
                15f, Palette.INK, true
            )
        )
        addView(input, lp(-1, -2).apply { topMargin = dp(12) })
    }
    AlertDialog.Builder(this)
        .setTitle(tr("Forgot PIN?"))
        .setView(box)
        .setPositiveButton(tr("Next")) { _, _ ->
            if (PinReset.check(input.text.toString())) {
                // A correct code clears both the miss count and any lockout before the new PIN is
                // chosen.
                PinReset.right(this)
                chooseNewPin()
            } else {
                PinReset.wrong(this)
                // Read right after wrong so the miss that starts a lockout reports its wait at
                // once.
                val w = PinReset.waitSeconds(this)
                if (w > 0L) {
                    tooManyTries(w)
                } else {
                    AlertDialog.Builder(this)
                        .setMessage(tr("That code doesn't match. Check it and try again."))
                        .setPositiveButton(tr("OK"), null).show()
                }
            }
        }
        .setNegativeButton(tr("Cancel"), null).show()
}

/** Asks for the new PIN twice; on invalid input it reopens itself. */
private fun Activity.chooseNewPin() {
    // Numeric password fields, so the keyboard offers digits and the typed PIN stays hidden.
    fun pinBox(h: String) = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        hint = h
        gravity = Gravity.CENTER
        textSize = 24f
    }

    val first = pinBox(tr("New PIN (4\u20138 digits)"))
    val again = pinBox(tr("Type it again"))
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(8), dp(22), 0)
        addView(first)
        addView(again)
    }
    AlertDialog.Builder(this)
        .setTitle(tr("Choose a new PIN"))
        .setView(box)
        .setCancelable(false)
        .setPositiveButton(tr("Save")) { _, _ ->
            val p = first.text.toString()
            // Only the length is checked here; since this dialog cannot be cancelled, invalid
            // input leads through OK to a fresh chooseNewPin.
            if (p.length !in 4..8) {
                AlertDialog.Builder(this)
                    .setMessage(tr("The PIN needs 4 to 8 digits."))
                    .setPositiveButton(tr("OK")) { _, _ -> chooseNewPin() }.show()
            } else if (p != again.text.toString()) {
                AlertDialog.Builder(this)
                    .setMessage(tr("The two PINs are different."))
                    .setPositiveButton(tr("OK")) { _, _ -> chooseNewPin() }.show()
            } else {
                // The PIN is stored through Prefs.setPin, and the flow ends with a confirmation
                // message.
                Prefs.setPin(this, p)
                AlertDialog.Builder(this)
                    .setMessage(tr("New PIN saved. Use it to open Parent Controls."))
                    .setPositiveButton(tr("OK"), null).show()
            }
        }
        .show()
}

/** Tells the user how long to wait; a minute or more is rounded up to whole minutes. */
fun Activity.tooManyTries(secs: Long) {
    val t = if (secs >= 60L) {
        // Rounds up to whole minutes: 61 seconds gives (59+61)/60 = 2 min, while 60 gives 1 min.
        tr("%d min").format((59 + secs) / 60)
    } else {
        tr("%d sec").format(secs)
    }
    AlertDialog.Builder(this)
        .setMessage(tr("Too many wrong tries. Try again in %s.").format(t))
        .setPositiveButton(tr("OK"), null).show()
}
