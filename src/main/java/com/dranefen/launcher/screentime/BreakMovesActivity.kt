/*
 * Builds the screen where a parent chooses how screen-time breaks run: exercise or rest-only,
 * which animated moves are used, and the water, eye and option toggles that follow the moves.
 * Every control writes its value straight away through BreakFlow.set under a string key. The mode
 * radios also call render, because the mode decides whether the exercise sections exist at all.
 * render rebuilds the whole view tree from stored values and is called from onResume, so the
 * screen always starts from what BreakFlow currently holds. Small builders (section, card, radio,
 * switchLine) make the repeated headers, cards and rows.
 */
package com.dranefen.launcher.screentime

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast
import com.airbnb.lottie.LottieAnimationView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.IconView
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.Palette
import com.dranefen.launcher.WRAP
import com.dranefen.launcher.ageLevel
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

/** Break experience: choose the in-break mode (exercise break vs rest-only) and,
 *  in exercise mode, which moves, water break, eye exercises and options to include. */
class BreakMovesActivity : KidActivity() {
    /**
     * Overrides the KidActivity flag so this screen is marked as exempt from screen time.
     */
    override val screenTimeExempt = true
    private val muted = Color.parseColor("#6B7280")
    private val teal = Color.parseColor("#00A3A0")

    /**
     * Rebuilding on every resume means values changed elsewhere while this screen was hidden show
     * up when it returns.
     */
    override fun onResume() { super.onResume(); render() }

    /**
     * Each call creates a fresh column and ends with setContentView, which replaces the previous
     * tree, so repeated calls leave no old rows or listeners behind.
     */
    private fun render() {
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(28))
        }
        col.addView(LinearLayout(this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(FrameLayout(this@BreakMovesActivity).apply {
                background = rounded(Color.WHITE, dpF(14f)); elevation = dpF(2f)
                contentDescription = tr("Back")
                addView(IconView(this@BreakMovesActivity, "back", Palette.INK),
                    FrameLayout.LayoutParams(dp(22), dp(22), android.view.Gravity.CENTER))
                setOnClickListener { finish() }
            }, lp(dp(44), dp(44)))
            addView(LinearLayout(this@BreakMovesActivity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0)
                addView(label(tr("Screen time"), 13f, muted, true))
                addView(label(tr("Break activity"), 24f, Palette.INK, true))
            })
        })

        section(col, tr("DURING A BREAK"))
        // Read once per render; it picks which radio is filled and whether any section after the
        // mode card is built.
        val ex = BreakFlow.exerciseOn(this)
        col.addView(card().apply {
            addView(radio(tr("Exercise break"), tr("Animated moves to copy, then rest"), ex) {
                // The value is stored before render runs, because render reads exerciseOn again to
                // choose the layout.
                BreakFlow.set(this@BreakMovesActivity, "bfExercise", true); render()
            })
            addView(radio(tr("Rest only"), tr("Countdown with stretch ideas"), !ex) {
                BreakFlow.set(this@BreakMovesActivity, "bfExercise", false); render()
            })
        }, lp(MATCH, WRAP))

        if (ex) {
            section(col, tr("MOVES TO USE"))
            // Two moves for short breaks, otherwise three or four depending on the age level.
            val perBreak = if (ScreenTime.breakMin(this) <= 2) 2 else if (ageLevel() == 0) 3 else 4
            // With breakMin 2 the text says 2 moves at any age; with breakMin 5 it says 3 at age
            // level 0 and 4 otherwise. The %d is filled after translation, so translated strings
            // must keep that placeholder.
            col.addView(label(tr("Each break picks %d moves. Easier for little ones, more reps for older kids.").format(perBreak), 13f, muted, true).apply {
                setPadding(dp(6), 0, dp(6), dp(8))
            })
            col.addView(card().apply {
                for (m in BreakFlow.MOVES) {
                    // Stored state at build time; the checkbox below starts from it.
                    val on = BreakFlow.moveOn(this@BreakMovesActivity, m.id)
                    addView(LinearLayout(this@BreakMovesActivity).apply {
                        gravity = android.view.Gravity.CENTER_VERTICAL
                        minimumHeight = dp(66)
                        addView(FrameLayout(this@BreakMovesActivity).apply {
                            background = rounded(m.color, dpF(16f))
                            addView(LottieAnimationView(this@BreakMovesActivity).apply {
                                // Loops for as long as the screen is shown, so every move previews
                                // its motion continuously.
                                setAnimation(m.file); repeatCount = com.airbnb.lottie.LottieDrawable.INFINITE; playAnimation()
                            }, FrameLayout.LayoutParams(dp(50), dp(50), android.view.Gravity.CENTER))
                        }, lp(dp(54), dp(54)))
                        addView(LinearLayout(this@BreakMovesActivity).apply {
                            orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0)
                            addView(label(tr(m.name), 16f, Palette.INK, true))
                            // The rep count comes from BreakFlow for this move, followed by its
                            // translated unit.
                            addView(label("${BreakFlow.reps(this@BreakMovesActivity, m)} ${tr(m.unit)}", 13f, muted, true))
                        }, lp(0, WRAP, 1f))
                        addView(CheckBox(this@BreakMovesActivity).apply {
                            // Set before the listener is attached, so the initial value does not
                            // trigger a write.
                            isChecked = on
                            setOnCheckedChangeListener { b, v ->
                                // Never deselect the last move.
                                if (!v && BreakFlow.MOVES.count { BreakFlow.moveOn(this@BreakMovesActivity, it.id) } <= 1) {
                                    // The count reads stored values, and this move is still stored
                                    // as on, so a count of 1 means it is the only one left.
                                    // Re-checking the box fires this listener again with true,
                                    // which just stores true again.
                                    b.isChecked = true
                                    Toast.makeText(this@BreakMovesActivity, tr("Keep at least one move on"), Toast.LENGTH_SHORT).show()
                                    return@setOnCheckedChangeListener
                                }
                                // The write comes after the guard so that the count above still
                                // includes this move.
                                BreakFlow.set(this@BreakMovesActivity, "bfMove_${m.id}", v)
                            }
                        })
                    })
                }
            }, lp(MATCH, WRAP))

            section(col, tr("AFTER THE MOVES"))
            col.addView(card().apply {
                // switchLine gives this icon a blue tile because of its type.
                addView(switchLine(WaterGlassView(this@BreakMovesActivity, true),
                    tr("Water break"), tr("Glass empties with each sip"), BreakFlow.waterOn(this@BreakMovesActivity)) {
                    BreakFlow.set(this@BreakMovesActivity, "bfWater", it)
                })
                // Any icon that is not a WaterGlassView, like this one, gets a purple tile.
                addView(switchLine(EyesView(this@BreakMovesActivity),
                    tr("Eye exercise"), tr("Follow the star, blink, look far away"), BreakFlow.eyesOn(this@BreakMovesActivity)) {
                    BreakFlow.set(this@BreakMovesActivity, "bfEyes", it)
                })
            }, lp(MATCH, WRAP))

            section(col, tr("OPTIONS"))
            col.addView(card().apply {
                addView(switchLine(null, tr("Count aloud"),
                    tr("The voice counts “1, 2, 3…” with the child"), BreakFlow.countAloud(this@BreakMovesActivity)) {
                    BreakFlow.set(this@BreakMovesActivity, "bfCount", it)
                })
                addView(switchLine(null, tr("Star for finishing"),
                    tr("+1 star when all moves are done"), BreakFlow.starOn(this@BreakMovesActivity)) {
                    BreakFlow.set(this@BreakMovesActivity, "bfStar", it)
                })
            }, lp(MATCH, WRAP))
        }

        // The column scrolls because the full exercise layout can be taller than the screen.
        setContentView(ScrollView(this).apply { setBackgroundColor(Palette.BG); addView(col) })
    }

    /**
     * Adds a small purple, letter-spaced header with extra space above it to separate groups.
     */
    private fun section(col: LinearLayout, t: String) {
        col.addView(label(t, 13f, Palette.PURPLE, true).apply {
            letterSpacing = 0.06f; setPadding(dp(6), dp(20), 0, dp(8))
        })
    }

    /**
     * Returns a new container on every call, because a view can have only one parent.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(Color.WHITE, dpF(22f))
        elevation = dpF(2f)
        setPadding(dp(14), dp(6), dp(14), dp(6))
    }

    /**
     * Draws an outlined circle that is teal with a filled dot when on and grey otherwise. Tapping
     * anywhere on the row calls onTap, and the row does not restyle itself, so the caller must
     * re-render.
     */
    private fun radio(title: String, sub: String, on: Boolean, onTap: () -> Unit) =
        LinearLayout(this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL; minimumHeight = dp(62)
            addView(FrameLayout(this@BreakMovesActivity).apply {
                background = rounded(Color.WHITE, dpF(12f), dp(3), if (on) teal else Color.parseColor("#C8CCD6"))
                if (on) addView(View(this@BreakMovesActivity).apply { background = rounded(teal, dpF(6f)) },
                    FrameLayout.LayoutParams(dp(12), dp(12), android.view.Gravity.CENTER))
            }, lp(dp(24), dp(24)))
            addView(LinearLayout(this@BreakMovesActivity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0)
                addView(label(title, 16f, Palette.INK, true))
                addView(label(sub, 13f, muted, true))
            }, lp(0, WRAP, 1f))
            setOnClickListener { onTap() }
        }

    /**
     * The icon is optional. With null, the row has only text and the switch, as in the options
     * card.
     */
    private fun switchLine(icon: View?, title: String, sub: String, on: Boolean,
                           onChange: (Boolean) -> Unit) =
        LinearLayout(this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL; minimumHeight = dp(64)
            if (icon != null) addView(FrameLayout(this@BreakMovesActivity).apply {
                background = rounded(if (icon is WaterGlassView) Palette.BLUE else Palette.PURPLE, dpF(16f))
                addView(icon, FrameLayout.LayoutParams(dp(42), dp(42), android.view.Gravity.CENTER))
            }, lp(dp(54), dp(54)).apply { rightMargin = dp(12) })
            addView(LinearLayout(this@BreakMovesActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(title, 16f, Palette.INK, true))
                addView(label(sub, 13f, muted, true))
            }, lp(0, WRAP, 1f))
            addView(Switch(this@BreakMovesActivity).apply {
                // isChecked is set before the listener, so building the row does not call onChange
                // with the stored value.
                isChecked = on; setOnCheckedChangeListener { _, v -> onChange(v) }
            })
        }
}
