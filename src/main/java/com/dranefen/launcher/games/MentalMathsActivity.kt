/*
 * Runs a timed mental arithmetic round whose difficulty comes from the stored level for "maths".
 * The menu shows the goal and time limit, and start builds the question, answer box and keypad,
 * then starts a countdown. Each keypress checks the typed digits against the stored answer. When
 * the timer ends, finishRound saves the score, raises the level if the goal was met, and shows a
 * result screen that can return to the menu. The showing flag links key handling, delayed feedback
 * callbacks and the end of the round.
 */
package com.dranefen.launcher.games

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.LevelBar
import com.dranefen.launcher.Levels
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.Palette
import com.dranefen.launcher.Prefs
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.WRAP
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.kidButton
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr
import kotlin.random.Random

class MentalMathsActivity : KidActivity() {
    private val game = "maths"
    private var lvl = 1
    /**
     * Levels 1 to 10 get 120 seconds, levels 11 to 20 get 90, and higher levels get 60.
     */
    private fun getSeconds() = if (lvl <= 10) 120 else if (lvl <= 20) 90 else 60
    /**
     * The goal rises by one every three levels: level 1 needs 0 + 6 = 6 and level 9 needs 3 + 6 =
     * 9. It stays at 30 from level 72 on.
     */
    private fun getGoal() = ((lvl / 3) + 6).coerceAtMost(30)
    /**
     * This is the largest addend for "+", and twice it is the top of "−". For example, level 5
     * gives 5 * 3 + 4 = 19.
     */
    private fun getAddMax() = (lvl * 3 + 4).coerceAtMost(4999)

    private lateinit var area: LinearLayout
    private lateinit var speaker: Speaker
    private var timer: CountDownTimer? = null

    private var score = 0
    private var wrong = 0
    private var answer = 0
    // True while a right/wrong answer is being shown; keypresses are ignored then
    private var showing = false
    /**
     * Digits entered for the current question, kept to at most four by key.
     */
    private var typed = ""

    private lateinit var info: TextView
    private lateinit var qView: TextView
    private lateinit var ansView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lvl = Levels.level(this, game)
        speaker = Speaker(this)
        val c = gameScaffold("🧮 Mental Maths", Palette.BLUE)
        area = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        c.addView(area, lp(MATCH, MATCH))
        showMenu()
    }

    private fun showMenu() {
        // Cancelling first stops a timer left over from an earlier round from calling finishRound
        // again.
        timer?.cancel()
        area.removeAllViews()
        val intro = String.format(tr("Get %d right in %d seconds to reach the next level. Press start when you are ready."), getGoal(), getSeconds())
        speaker.say(intro); hearAgain = { speaker.say(intro, true) }
        area.addView(LevelBar(this, Palette.BLUE).apply { update(lvl, 0, 0) }, lp(MATCH, WRAP).apply { topMargin = dp(24) })
        area.addView(label(String.format(tr("Get %d right in %d seconds!"), getGoal(), getSeconds()), 24f, Palette.INK, true).apply {
            gravity = Gravity.CENTER; setPadding(dp(8), dp(16), dp(8), dp(24))
        }, lp(MATCH, WRAP))
        area.addView(kidButton(tr("▶ Start") + "\n" + tr("best") + " " + Prefs.best(this, "mm"), Palette.GREEN, 28f) { start() },
            lp(MATCH, dp(130)).apply { setMargins(dp(24), dp(10), dp(24), dp(10)) })
    }

    private fun start() {
        score = 0; wrong = 0; showing = false
        area.removeAllViews()
        info = label("⏱ ${getSeconds()}   ✅ 0", 24f, Palette.INK, true).apply { gravity = Gravity.CENTER }
        qView = label("", 56f, Palette.BLUE, true).apply { gravity = Gravity.CENTER }
        ansView = label("", 48f, Palette.INK, true).apply {
            gravity = Gravity.CENTER
            background = rounded(Palette.LIGHT, dpF(16f), dp(3), Palette.BLUE)
        }
        area.addView(info, lp(MATCH, WRAP))
        area.addView(qView, lp(MATCH, WRAP).apply { topMargin = dp(12) })
        area.addView(ansView, lp(dp(220), dp(80)).apply { topMargin = dp(8); bottomMargin = dp(12) })

        val pad = GridLayout(this).apply { columnCount = 3 }
        // Keys are listed row by row, so the grid shows 7 8 9 on top like a phone keypad.
        for (k in listOf("7","8","9","4","5","6","1","2","3","⌫","0","C")) {
            val btn = kidButton(k, if (k == "⌫" || k == "C") Palette.ORANGE else Palette.BLUE, 30f) { key(k) }
            // Zero width and height with weight 1 in both directions make every cell share the pad
            // space equally.
            pad.addView(btn, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                width = 0; height = 0; setMargins(dp(6), dp(6), dp(6), dp(6))
            })
        }
        // Weight 1 with zero height lets the keypad take all the height left below the answer box.
        area.addView(pad, lp(MATCH, 0, 1f))
        // The first question is set before the countdown starts, so the first tick already has a
        // sum on screen.
        next()
        // onTick rewrites the whole info line with the seconds left and the current score.
        timer = object : CountDownTimer(getSeconds() * 1000L, 1000) {
            override fun onTick(ms: Long) { info.text = "⏱ ${ms / 1000}   ✅ $score" }
            override fun onFinish() { finishRound() }
        }.start()
    }

    private fun next() {
        typed = ""; ansView.text = ""
        val ops = mutableListOf("+", "−")
        // Operators unlock by level, and ops.random() picks each unlocked one with equal chance.
        if (lvl >= 12) ops.add("×")
        if (lvl >= 25) ops.add("÷")
        if (lvl >= 40) ops.add("2step")
        if (lvl >= 45) ops.add("sq")
        // In "−", b is at most a, so the result is never negative. In "÷", the dividend is b * r,
        // so the division is always exact; at level 25, b is drawn from 2 to 7. "2step" follows
        // the usual precedence, so 5 + 3 × 4 expects 17.
        val (q, a) = when (ops.random()) {
            "+" -> { val a = Random.nextInt(0, getAddMax() + 1); val b = Random.nextInt(0, getAddMax() + 1); "$a + $b" to (a + b) }
            "−" -> { val a = Random.nextInt(1, getAddMax() * 2 + 1); val b = Random.nextInt(0, a + 1); "$a − $b" to (a - b) }
            "×" -> { val top = (2 + lvl / 4).coerceAtMost(25); val a = Random.nextInt(2, top + 1); val b = Random.nextInt(2, 13); "$a × $b" to (a * b) }
            "÷" -> { val b = Random.nextInt(2, (3 + lvl / 5).coerceAtMost(20)); val r = Random.nextInt(2, 13); "${b * r} ÷ $b" to r }
            "2step" -> { val a = Random.nextInt(1, 50); val b = Random.nextInt(2, 10); val c = Random.nextInt(2, 10); "$a + $b × $c" to (a + b * c) }
            // "sq": squares of a number
            else -> { val x = Random.nextInt(2, (12 + (lvl - 45) / 3).coerceAtMost(30)); "$x × $x" to (x * x) }
        }
        answer = a
        qView.text = "$q = ?"
        // hearAgain replays the same question with the second argument set to true.
        speaker.say("$q = ?"); hearAgain = { speaker.say("$q = ?", true) }
    }

    private fun key(k: String) {
        // Keys are ignored while feedback for the last answer is on screen.
        if (showing) return
        when (k) { "⌫" -> typed = typed.dropLast(1); "C" -> typed = ""; else -> if (typed.length < 4) typed += k }
        ansView.text = typed
        ansView.setTextColor(Palette.INK)
        // An empty string is not checked, because toInt would throw on it.
        if (typed.isEmpty()) return
        val v = typed.toInt()
        // The check runs after every key, so a correct answer is accepted as soon as its last
        // digit is typed.
        if (v == answer) {
            score++
            info.text = info.text.toString().replace(Regex("✅ \\d+"), "✅ $score")
            showing = true
            ansView.text = "$typed ✓"
            ansView.setTextColor(Palette.GREEN)
            ansView.background = rounded(Color.parseColor("#E6FAF4"), dpF(16f), dp(3), Palette.GREEN)
            ansView.animate().scaleX(1.12f).scaleY(1.12f).setDuration(140).withEndAction {
                ansView.animate().scaleX(1f).scaleY(1f).setDuration(140)
            }
            ansView.postDelayed({
                // finishRound clears showing, so a callback still pending after time is up does
                // not ask a new question.
                if (showing && !isFinishing) {
                    showing = false
                    resetBox()
                    next()
                }
            }, 750)
        } else if (typed.length >= answer.toString().length) {
            wrong++; showing = true
            ansView.setTextColor(Palette.RED)
            ansView.background = rounded(Color.parseColor("#FFECEC"), dpF(16f), dp(3), Palette.RED)
            ansView.animate().translationX(dpF(10f)).setDuration(60).withEndAction {
                ansView.animate().translationX(-dpF(10f)).setDuration(60).withEndAction { ansView.animate().translationX(0f).setDuration(60) }
            }
            ansView.postDelayed({
                // After one second the wrong input is cleared and the same question stays.
                if (showing && !isFinishing) { showing = false; typed = ""; ansView.text = ""; resetBox() }
            }, 1000)
        }
    }

    private fun resetBox() {
        ansView.setTextColor(Palette.INK)
        ansView.background = rounded(Palette.LIGHT, dpF(16f), dp(3), Palette.BLUE)
    }

    private fun finishRound() {
        showing = false
        // record is used only to choose the closing message.
        val record = Prefs.submitScore(this, "mm", score)
        val passed = score >= getGoal()

        speaker.say(String.format(tr("Time's up! You solved %d sums."), score))
        val need = getGoal()
        val body = String.format(tr("You solved %d sums (%d mistakes)."), score, wrong)
        // The level is read again because it may have just been raised.
        val again = { lvl = Levels.level(this, game); showMenu() }
        if (passed) {
            Levels.up(this, game)
            lvl = Levels.level(this, game)
            // A pass earns three stars with no mistakes and two otherwise; a fail always shows
            // one.
            gameOver(this, game, tr("Maths"), true, if (wrong == 0) 3 else 2, body,
                listOf(GameStat(tr("SCORE"), "$score"), GameStat(tr("GOAL"), "$need"), GameStat(tr("BEST"), "${Prefs.best(this, "mm")}")),
                tr(if (record) "A new record! 🏆 Super fast maths!" else "Brilliant! Super fast maths 🔥"), again)
        } else {
            gameOver(this, game, tr("Maths"), false, 1, body,
                listOf(GameStat(tr("SCORE"), "$score"), GameStat(tr("NEED"), "$need")),
                String.format(tr("Get %d right to pass. You can do it! 💪"), need), again)
        }
    }

    /**
     * Cancelling the timer keeps onFinish from running after the activity is destroyed.
     */
    override fun onDestroy() { timer?.cancel(); speaker.shutdown(); super.onDestroy() }
}
