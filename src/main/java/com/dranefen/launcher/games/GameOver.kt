package com.dranefen.launcher.games

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Levels
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.Palette
import com.dranefen.launcher.WRAP
import com.dranefen.launcher.darker
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.guide.Robo
import com.dranefen.launcher.guide.chikuAnim
import com.dranefen.launcher.kidButton
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

/** One figure on the end-of-game card, e.g. SCORE 8/10. */
class GameStat(val label: String, val value: String)

/**
 * The end-of-game screen, laid over the whole window until a button is tapped.
 *
 * A won round has already been levelled up by the caller (Levels.up), so the level just cleared
 * is one below the stored one. Like levelUpBanner, a win pays the level's star (the "+1" STARS
 * stat) and records the level-up for Chiku's report. A lost round awards nothing here.
 * [stars] is the 1–3 rating drawn as stars; [line] is Chiku's line in his bubble.
 * [onAgain] runs after the screen closes: "Next level" when won, "Try again" or "Easier" when lost.
 */
fun gameOver(act: KidActivity, game: String, title: String, won: Boolean, stars: Int,
             summary: String, stats: List<GameStat>, line: String, onAgain: () -> Unit) {
    val level = Levels.level(act, game)
    if (won) {
        act.earnStars(1)
        Robo.levelUp(act, act, level)
    }
    // Without a ViewGroup decor view nothing is shown, as with levelUpBanner.
    val root = act.window.decorView as? ViewGroup ?: return
    val color = if (won) Palette.PURPLE else Palette.BLUE
    val layer = FrameLayout(act).apply {
        setBackgroundColor(color)
        // Swallows taps so the finished game underneath can't be played.
        isClickable = true
        elevation = act.dpF(16f)
    }
    if (won) layer.addView(ConfettiView(act), FrameLayout.LayoutParams(MATCH, MATCH))
    val close = { root.removeView(layer) }

    val col = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(act.dp(20), act.dp(32), act.dp(20), act.dp(24))
    }
    col.addView(act.label(title, 20f, Color.WHITE, true).apply { gravity = Gravity.CENTER }, lp(MATCH, WRAP))

    // The caller's Levels.up already counted the cleared level, so it is one below.
    val ribbon = if (won) String.format(act.tr("LEVEL %d CLEAR!"), level - 1) else act.tr("SO CLOSE!")
    val face = if (won) Palette.PINK else Palette.ORANGE
    col.addView(RibbonView(act, ribbon, face, darker(face, 0.28f)),
        lp(MATCH, act.dp(76)).apply { topMargin = act.dp(12) })

    // Three stars, the first [stars] of them lit.
    col.addView(LinearLayout(act).apply {
        gravity = Gravity.CENTER
        for (i in 0 until 3) addView(StarView(act, i < stars),
            lp(act.dp(64), act.dp(64)).apply { setMargins(act.dp(6), 0, act.dp(6), 0) })
    }, lp(MATCH, WRAP).apply { topMargin = act.dp(16) })

    col.addView(act.label(summary, 20f, Color.WHITE, true).apply { gravity = Gravity.CENTER },
        lp(MATCH, WRAP).apply { topMargin = act.dp(12) })

    col.addView(LinearLayout(act).apply {
        for (s in stats) addView(LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = rounded(0x33FFFFFF, act.dpF(18f))
            setPadding(act.dp(6), act.dp(10), act.dp(6), act.dp(10))
            addView(act.label(s.value, 24f, Color.WHITE, true).apply { gravity = Gravity.CENTER })
            addView(act.label(s.label, 13f, Color.parseColor("#ECE9FF"), true).apply { gravity = Gravity.CENTER })
        }, lp(0, WRAP, 1f).apply { setMargins(act.dp(4), 0, act.dp(4), 0) })
    }, lp(MATCH, WRAP).apply { topMargin = act.dp(16) })

    // Chiku (when he is switched on) with his line in a white bubble whose tail points at him.
    col.addView(LinearLayout(act).apply {
        gravity = Gravity.CENTER_VERTICAL
        if (Robo.on(act)) {
            addView(chikuAnim(act, if (won) "cheer" else "talk"), lp(act.dp(70), act.dp(88)))
            addView(BubbleTail(act), lp(act.dp(14), act.dp(22)))
        }
        addView(act.label(line, 17f, Palette.INK, true).apply {
            background = rounded(Color.WHITE, act.dpF(18f))
            setPadding(act.dp(14), act.dp(12), act.dp(14), act.dp(12))
        }, lp(0, WRAP, 1f))
    }, lp(MATCH, WRAP).apply { topMargin = act.dp(16) })

    col.addView(act.kidButton(act.tr(if (won) "Next level" else "Try again"), Palette.GREEN, 26f) { close(); onAgain() },
        lp(MATCH, act.dp(76)).apply { topMargin = act.dp(20) })
    col.addView(LinearLayout(act).apply {
        if (!won) addView(act.kidButton(act.tr("Easier"), Palette.ORANGE, 22f) {
            // One level down; Levels.set keeps it at 1 or more, and onAgain re-reads it.
            Levels.set(act, game, level - 1); close(); onAgain()
        }, lp(0, act.dp(64), 1f).apply { rightMargin = act.dp(8) })
        addView(act.kidButton("🏠 " + act.tr("Home"), darker(color, 0.28f), 22f) { act.finish() },
            lp(0, act.dp(64), 1f))
    }, lp(MATCH, WRAP).apply { topMargin = act.dp(10) })

    layer.addView(ScrollView(act).apply { isFillViewport = true; addView(col) },
        FrameLayout.LayoutParams(MATCH, MATCH))
    root.addView(layer, FrameLayout.LayoutParams(MATCH, MATCH))
    // Pops in from 80% over 300 ms.
    col.scaleX = 0.8f; col.scaleY = 0.8f; col.alpha = 0f
    col.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(300)
}
