/*
 * Celebrates a level-up by awarding a star and calling Robo.levelUp. It then either passes a cheer
 * to chikuCheer or speaks a message and pops an animated banner over the window.
 */
package com.dranefen.launcher

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.dranefen.launcher.guide.Robo
import com.dranefen.launcher.guide.chikuCheer

/** Level-up celebration used by the skill games. Speaks a message and shows an overlay. */
fun KidActivity.levelUpBanner(level: Int, speaker: Speaker?) {
    earnStars(1)   // levelling up earns a star
    Robo.levelUp(this, this, level)
    // With Robo on, level 3 and a 4-day streak give "Brilliant! Level 3! That's 4 days in a row 🔥
    // You earned a star ⭐"; the streak part needs streaksOn and a streak of at least 2.
    if (Robo.on(this)) {
        val streak = Robo.streak(this)
        val cheer = String.format(tr("Brilliant! Level %d!"), level) +
            " " + (if (Robo.streaksOn(this) && streak >= 2) String.format(tr("That's %d days in a row 🔥"), streak) + " " else "") +
            tr("You earned a star ⭐")
        // A true result from chikuCheer skips both the speech and the banner.
        if (chikuCheer(cheer)) {
            return
        }
    }
    speaker?.say(String.format(tr("Level up! Level %d"), level))
    // Returns after speaking when the decor view is not a ViewGroup.
    val root = window.decorView as? ViewGroup ?: return
    val banner = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        background = rounded(Palette.PURPLE, dpF(32f))
        elevation = dpF(12f)
        setPadding(dp(36), dp(24), dp(36), dp(24))
        addView(label("⭐", 64f).apply { gravity = Gravity.CENTER })
        addView(label(tr("Level up!"), 34f, Color.WHITE, true).apply { gravity = Gravity.CENTER })
        addView(label(String.format(tr("You reached level %d"), level), 20f, Color.parseColor("#ECE9FF"), true).apply { gravity = Gravity.CENTER })
    }
    root.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    // Starts small and invisible so the 320 ms animation grows and fades it in.
    banner.scaleX = 0.3f; banner.scaleY = 0.3f; banner.alpha = 0f
    banner.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(320).withEndAction {
        // Stays 1.5 s, fades over 350 ms, then removes itself from the root.
        banner.animate().alpha(0f).setStartDelay(1500).setDuration(350).withEndAction { root.removeView(banner) }
    }
}
