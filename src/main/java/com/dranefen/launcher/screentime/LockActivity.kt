/*
 * Shows a full-screen lock for as long as ScreenTime.lockReason reports a break, night, or a
 * used-up daily limit, and finishes the activity once that reason clears. While the activity is
 * resumed, a half-second loop re-reads the reason. It rebuilds the UI when the reason changes and
 * keeps the break countdown views current. During a break, render picks a screen from the shared
 * BreakFlow stage: movements, a done screen, water and eye rests, or the waiting ring. Each screen
 * advances through buttons, timers on the flow handler, or helper callbacks that call go, nextMove
 * or nextEyeStep. Each rebuild first clears the flow callbacks, the Lottie animation and the
 * countdown view references, so nothing set up for an old screen acts on the new one.
 */
package com.dranefen.launcher.screentime

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.Prefs
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.askPin
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr
import com.dranefen.launcher.calls.CallStore
import com.dranefen.launcher.calls.FamilyActivity
import kotlin.jvm.internal.Ref

/**
 * The break progress (stage, move index, reps, sips, eye step) is read and written through
 * BreakFlow, outside this activity. The activity only keeps view references and tap state.
 */
class LockActivity : KidActivity() {

    /**
     * The lock reason the current UI was built for. It is null until the first render, which uses
     * that to speak the night or limit line once per activity instance. The loop compares it with
     * the fresh reason to decide when to rebuild.
     */
    private var shown: ScreenTime.Lock? = null
    /**
     * Carries only the loop runnable; onPause removes it, and onResume posts it again.
     */
    private val tick = Handler(Looper.getMainLooper())

    /**
     * Countdown views that the loop refreshes on each tick during a break. render nulls all three,
     * so the loop only touches views of the screen on display. topRow sets pill, the waiting
     * screen sets ring and timeText, and renderDone sets timeText.
     */
    private var pill: TextView? = null
    private var ring: RingView? = null
    private var timeText: TextView? = null

    override val screenTimeExempt = true
    var speaker: Speaker? = null
    /**
     * The current screen's animation, kept so that onPause can pause it and the next render can
     * cancel and drop it.
     */
    private var lottie: LottieAnimationView? = null
    /**
     * Whether the waiting-screen announcement was already spoken for this break window. It is
     * reset only when BreakFlow starts a new window, so re-rendering the wait screen on each
     * resume stays silent.
     */
    private var spokeWait = false

    /** Runs the timed steps of the break; cancelled whenever the UI changes. */
    val flow = Handler(Looper.getMainLooper())

    /**
     * One Speaker per activity instance, released in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        speaker = Speaker(this)
    }

    /**
     * Polls every 500 ms. Example: 65_400 ms left of a 5-minute break gives total 300_000f and a
     * ring fraction of about 0.218. The seconds come to (65400+999)/1000 = 66, shown as "1:06"
     * both in the ring and in the pill.
     */
    private val loop = object : Runnable {
        override fun run() {
            val r = ScreenTime.lockReason(this@LockActivity)
            if (r == null) {
                // The break (or the day's limit) is over.
                speaker?.say(tr("Break is over. Have fun!"))
                finish()
                return
            }
            // render re-reads the reason itself and records it in shown, so the next tick sees no
            // change and does not rebuild again.
            if (r != shown) render()
            if (r == ScreenTime.Lock.BREAK) {
                // Clamped at zero so a break end already in the past shows "0:00" instead of a
                // negative time.
                val left = (ScreenTime.breakUntil(this@LockActivity) - System.currentTimeMillis())
                    .coerceAtLeast(0)
                // The total is a Float, so left / total below is a fractional division rather than
                // an integer one.
                val total = ScreenTime.breakMin(this@LockActivity) * 60_000f
                ring?.fraction = (left / total).coerceIn(0f, 1f)
                // Adding 999 rounds up to whole seconds, so 1 ms left still reads "0:01" and
                // "0:00" appears only at zero.
                val s = (left + 999) / 1000
                timeText?.text = "%d:%02d".format(s / 60, s % 60)
                pill?.text = (tr("Break") + " %d:%02d").format(s / 60, s % 60)
            }
            // Reschedules itself; the chain ends only at finish() or onPause's removeCallbacks.
            tick.postDelayed(this, 500)
        }
    }

    /**
     * Rebuilding on every resume means stage changes made while paused show up. It also re-posts
     * the timers that onPause cleared, because each stage screen schedules its own on render.
     */
    override fun onResume() {
        super.onResume()
        // Paired with lockVisible = false in onPause.
        ScreenTime.lockVisible = true
        render()
        tick.post(loop)
    }

    /**
     * Stops both handlers before lockVisible is cleared, so no timed step or tick runs while the
     * lock is hidden.
     */
    override fun onPause() {
        tick.removeCallbacks(loop)
        flow.removeCallbacksAndMessages(null)
        lottie?.pauseAnimation()
        ScreenTime.lockVisible = false
        super.onPause()
    }

    override fun onDestroy() {
        speaker?.shutdown()
        super.onDestroy()
    }

    /** No escape. */
    @Deprecated("Locked until the timer ends")
    override fun onBackPressed() = Unit

    /**
     * Builds the whole screen from scratch for the current reason; with no reason left, it
     * finishes instead. first is read before shown is overwritten.
     */
    private fun render() {
        val r = ScreenTime.lockReason(this) ?: run { finish(); return }
        val first = shown == null
        shown = r
        val isBreak = r == ScreenTime.Lock.BREAK

        // About to rebuild the UI: stop anything guiding the previous screen.
        flow.removeCallbacksAndMessages(null)
        lottie?.cancelAnimation()
        lottie = null
        pill = null; ring = null; timeText = null

        // A new break window gives the child fresh movements.
        if (isBreak) {
            // breakUntil identifies the break window. When it differs from the one BreakFlow was
            // started for, startFor resets the flow for this new break and the wait announcement
            // is re-armed.
            val until = ScreenTime.breakUntil(this)
            if (BreakFlow.forBreak != until) {
                BreakFlow.startFor(this, until)
                spokeWait = false
            }
            // The four stage screens build their own layout and return. Any other stage (WAIT)
            // continues to the waiting layout below.
            when (BreakFlow.stage) {
                BreakFlow.Stage.MOVE -> { renderMove(); return }
                BreakFlow.Stage.EYES -> { renderEyes(); return }
                BreakFlow.Stage.WATER -> { renderWater(); return }
                BreakFlow.Stage.DONE -> { renderDone(); return }
                else -> Unit // fall through to the waiting screen
            }
        }

        // Root column: teal during a break, dark blue for night or the daily limit.
        val c = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(
                if (isBreak) Color.parseColor("#00A3A0") else Color.parseColor("#2D3A6B"))
            setPadding(dp(24), dp(48), dp(24), dp(28))
        }

        if (isBreak) {
            /* --- Break: countdown ring and tips while waiting --- */
            c.addView(label(tr("Break time!"), 34f, Color.WHITE, bold = true).apply {
                gravity = Gravity.CENTER
            }, lp(MATCH, WRAP))

            c.addView(label(String.format(tr("You played for %d minutes. Time to rest."),
                ScreenTime.playMin(this)), 17f, Color.parseColor("#E0FFFC"), bold = true).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(6), 0, 0)
            }, lp(MATCH, WRAP))

            // The countdown ring.
            val ringBox = FrameLayout(this)
            ring = RingView(this).also { ringBox.addView(it, FrameLayout.LayoutParams(MATCH, MATCH)) }
            timeText = label("", 58f, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER }
            ringBox.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(timeText)
                addView(label(tr("left"), 15f, Color.parseColor("#E0FFFC"), bold = true))
            }, FrameLayout.LayoutParams(MATCH, MATCH))
            c.addView(ringBox, lp(dp(240), dp(240)).apply { topMargin = dp(24) })

            c.addView(label(tr("While you wait, try this:"), 16f, Color.WHITE, bold = true).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(24), 0, dp(12))
            }, lp(MATCH, WRAP))

            c.addView(LinearLayout(this).apply {
                // Each tip becomes an equal-weight column holding a 64dp rounded tile and a
                // caption. The tile shows a WaterGlassView for the second tip, an EyesView for the
                // third and the named IconView for the first.
                listOf(
                    "star" to tr("Stretch like a star"),
                    "speaker" to tr("Drink some water"),
                    "eyeoff" to tr("Look far away")
                ).forEachIndexed { i, (icon, text) ->
                    addView(LinearLayout(this@LockActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        addView(FrameLayout(this@LockActivity).apply {
                            background = rounded(0x33FFFFFF, dpF(22f))
                            when (i) {
                                1 -> addView(WaterGlassView(this@LockActivity, true),
                                    FrameLayout.LayoutParams(dp(44), dp(50), Gravity.CENTER))
                                2 -> addView(EyesView(this@LockActivity),
                                    FrameLayout.LayoutParams(dp(56), dp(36), Gravity.CENTER))
                                else -> addView(IconView(this@LockActivity, icon),
                                    FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER))
                            }
                        }, lp(dp(64), dp(64)))
                        addView(label(text, 14f, Color.WHITE, bold = true).apply {
                            gravity = Gravity.CENTER
                            setPadding(0, dp(8), 0, 0)
                        }, lp(MATCH, WRAP))
                    }, lp(0, WRAP, 1f))
                }
            }, lp(MATCH, WRAP))

            // Guarded by spokeWait so the announcement plays once per break window, not on every
            // rebuild.
            if (!spokeWait) {
                spokeWait = true
                speaker?.say(tr("Break time!") + " " +
                    tr("While you wait, try this:") + " " + tr("Stretch like a star"))
            }
        } else {
            /* --- Night or the day's limit used up --- */
            ring = null; timeText = null
            c.addView(IconView(this, "moon", Color.parseColor("#FDCB6E")),
                lp(dp(96), dp(96)).apply { topMargin = dp(30) })

            val night = r == ScreenTime.Lock.NIGHT
            c.addView(label(tr(if (night) "It's bedtime" else "That's all for today!"), 32f,
                Color.WHITE, bold = true).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(18), 0, 0)
            }, lp(MATCH, WRAP))
            c.addView(label(tr(if (night) "DraneFen is sleeping. Sweet dreams!"
                else "You used your phone time for today. Great job learning!"),
                17f, Color.parseColor("#D6DCFF"), bold = true).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(10), 0, 0)
            }, lp(MATCH, WRAP))

            c.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                background = rounded(0x1FFFFFFF, dpF(22f))
                setPadding(dp(20), dp(16), dp(20), dp(16))
                addView(label(tr("DraneFen opens again"), 14f, Color.parseColor("#D6DCFF"),
                    bold = true).apply { gravity = Gravity.CENTER })
                // The opening hour is printed with ":00 am" appended; for example, 7 reads
                // "Tomorrow, 7:00 am".
                val h = ScreenTime.openHour(this@LockActivity)
                addView(label(tr("Tomorrow") + ", $h:00 am", 26f, Color.WHITE, bold = true).apply {
                    gravity = Gravity.CENTER
                })
            }, lp(WRAP, WRAP).apply { topMargin = dp(24) })

            c.addView(label("★ ${Prefs.stars(this)} ${tr("stars")}", 15f, Color.WHITE,
                bold = true).apply {
                background = rounded(0x1FFFFFFF, dpF(999f))
                setPadding(dp(14), dp(8), dp(14), dp(8))
            }, lp(WRAP, WRAP).apply { topMargin = dp(18) })

            // shown never goes back to null, so this line is spoken only on the first render of
            // this instance, not again on later resumes.
            if (first) speaker?.say(tr(if (night) "It's bedtime" else "That's all for today!"))
        }

        // Weighted spacer that pushes the call button and the secret line to the bottom.
        c.addView(View(this), lp(MATCH, 0, 1f))

        // Family calls, when the parent allows them.
        if (ScreenTime.allowCalls(this) && CallStore.enabled(this)
            && CallStore.peers(this).isNotEmpty()
        ) {
            c.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER
                background = rounded(if (isBreak) Color.WHITE else Palette.GREEN, dpF(18f))
                setPadding(dp(22), 0, dp(22), 0)
                addView(IconView(this@LockActivity, "phone", if (isBreak)
                    Color.parseColor("#00A3A0") else Color.WHITE), lp(dp(22), dp(22)))
                addView(label(tr("Call family"), 18f,
                    if (isBreak) Color.parseColor("#00A3A0") else Color.WHITE, bold = true)
                    .apply { setPadding(dp(10), 0, 0, 0) })
                setOnClickListener {
                    startActivity(Intent(this@LockActivity, FamilyActivity::class.java))
                }
            }, lp(if (isBreak) WRAP else MATCH, dp(58)))
        }

        // Secret escape: tap 5 times, then the parent's PIN.
        c.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            alpha = 0.6f
            setPadding(0, dp(14), 0, 0)
            addView(IconView(this@LockActivity, "lock"), lp(dp(16), dp(16)))
            addView(label(tr(if (isBreak) "Parent: tap 5 times to skip"
                else "Parent: tap 5 times for more time"), 13f, Color.WHITE, bold = true)
                .apply { setPadding(dp(6), 0, 0, 0) })
            setOnClickListener { secretTap() }
        }, lp(MATCH, WRAP))

        setContentView(c)
    }

    /**
     * Moves the shared flow to a stage and rebuilds; render clears pending steps of the stage
     * being left.
     */
    fun go(st: BreakFlow.Stage) { BreakFlow.stage = st; render() }

    /**
     * Same round-up-to-seconds formula as the loop. It gives the value at build time, and the loop
     * keeps it current afterwards while the lock is a break.
     */
    private fun leftText(): String {
        val ms = (ScreenTime.breakUntil(this) - System.currentTimeMillis()).coerceAtLeast(0)
        val s = (ms + 999) / 1000
        return "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * Common coloured column that every stage screen starts from.
     */
    private fun screen(bg: Int) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(bg)
        setPadding(dp(20), dp(22), dp(20), dp(26))
    }

    /** Top bar: little countdown pill (left), optional extra view (right). */
    private fun topRow(right: View?): LinearLayout = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(LinearLayout(this@LockActivity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = rounded(0x2E000000, dpF(999f))
            setPadding(dp(12), dp(7), dp(14), dp(7))
            addView(IconView(this@LockActivity, "clock", Color.WHITE), lp(dp(18), dp(18)))
            // Stored in pill so the loop rewrites it each tick with the live countdown.
            addView(label(tr("Break") + " " + leftText(), 15f, Color.WHITE, bold = true)
                .apply { setPadding(dp(6), 0, 0, 0) }.also { pill = it })
        })
        // Weighted 1px spacer that keeps the optional right view at the far end.
        addView(View(this@LockActivity), lp(0, 1, 1f))
        if (right != null) addView(right)
    }

    /**
     * Callers pass the screen's background colour as fg, so the text on the white button matches
     * the screen.
     */
    private fun bigButton(text: String, fg: Int, onTap: () -> Unit) = TextView(this).apply {
        this.text = text
        textSize = 19f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(fg)
        gravity = Gravity.CENTER
        background = rounded(Color.WHITE, dpF(20f))
        setOnClickListener { onTap() }
    }

    /**
     * Shared by all stage screens. It always says "skip", while secretTap decides the options from
     * shown.
     */
    private fun secretLine() = label(tr("Parent: tap 5 times to skip"), 13f, Color.WHITE,
        bold = true).apply {
        alpha = 0.6f
        gravity = Gravity.CENTER
        setPadding(0, dp(12), 0, 0)
        setOnClickListener { secretTap() }
    }

    /** Size of the big circle on the move and water screens. */
    private fun circleSize(): Int {
        val screen = resources.displayMetrics.widthPixels
        return minOf(screen - dp(60), dp(300))
    }

    /**
     * Counts the enabled rests (0 to 2); the water and eye screens use it as the total in "Rest n
     * of m".
     */
    private fun restSteps(): Int =
        listOf(BreakFlow.waterOn(this), BreakFlow.eyesOn(this)).count { it }

    /**
     * Shows the movement at BreakFlow.moveIdx, with a rep target from BreakFlow.reps for that
     * move.
     */
    private fun renderMove() {
        val m = BreakFlow.moves[BreakFlow.moveIdx]
        val target = BreakFlow.reps(this, m)

        val c = screen(m.color)

        // Progress dots across the movements.
        c.addView(topRow(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            BreakFlow.moves.indices.forEach { i ->
                addView(View(this@LockActivity).apply {
                    background = rounded(
                        if (i == BreakFlow.moveIdx) Color.WHITE else 0x66FFFFFF, dpF(6f))
                }, lp(if (i == BreakFlow.moveIdx) dp(28) else dp(12), dp(12)).apply {
                    leftMargin = dp(6)
                })
            }
        }), lp(MATCH, WRAP))

        // moveIdx is zero-based, so 1 is added for display.
        c.addView(label(String.format(tr("Move %d of %d"), BreakFlow.moveIdx + 1,
            BreakFlow.moves.size), 15f, 0xE6FFFFFF.toInt(), bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, 0)
        }, lp(MATCH, WRAP))

        c.addView(label(tr(m.name) + "!", 34f, Color.WHITE, bold = true).apply {
            gravity = Gravity.CENTER
        }, lp(MATCH, WRAP))

        // The showcase circle with the Lottie move.
        val circle = circleSize()
        // The animation loops forever inside the circle at 86% of its size. Reps are counted by
        // the listener attached below, not by the number of plays.
        val anim = LottieAnimationView(this).apply {
            setAnimation(m.file)
            repeatCount = LottieDrawable.INFINITE
        }
        lottie = anim
        c.addView(FrameLayout(this).apply {
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(0x29FFFFFF)
            }
            addView(anim, FrameLayout.LayoutParams(
                (circle * .86f).toInt(), (circle * .86f).toInt(), Gravity.CENTER))
        }, lp(circle, circle).apply { topMargin = dp(12) })

        // Counter + target, updated by the animation listener.
        val counter = label(BreakFlow.count.toString(), 64f, Color.WHITE, bold = true)
        c.addView(LinearLayout(this).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            addView(counter)
            addView(label(" / $target  ${tr(m.unit)}", 24f, 0xE6FFFFFF.toInt(), bold = true)
                .apply { setPadding(0, 0, 0, dp(10)) })
        }, lp(MATCH, WRAP).apply { topMargin = dp(4) })

        c.addView(label(tr(m.tip), 17f, Color.WHITE, bold = true).apply {
            gravity = Gravity.CENTER
        }, lp(MATCH, WRAP))

        c.addView(View(this), lp(MATCH, 0, 1f))

        // The label says "Next move" only while another movement remains after this one.
        val nextBtn = bigButton(
            tr(if (BreakFlow.moveIdx + 1 < BreakFlow.moves.size)
                "I did it! Next move →" else "I did it! →"), m.color) { nextMove() }
        c.addView(LinearLayout(this).apply {
            addView(FrameLayout(this@LockActivity).apply {
                background = rounded(0x33FFFFFF, dpF(20f))
                contentDescription = tr("Hear again")
                addView(IconView(this@LockActivity, "speaker", Color.WHITE),
                    FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER))
                setOnClickListener { speaker?.say(tr(m.name) + "! " + tr(m.tip), true) }
            }, lp(dp(64), dp(64)))
            addView(nextBtn, lp(0, dp(64), 1f).apply { leftMargin = dp(10) })
        }, lp(MATCH, WRAP))

        c.addView(secretLine(), lp(MATCH, WRAP))
        setContentView(c)

        // Play the move and let the child count along.
        val introDelay = if (BreakFlow.count == 0) 3500L else 0L
        val startAt = SystemClock.elapsedRealtime() + introDelay
        // One rep per loop, once the spoken intro has had its time.
        anim.addAnimatorListener(MoveCountAnimatorListener(startAt, target, counter, this, nextBtn))
        anim.playAnimation()
        // Spoken only at the start of a move, matching the intro delay above.
        if (BreakFlow.count == 0) speaker?.say(tr(m.name) + "! " + tr(m.tip))
    }

    /**
     * Clears pending steps, resets the rep count and advances. Example: if moves had three
     * entries, finishing index 2 makes moveIdx 3, which awards the star (when enabled) and shows
     * DONE. Otherwise the stage stays MOVE and render shows the next movement.
     */
    fun nextMove() {
        flow.removeCallbacksAndMessages(null)
        BreakFlow.count = 0
        BreakFlow.moveIdx++
        when {
            BreakFlow.moveIdx >= BreakFlow.moves.size -> {
                if (BreakFlow.starOn(this)) Prefs.addStars(this, 1)
                go(BreakFlow.Stage.DONE)
            }
            else -> render()
        }
    }

    /**
     * Celebration screen after the last movement, previewing the rests that follow and the time
     * left in the break.
     */
    private fun renderDone() {
        val c = screen(Color.parseColor("#00A3A0"))

        c.addView(label("★ ★ ★", 40f, Palette.YELLOW, bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, 0)
        }, lp(MATCH, WRAP))

        // A looping star animation.
        val star = LottieAnimationView(this).apply {
            // Started right away and looped; render or onPause stops it through the lottie field.
            setAnimation("moves/star.json")
            repeatCount = LottieDrawable.INFINITE
            playAnimation()
        }
        lottie = star
        c.addView(star, lp(dp(170), dp(170)))

        c.addView(label(tr("Great job!"), 36f, Color.WHITE, bold = true).apply {
            gravity = Gravity.CENTER
        }, lp(MATCH, WRAP))
        // Checks the same starOn flag that nextMove used to award the star, so the message matches
        // what happened.
        val starNote = if (BreakFlow.starOn(this))
            String.format(tr("You did all %d moves. +1 star!"), BreakFlow.moves.size)
        else String.format(tr("You did all %d moves!"), BreakFlow.moves.size)
        c.addView(label(starNote, 18f,
            Color.parseColor("#E0FFFC"), bold = true).apply { gravity = Gravity.CENTER }, lp(MATCH, WRAP))

        /** A small tile for the rest preview. */
        fun card(v: View, vw: Int, vh: Int, title: String, sub: String, bg: Int) =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                background = rounded(bg, dpF(22f))
                setPadding(dp(8), dp(12), dp(8), dp(12))
                addView(FrameLayout(this@LockActivity).also {
                    it.addView(v, FrameLayout.LayoutParams(vw, vh, Gravity.CENTER))
                }, lp(MATCH, dp(100)))
                addView(label(title, 17f, Color.WHITE, bold = true).apply {
                    gravity = Gravity.CENTER
                }, lp(MATCH, WRAP))
                addView(label(sub, 13f, 0xDDFFFFFF.toInt(), bold = true).apply {
                    gravity = Gravity.CENTER
                }, lp(MATCH, WRAP))
            }

        // The rest between the movements and the games.
        val afterMoves = BreakFlow.afterMoves(this, BreakFlow.Stage.DONE)
        if (afterMoves != BreakFlow.Stage.WAIT) {
            c.addView(label(tr("Now let's rest:"), 15f, Color.WHITE, bold = true).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(16), 0, dp(8))
            }, lp(MATCH, WRAP))
            c.addView(LinearLayout(this).apply {
                // n numbers the cards in display order, so Eyes reads "2" only when Water precedes
                // it, and only the second card gets a left margin.
                var n = 0
                if (BreakFlow.waterOn(this@LockActivity)) {
                    n++
                    addView(card(
                        WaterGlassView(this@LockActivity, true),
                        dp(80), dp(96), "$n · " + tr("Water"),
                        tr("3 big sips"), Palette.BLUE), lp(0, WRAP, 1f))
                }
                if (BreakFlow.eyesOn(this@LockActivity)) {
                    n++
                    addView(card(
                        EyesView(this@LockActivity),
                        dp(130), dp(80), "$n · " + tr("Eyes"),
                        tr("Follow, blink, look far"), Palette.PURPLE),
                        lp(0, WRAP, 1f).apply { if (n > 1) leftMargin = dp(12) })
                }
            }, lp(MATCH, WRAP))
        }

        // The countdown to the end of the whole break, live.
        c.addView(label(tr("Back to games in"), 15f, Color.parseColor("#E0FFFC"), bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, 0)
        }, lp(MATCH, WRAP))
        // Registered as timeText so the loop keeps this countdown live.
        timeText = label(leftText(), 46f, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER }
        c.addView(timeText, lp(MATCH, WRAP))

        c.addView(View(this), lp(MATCH, 0, 1f))
        // The button and the 7-second timer below both go to afterMoves. A tap first runs render,
        // which cancels the pending timer, so the move happens only once.
        c.addView(bigButton(tr("Next →"), Color.parseColor("#00A3A0")) {
            go(afterMoves)
        }, lp(MATCH, dp(60)))
        c.addView(secretLine(), lp(MATCH, WRAP))
        setContentView(c)

        speaker?.say(tr("Great job!") + " " +
            if (afterMoves != BreakFlow.Stage.WAIT) tr("Now let's rest:") else "")
        flow.postDelayed({ go(afterMoves) }, 7_000)
    }

    /** Water rest: take three sips with the glass filling on tap. */
    private fun renderWater() {
        val bg = Palette.BLUE
        val c = screen(bg)

        // Water always comes first among the rests, so this screen always shows "Rest 1".
        c.addView(topRow(label(String.format(tr("Rest %d of %d"), 1, restSteps()), 14f,
            0xDDFFFFFF.toInt(), bold = true)), lp(MATCH, WRAP))

        c.addView(label(tr("Water time!"), 34f, Color.WHITE, bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(18), 0, 0)
        }, lp(MATCH, WRAP))
        c.addView(label(tr("Get your water bottle and take 3 big sips."), 17f,
            Color.parseColor("#DFF0FF"), bold = true).apply { gravity = Gravity.CENTER },
            lp(MATCH, WRAP))

        // The big glass, and the speech bubble that pops on each sip.
        val circle = circleSize()
        val glass = WaterGlassView(this)
        // The glass starts filled to match the sips already recorded, so a rebuild keeps progress.
        glass.setSips(BreakFlow.sips, false)
        // The bubble starts invisible; it is handed to WaterSipAction together with the glass.
        val gulp = label(tr("Gulp!"), 22f, bg, bold = true).apply {
            background = rounded(Color.WHITE, dpF(18f))
            setPadding(dp(14), dp(6), dp(14), dp(6))
            alpha = 0f
        }
        c.addView(FrameLayout(this).apply {
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(0x24FFFFFF)
            }
            addView(glass, FrameLayout.LayoutParams((circle * .7f).toInt(),
                (circle * .84f).toInt(), Gravity.CENTER))
            addView(gulp, FrameLayout.LayoutParams(WRAP, WRAP,
                Gravity.TOP or Gravity.END).apply { topMargin = dp(30); rightMargin = dp(8) })
        }, lp(circle, circle).apply { topMargin = dp(14) })

        // Three sip dots, coloured by paintWaterDots from BreakFlow.sips and also passed to
        // WaterSipAction.
        val dots = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            repeat(3) { addView(View(this@LockActivity), lp(dp(26), dp(26)).apply {
                leftMargin = dp(7); rightMargin = dp(7) }) }
        }
        paintWaterDots(dots, this)
        c.addView(dots, lp(MATCH, WRAP).apply { topMargin = dp(18) })

        c.addView(label(tr("Tap the button after each sip"), 15f,
            Color.parseColor("#DFF0FF"), bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, 0)
        }, lp(MATCH, WRAP))

        c.addView(View(this), lp(MATCH, 0, 1f))

        // The button relabels itself from its own tap handler.
        val btn = Ref.ObjectRef<TextView?>()
        // WaterSipAction is built before the button exists, and element is filled only afterwards,
        // so the holder can be read only when the tap happens. The label counts the next sip: 0
        // sips reads "1 of 3", and minOf keeps it at "3 of 3" from 2 sips on.
        btn.element = bigButton(String.format(tr("I took a sip (%d of 3)"),
            minOf(3, BreakFlow.sips + 1)), bg, WaterSipAction(glass, gulp, this, btn, dots))
        c.addView(btn.element, lp(MATCH, dp(64)))
        c.addView(label(tr("No water nearby? Skip"), 14f, Color.WHITE, bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, 0)
            alpha = 0.8f
            setOnClickListener {
                // Skipping goes to whatever stage follows WATER, the same as when the sips are
                // done.
                go(BreakFlow.afterMoves(this@LockActivity, BreakFlow.Stage.WATER)) }
        }, lp(MATCH, WRAP))
        c.addView(secretLine(), lp(MATCH, WRAP))
        setContentView(c)
        // Spoken only before the first sip, so rebuilds mid-rest stay quiet.
        if (BreakFlow.sips == 0) speaker?.say(tr("Water time!") + " " +
            tr("Get your water bottle and take 3 big sips."))
    }

    /** Eye rest: follow the star, blink, look far away. */
    private fun renderEyes() {
        val bg = Palette.PURPLE
        // eyeStep indexes the three-element lists below, so it must be 0, 1 or 2; nextEyeStep
        // never raises it past 2.
        val step = BreakFlow.eyeStep
        val c = screen(bg)

        // Eyes is the second rest when water is on, and otherwise the first.
        val shownRest = if (BreakFlow.waterOn(this)) 2 else 1
        c.addView(topRow(label(String.format(tr("Rest %d of %d"), shownRest, restSteps()), 14f,
            0xDDFFFFFF.toInt(), bold = true)), lp(MATCH, WRAP))

        c.addView(label(tr("Eye exercise"), 34f, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER
            setPadding(0, dp(18), 0, 0) }, lp(MATCH, WRAP))

        val line = listOf(
            tr("Follow the star with your eyes. Keep your head still!"),
            tr("Blink fast 10 times!"),
            tr("Look out of the window, far far away. Count to 20.")
        )[step]
        c.addView(label(line, 17f, 0xFFECE9FF.toInt(), bold = true).apply { gravity = Gravity.CENTER },
            lp(MATCH, WRAP))

        val eyes = EyesView(this, listOf(EyesView.Mode.FOLLOW, EyesView.Mode.BLINK,
            EyesView.Mode.FAR)[step])
        // Starts blank; the blink action or the countdown task fills it.
        val counter = label("", 56f, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER }
        c.addView(FrameLayout(this).apply {
            addView(eyes, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(counter, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.END or Gravity.TOP))
        }, lp(MATCH, 0, 1f).apply { topMargin = dp(8); bottomMargin = dp(12) })

        // Progress chips across the three exercises.
        val names = listOf(tr("Follow the star"), tr("Blink 10 times"), tr("Look far away"))
        c.addView(LinearLayout(this).apply {
            names.forEachIndexed { i, t ->
                val active = i == step
                val done = i < step
                addView(LinearLayout(this@LockActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    background = rounded(
                        if (active) Color.WHITE else if (done) 0x52FFFFFF else 0x24FFFFFF, dpF(16f))
                    setPadding(dp(4), dp(8), dp(4), dp(8))
                    addView(label(if (done) "✓" else "${i + 1}", 16f,
                        if (active) bg else Color.WHITE, bold = true).apply { gravity = Gravity.CENTER })
                    addView(label(t, 12f, if (active) bg else Color.WHITE, bold = true).apply {
                        gravity = Gravity.CENTER })
                }, lp(0, WRAP, 1f).apply { if (i > 0) leftMargin = dp(8) })
            }
        }, lp(MATCH, WRAP))

        // The button and the timers share nextEyeStep, which clears pending flow steps first, so a
        // tap and a timer can't both advance the exercise.
        c.addView(bigButton(tr("Next →"), bg) { nextEyeStep() },
            lp(MATCH, dp(60)).apply { topMargin = dp(14) })
        c.addView(secretLine(), lp(MATCH, WRAP))
        setContentView(c)

        // Each exercise times itself.
        speaker?.say(line)
        when (step) {
            // Step 0 advances itself. Step 1 waits 2.5 s before restarting the eyes and attaching
            // the blink handler, which shares the blinks counter.
            0 -> flow.postDelayed({ nextEyeStep() }, 16_500)   // about 16 s
            1 -> {
                val blinks = Ref.IntRef()
                flow.postDelayed({
                    eyes.restart()
                    eyes.onBlink = EyeBlinkAction(blinks, counter, this)
                }, 2_500)
            }
            else -> {
                // Starts 3.5 s after the screen appears and shows 20 down to 0, one per second,
                // then praises and moves on 2.5 s later.
                val left = Ref.IntRef().apply { element = 20 }
                flow.postDelayed(EyeCountdownTask(counter, left, this), 3_500)
            }
        }
    }

    /**
     * Steps 0 → 1 → 2, then back to the waiting screen with the ring for the rest of the break.
     */
    fun nextEyeStep() {
        flow.removeCallbacksAndMessages(null)
        if (BreakFlow.eyeStep < 2) { BreakFlow.eyeStep++; render() } else go(BreakFlow.Stage.WAIT)
    }

    /**
     * Tap count within the current 3-second window, and when that window began.
     */
    private var taps = 0
    private var firstTap = 0L

    /**
     * A tap more than 3 s after the window's first tap starts a new window. Example: taps at 0,
     * 0.5, 1, 1.5 and 2 s reach five and ask for the PIN, while a sixth tap at 3.2 s would start
     * counting again from 1. The count resets before the PIN prompt, so failing it needs five new
     * taps.
     */
    private fun secretTap() {
        val now = SystemClock.elapsedRealtime()
        if (now - firstTap > 3000) { taps = 0; firstTap = now }
        taps++
        if (taps < 5) return
        taps = 0
        askPin {
            val opts = mutableListOf<Pair<String, () -> Unit>>()
            // Skipping is offered only when the UI on display is for a break. Extra time and
            // parent controls are always listed, and the dialog runs the action at the chosen
            // index.
            if (shown == ScreenTime.Lock.BREAK)
                opts.add(tr("Skip this break") to EndBreakAction(this))
            opts.add(tr("+15 min today") to AddExtra15AndEndAction(this))
            opts.add(tr("+30 min today") to AddExtra30AndEndAction(this))
            opts.add(tr("Open Parent Controls") to OpenParentAction(this))
            android.app.AlertDialog.Builder(this).setItems(opts.map { it.first }.toTypedArray()) { _, w ->
                opts[w].second()
            }.show()
        }
    }

    companion object {
        /** A dot per sip, filling in as the child drinks. */
        fun paintWaterDots(row: LinearLayout, a: LockActivity) = with(a) {
            for (i in 0 until row.childCount) row.getChildAt(i).background = rounded(
                if (i < BreakFlow.sips) Color.WHITE else 0x4DFFFFFF, dpF(13f))
        }
    }
}
