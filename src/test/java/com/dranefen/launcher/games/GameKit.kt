package com.dranefen.launcher.games

import android.app.Activity
import android.view.View
import android.widget.Button
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Levels
import com.dranefen.launcher.all
import com.dranefen.launcher.idle
import com.dranefen.launcher.texts
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer

/** Small helpers for the games' tests: open a game, read its private state, press its buttons. */
val app get() = RuntimeEnvironment.getApplication()

/** Opens a game. Its frames then follow the clock: by default Robolectric moves the clock on for each
 *  frame, so Chiku's endless animation would carry the time far past the games' timers. */
inline fun <reified T : Activity> open(): T {
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(T::class.java).setup().get().also { pass(50) }
}

/** Lets [ms] of app time go by frame by frame, as on a phone, so timers and frames take turns. */
fun pass(ms: Long) = repeat(((ms + 15) / 16).toInt()) { idle(16) }

/** A private field of this object, declared in [cls] (a superclass when the field is inherited). */
@Suppress("UNCHECKED_CAST")
fun <T> Any.get(name: String, cls: Class<*> = javaClass): T =
    cls.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

fun Any.set(name: String, v: Any, cls: Class<*> = javaClass) =
    cls.getDeclaredField(name).apply { isAccessible = true }.set(this, v)

fun Activity.shown() = window.decorView.texts()

/** The enabled button showing exactly [text] (the star counter and labels may show the same text). */
fun Activity.press(text: String) {
    window.decorView.all().first { it is Button && it.isEnabled && it.visibility == View.VISIBLE && it.text.toString() == text }
        .performClick()
    pass(16)
}

/** [n] first-try right answers already counted toward the next level of [game]. */
fun progress(game: String, n: Int) = repeat(n) { Levels.correct(app, game) }

/** What a level-up shows: Chiku's cheer, or the banner when Chiku is off. */
fun KidActivity.levelledUpTo(level: Int) = shown().any { it.startsWith("Brilliant! Level $level!") } ||
    shown().contains("You reached level $level")

// ── quiz games (QuizActivity) ──
fun QuizActivity.item() = get<QuizActivity.Item>("current", QuizActivity::class.java)

fun QuizActivity.pick(right: Boolean) {
    val item = item()
    get<List<Pair<View, String>>>("optionViews", QuizActivity::class.java)
        .first { (v, o) -> v.isEnabled && (o == item.answer) == right }.first.performClick()
    pass(16)
}

/** Items of this quiz made at game level [lvl], as the game makes them. */
fun QuizActivity.items(lvl: Int, n: Int = 60): List<QuizActivity.Item> {
    set("lvl", lvl, QuizActivity::class.java)
    set("level", Levels.tier(lvl), QuizActivity::class.java)
    return List(n) { makeItem(Levels.tier(lvl)) }
}
