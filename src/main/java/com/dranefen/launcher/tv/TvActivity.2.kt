/*
 * Defines the app's red and builds a rounded pill label that shows how many whole minutes of
 * screen time remain, with a light variant and a dark variant for use over dark backgrounds.
 */
package com.dranefen.launcher.tv

import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

/** The app's red. */
val TV_RED: Int = Color.parseColor("#E53935")

/** Pill showing the minutes left ("19 min left"); empty when time is unlimited. */
fun timerPill(a: KidActivity, secondsLeft: Int, dark: Boolean = false): TextView =
    TextView(a).apply {
        val min = (secondsLeft + 59) / 60   // round up: never show "0 min" while any is left
        // Int.MAX_VALUE marks unlimited time and gives empty text; otherwise 61 seconds shows 2,
        // 60 shows 1 and 1 shows 1.
        text = if (secondsLeft == Int.MAX_VALUE) "" else "$min ${a.tr("min left")}"
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        // Dark: light text on a translucent black pill; otherwise dark ink on
        // white with a thin pink ring.
        setTextColor(if (dark) Color.WHITE else Palette.INK)
        background = if (dark) rounded(0x73000000, a.dpF(999f))
        else rounded(Color.WHITE, a.dpF(999f), a.dp(2), Color.parseColor("#FFD8D6"))
        setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6))
    }
