package com.dranefen.launcher

import android.content.Context

import com.dranefen.launcher.games.GameText
import com.dranefen.launcher.guide.Robo
import com.dranefen.launcher.screentime.BreakFlow
import com.dranefen.launcher.updates.UpdatesActivity

/** True when the chosen app language is Hindi. */
fun Context.isHindi(): Boolean = Prefs.lang(this) == "hi"

/** Runtime English↔Hindi lookup.  Missing key or English mode → the
 *  English string comes back, so display is always safe. */
fun Context.tr(en: String): String =
    if (isHindi()) I18n.HI[en] ?: BreakFlow.HI[en] ?: Levels.HI[en]
        ?: GameText.HI[en] ?: Robo.HI[en]
        ?: UpdatesActivity.HI[en]
        ?: PinReset.HI[en] ?: en
    else en

/** The current age level's display name in the active language. */
fun Context.levelName(level: Int = ageLevel()): String = tr(LEVEL_NAMES[level])
