/*
 * Builds a parent settings screen for screen-time rules, reading every value from ScreenTime and
 * writing edits back through ScreenTime.set with a string key. render() rebuilds the whole view
 * tree and swaps it in as the content view; it runs on every resume and again after most edits, so
 * what is shown always comes from stored values. Small builder helpers make the cards, section
 * headers, switch rows, chip rows, steppers and pill buttons, and each takes a callback that
 * writes a setting and usually calls render again. pickHours opens a dialog with two number
 * pickers whose Save writes both hours and then re-renders.
 */
package com.dranefen.launcher.screentime

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

class ScreenTimeActivity : KidActivity() {
    /**
     * Overrides the KidActivity flag with true so this screen reports itself as exempt; what the
     * flag changes is decided in KidActivity.
     */
    override val screenTimeExempt = true

    private val teal = Color.parseColor("#00A3A0")
    private val muted = Color.parseColor("#6B7280")

    /**
     * Rebuilding on every resume means values changed on other screens, such as
     * BreakMovesActivity, show up when the parent comes back here.
     */
    override fun onResume() { super.onResume(); render() }

    /**
     * Whole minutes become short text: 45 gives "45 min", 120 gives "2 h", and 90 gives "1 h 30
     * min", with the minute unit passed through tr.
     */
    private fun fmt(min: Int): String =
        if (min < 60) "$min ${tr("min")}"
        else if (min % 60 == 0) "${min / 60} h" else "${min / 60} h ${min % 60} ${tr("min")}"

    /**
     * No view state survives between calls. Each call builds a new column, so any callback that
     * changes something shown elsewhere on the screen must call render again to show it. The warn,
     * calls and TV switches skip this because the switch already shows its own new state.
     */
    private fun render() {
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(28))
        }

        // ── Header ──
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(FrameLayout(this@ScreenTimeActivity).apply {
                background = rounded(Color.WHITE, dpF(14f))
                elevation = dpF(2f)
                contentDescription = tr("Back")
                addView(IconView(this@ScreenTimeActivity, "back", Palette.INK),
                    FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                setOnClickListener { finish() }
            }, lp(dp(44), dp(44)))
            addView(LinearLayout(this@ScreenTimeActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
                addView(label(tr("Parent Controls"), 13f, muted, true))
                addView(label(tr("Screen time"), 24f, Palette.INK, true))
            })
        })

        // ── Today card ──
        val used = ScreenTime.usedSec(this) / 60
        val limit = ScreenTime.todayLimitMin(this)
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(teal, dpF(24f)); setPadding(dp(18), dp(16), dp(18), dp(16))
            addView(label(tr("Today"), 14f, Color.parseColor("#E0FFFC"), true))
            // The "used / limit" form appears only while the daily limit is on; otherwise only the
            // used time is shown.
            val usedTxt = if (ScreenTime.limitOn(this@ScreenTimeActivity))
                "${fmt(used)} / ${fmt(limit)}" else "${fmt(used)} ${tr("used")}"
            addView(label(usedTxt, 26f, Color.WHITE, true))
            if (ScreenTime.limitOn(this@ScreenTimeActivity)) {
                addView(ProgressBar(this@ScreenTimeActivity, null,
                    android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    // Integer percent: 45 used of 90 gives 50. maxOf keeps a zero limit from
                    // dividing by zero, and the clamp caps overtime, so 120 of 90 gives 133, which
                    // becomes 100.
                    progress = (used * 100 / maxOf(1, limit)).coerceIn(0, 100)
                    progressTintList = ColorStateList.valueOf(Color.WHITE)
                }, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(14)).apply {
                    topMargin = dp(8)
                })
            }
            addView(LinearLayout(this@ScreenTimeActivity).apply {
                setPadding(0, dp(10), 0, 0)
                // Adds 15 extra minutes and re-renders so the card reads todayLimitMin again.
                addView(pillButton(tr("+15 min today"), Color.WHITE, teal) {
                    ScreenTime.addExtra(this@ScreenTimeActivity, 15); render()
                })
                // The background 0x33FFFFFF is white at low alpha over the teal card. This button
                // does not re-render.
                addView(pillButton(tr("Start a break now"), 0x33FFFFFF, Color.WHITE) {
                    ScreenTime.startBreak(this@ScreenTimeActivity)
                }, lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
            })
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16)
        })

        // ── Daily limit ──
        col.section(tr("DAILY PHONE TIME"))
        col.addView(card().apply {
            addView(switchLine(tr("Daily limit"),
                tr("When time is up, DraneFen locks until tomorrow"),
                ScreenTime.limitOn(this@ScreenTimeActivity)) {
                ScreenTime.set(this@ScreenTimeActivity, "limitOn", it); render()
            })
            if (ScreenTime.limitOn(this@ScreenTimeActivity)) {
                // Picking a chip sets school-day minutes and raises weekend minutes to at least
                // the same. Picking 120 with a weekend of 90 makes the weekend 120, while a
                // weekend of 180 stays. A chip is highlighted only when the stored weekday value
                // equals it exactly.
                addView(chips(listOf(60, 90, 120, 180), ScreenTime.weekdayMin(this@ScreenTimeActivity)) {
                    ScreenTime.set(this@ScreenTimeActivity, "weekdayMin", it)
                    ScreenTime.set(this@ScreenTimeActivity, "weekendMin",
                        maxOf(it, ScreenTime.weekendMin(this@ScreenTimeActivity))); render()
                })
                // Each tap moves 15 minutes within 15..600, so 60 minus one step gives 45, and
                // plus at 600 stays 600. Unlike the chips, this leaves the weekend value alone.
                addView(stepper(tr("School days (Mon–Fri)"),
                    fmt(ScreenTime.weekdayMin(this@ScreenTimeActivity)), Palette.PURPLE) { d ->
                    ScreenTime.set(this@ScreenTimeActivity, "weekdayMin",
                        (ScreenTime.weekdayMin(this@ScreenTimeActivity) + d * 15).coerceIn(15, 600)); render()
                })
                // Same 15-minute steps and 15..600 bounds, applied to the weekend value only.
                addView(stepper(tr("Weekends (Sat–Sun)"),
                    fmt(ScreenTime.weekendMin(this@ScreenTimeActivity)), Palette.PURPLE) { d ->
                    ScreenTime.set(this@ScreenTimeActivity, "weekendMin",
                        (ScreenTime.weekendMin(this@ScreenTimeActivity) + d * 15).coerceIn(15, 600)); render()
                })
            }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // ── Breaks ──
        col.section(tr("BREAKS"))
        col.addView(card().apply {
            addView(switchLine(tr("Take breaks"),
                tr("Locks the phone for a short rest"),
                ScreenTime.breaksOn(this@ScreenTimeActivity)) {
                ScreenTime.set(this@ScreenTimeActivity, "breaksOn", it); render()
            })
            if (ScreenTime.breaksOn(this@ScreenTimeActivity)) {
                // Play time moves in 5-minute steps within 5..120.
                addView(stepper(tr("Play time before a break"),
                    fmt(ScreenTime.playMin(this@ScreenTimeActivity)), teal) { d ->
                    ScreenTime.set(this@ScreenTimeActivity, "playMin",
                        (ScreenTime.playMin(this@ScreenTimeActivity) + d * 5).coerceIn(5, 120)); render()
                })
                addView(label(tr("Break length"), 14f, Palette.INK, true)
                    .apply { setPadding(0, dp(10), 0, dp(6)) })
                // If the stored break length is not 2, 5, 10 or 15, no chip shows as selected.
                addView(chips(listOf(2, 5, 10, 15), ScreenTime.breakMin(this@ScreenTimeActivity)) {
                    ScreenTime.set(this@ScreenTimeActivity, "breakMin", it); render()
                })
                addView(switchLine(tr("Warn 2 minutes before"),
                    tr("Says and shows “Break in 2 minutes”"),
                    ScreenTime.warnOn(this@ScreenTimeActivity)) {
                    ScreenTime.set(this@ScreenTimeActivity, "warnOn", it)
                })
                // Opens BreakMovesActivity. The subtitle reads BreakFlow.exerciseOn and is
                // refreshed by onResume on return.
                addView(LinearLayout(this@ScreenTimeActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(60)
                    addView(LinearLayout(this@ScreenTimeActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(label(tr("Break activity"), 16f, Palette.INK, true))
                        addView(label(tr(if (BreakFlow.exerciseOn(this@ScreenTimeActivity))
                            "Moves, water break, eye exercise" else "Rest only"), 13f, muted, true))
                    }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(IconView(this@ScreenTimeActivity, "chev", muted),
                        lp(dp(20), dp(20)))
                    setOnClickListener {
                        startActivity(Intent(this@ScreenTimeActivity, BreakMovesActivity::class.java))
                    }
                })
            }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // ── Allowed hours ──
        col.section(tr("ALLOWED HOURS"))
        col.addView(card().apply {
            // Turns 24-hour values into 12-hour text by fixed suffixes: bedtime 20 shows "8:00 pm"
            // and open hour 7 shows "7:00 am". The picker ranges 17–23 and 5–10 keep the values in
            // that form. Tapping the text opens pickHours, and the switch only toggles bedtimeOn.
            addView(switchLine(tr("Bedtime lock"),
                "${ScreenTime.bedtimeHour(this@ScreenTimeActivity) - 12}:00 pm – ${ScreenTime.openHour(this@ScreenTimeActivity)}:00 am  (${tr("tap to change")})",
                ScreenTime.bedtimeOn(this@ScreenTimeActivity),
                onTapText = { pickHours() },
                onChange = { ScreenTime.set(this@ScreenTimeActivity, "bedtimeOn", it); render() }))
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // ── During breaks / after time is up ──
        col.section(tr("DURING BREAKS AND AFTER TIME IS UP"))
        col.addView(card().apply {
            addView(switchLine(tr("Allow Call family"), tr("Kids can still call you"),
                ScreenTime.allowCalls(this@ScreenTimeActivity)) {
                ScreenTime.set(this@ScreenTimeActivity, "allowCalls", it)
            })
            addView(switchLine(tr("Count DraneFen TV in phone time"), tr("TV also has its own timer"),
                ScreenTime.tvCounts(this@ScreenTimeActivity)) {
                ScreenTime.set(this@ScreenTimeActivity, "tvCounts", it)
            })
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // A new ScrollView replaces the old one on each render, so the view starts again at the
        // top.
        setContentView(ScrollView(this).apply { setBackgroundColor(Palette.BG); addView(col) })
    }

    /**
     * The dialog works on its own pickers, and nothing is stored until Save is pressed.
     */
    private fun pickHours() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(dp(16), dp(8), dp(16), 0)
        }
        val bed = NumberPicker(this).apply {
            // minValue and maxValue are set before displayedValues, which must cover the range.
            // 17..23 gives seven labels that line up one to one, so 17 shows "5:00 pm".
            minValue = 17; maxValue = 23; value = ScreenTime.bedtimeHour(this@ScreenTimeActivity)
            displayedValues = (17..23).map { "${it - 12}:00 pm" }.toTypedArray()
        }
        val open = NumberPicker(this).apply {
            // The range 5..10 gives six labels, from "5:00 am" to "10:00 am".
            minValue = 5; maxValue = 10; value = ScreenTime.openHour(this@ScreenTimeActivity)
            displayedValues = (5..10).map { "$it:00 am" }.toTypedArray()
        }
        box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            addView(label(tr("Bedtime"), 14f, Palette.INK, true)); addView(bed)
        })
        box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), 0, 0, 0)
            addView(label(tr("Phone opens at"), 14f, Palette.INK, true)); addView(open)
        })
        // Cancel passes a null listener, so it only closes the dialog. Save writes both hours and
        // then re-renders so the bedtime subtitle updates.
        AlertDialog.Builder(this)
            .setTitle(tr("Allowed hours")).setView(box)
            .setPositiveButton(tr("Save")) { _, _ ->
                ScreenTime.set(this, "bedtimeHour", bed.value)
                ScreenTime.set(this, "openHour", open.value); render()
            }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    // ── builders ──
    private fun pillButton(t: String, bg: Int, fg: Int, onTap: () -> Unit) =
        TextView(this).apply {
            // A TextView styled as a rounded button. The fg color is used for the text and bg for
            // the fill.
            text = t; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; setTextColor(fg)
            gravity = Gravity.CENTER; background = rounded(bg, dpF(12f))
            setPadding(dp(14), dp(10), dp(14), dp(10)); setOnClickListener { onTap() }
        }

    /**
     * Each chip gets width 0 and weight 1, so all values share the row equally.
     */
    private fun chips(values: List<Int>, selected: Int, onPick: (Int) -> Unit): LinearLayout {
        val row = LinearLayout(this).apply { setPadding(0, dp(4), 0, dp(4)) }
        for (v in values) {
            val on = v == selected
            row.addView(TextView(this).apply {
                text = fmt(v); textSize = 14f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                setTextColor(if (on) Color.WHITE else Palette.INK)
                // A radius of 999 dp rounds the short sides fully. Unselected chips get a 2 dp
                // light border instead of the teal fill.
                background = if (on) rounded(teal, dpF(999f))
                    else rounded(Color.WHITE, dpF(999f), dp(2), Color.parseColor("#E6E8EF"))
                // Each listener captures its own v, so the callback receives the tapped chip's
                // value.
                setOnClickListener { onPick(v) }
            }, lp(0, dp(42), 1f).apply { rightMargin = dp(6) })
        }
        return row
    }

    /**
     * The minus button sends -1 and the plus button sends +1. The caller multiplies by its own
     * step size and clamps. The value text is fixed when built, so it changes only when render
     * rebuilds the screen.
     */
    private fun stepper(title: String, value: String, color: Int, onStep: (Int) -> Unit): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(10), 0, 0)
            addView(label(title, 14f, Palette.INK, true))
            addView(LinearLayout(this@ScreenTimeActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = rounded(Palette.BG, dpF(16f)); setPadding(dp(8), dp(8), dp(8), dp(8))
                addView(stepButton(onStep, "−", -1), lp(dp(48), dp(48)))
                addView(label(value, 20f, color, true).apply { gravity = Gravity.CENTER },
                    lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(stepButton(onStep, "+", 1), lp(dp(48), dp(48)))
            }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        }

    private fun stepButton(onStep: (Int) -> Unit, t: String, d: Int) = Button(this).apply {
        text = t; textSize = 22f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Palette.INK)
        // Clearing stateListAnimator removes the platform button's press elevation animation, so
        // the rounded white background stays flat.
        stateListAnimator = null; background = rounded(Color.WHITE, dpF(12f))
        setOnClickListener { onStep(d) }
    }

    /**
     * Adds a spaced, uppercase-styled header label straight to the receiving column.
     */
    private fun LinearLayout.section(t: String) = addView(
        label(t, 13f, Palette.PURPLE, true).apply {
            letterSpacing = 0.06f; setPadding(dp(6), dp(20), 0, dp(8))
        })

    /**
     * A white rounded vertical container with slight elevation. Callers add rows to it with apply.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; background = rounded(Color.WHITE, dpF(22f))
        elevation = dpF(2f); setPadding(dp(14), dp(8), dp(14), dp(14))
    }

    private fun switchLine(title: String, sub: String, on: Boolean,
                           onTapText: (() -> Unit)? = null,
                           onChange: (Boolean) -> Unit): LinearLayout =
        LinearLayout(this).apply {
            // The text column gets width 0 and weight 1, so the switch sits at the right edge.
            gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(60)
            addView(LinearLayout(this@ScreenTimeActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(title, 16f, Palette.INK, true))
                addView(label(sub, 13f, muted, true))
                // When onTapText is given, only the text column becomes clickable, and the switch
                // keeps its own toggle.
                if (onTapText != null) setOnClickListener { onTapText() }
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Switch(this@ScreenTimeActivity).apply {
                // isChecked is set before the listener is attached, so building the row does not
                // call onChange. If the order were reversed, each render could write the setting
                // again and start another render.
                isChecked = on
                setOnCheckedChangeListener { _, v -> onChange(v) }
            })
        }
}
