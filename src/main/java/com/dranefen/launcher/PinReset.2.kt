package com.dranefen.launcher

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout

/** Forgot-PIN flow: the master reset code unlocks choosing a new PIN. */
fun Activity.forgotPin() {
    // Without reset support, explain why and stop before asking for any code.
    if (!PinReset.available) {
        AlertDialog.Builder(this)
            .setTitle(tr("Forgot PIN?"))
            .setMessage(tr("PIN reset isn't set up in this version of DraneFen."))
            .setPositiveButton(tr("OK"), null).show()
        return
    }
    // While a wait is still running, the code dialog never opens.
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
                PinReset.right(this)
                chooseNewPin()
            } else {
                PinReset.wrong(this)
                // The wait is read again after the wrong try is recorded, so the try that starts a
                // lockout shows the wait instead of the mismatch message.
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
    // There is no cancel button and it can't be dismissed, so once the reset code is accepted the
    // only way out is a valid Save.
    AlertDialog.Builder(this)
        .setTitle(tr("Choose a new PIN"))
        .setView(box)
        .setCancelable(false)
        .setPositiveButton(tr("Save")) { _, _ ->
            val p = first.text.toString()
            // The numeric input type limits the keyboard to digits; this checks only the length.
            if (p.length !in 4..8) {
                // Each failure builds a fresh dialog, so both boxes start empty again.
                AlertDialog.Builder(this)
                    .setMessage(tr("The PIN needs 4 to 8 digits."))
                    .setPositiveButton(tr("OK")) { _, _ -> chooseNewPin() }.show()
            } else if (p != again.text.toString()) {
                AlertDialog.Builder(this)
                    .setMessage(tr("The two PINs are different."))
                    .setPositiveButton(tr("OK")) { _, _ -> chooseNewPin() }.show()
            } else {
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
        // Rounds up to whole minutes: 60 s shows "1 min", 61 s shows "2 min", 125 s shows "3 min".
        tr("%d min").format((59 + secs) / 60)
    } else {
        tr("%d sec").format(secs)
    }
    AlertDialog.Builder(this)
        .setMessage(tr("Too many wrong tries. Try again in %s.").format(t))
        .setPositiveButton(tr("OK"), null).show()
}
