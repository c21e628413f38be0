/*
 * Builds the parent page for Chiku entirely in code: a header with a back button, a hero card
 * showing Chiku's animation at the stored size, a weekly report from Robo.week, a settings card
 * and a voice card, all stacked in one vertical column inside a ScrollView. onResume calls
 * ChikuVoice.init and then render, which builds a new view tree and replaces the content view.
 * Controls that change something this page itself shows (the hints switch, hint count, size, voice
 * choice and voice reset) write through Robo, ChikuFloat or ChikuVoice and then call render again,
 * so the page is redrawn from stored values rather than patched. The other switches and the
 * sliders only write their value. The private builders return finished rows and cards that render
 * adds in order.
 */
package com.dranefen.launcher.guide

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.isHindi
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

/** Parent page for Chiku: what the child did this week, and Chiku's settings and voice. */
class RoboParentActivity : KidActivity() {

    override val screenTimeExempt = true   // parent controls: never time-limited

    /**
     * Grey used for captions, subtitles and secondary values in every builder below.
     */
    private val muted = Color.parseColor("#6B7280")

    /** Rebuilt on every resume, so the report and the settings always come from stored values. */
    override fun onResume() {
        super.onResume()
        ChikuVoice.init(this)   // the voice list and "Hear Chiku" need the engine
        render()
    }

    /** Seconds as whole minutes, rounded up so a short game never reads "0 min". */
    private fun mins(sec: Int) = "${(sec + 59) / 60} ${tr("min")}"

    /**
     * Builds the whole page from scratch on each call, reading every value from storage, and drops
     * the previous tree when it sets the new one. It is called from onResume and from the
     * callbacks that change what this page displays.
     */
    private fun render() {
        // The only child of the ScrollView; each section adds its header and card here in page
        // order.
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(28))
        }

        // ── Header ──
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // A 44 dp square button with only an icon; the content description gives it a spoken
            // label.
            addView(FrameLayout(this@RoboParentActivity).apply {
                background = rounded(Color.WHITE, dpF(14f))
                elevation = dpF(2f)
                contentDescription = tr("Back")
                addView(IconView(this@RoboParentActivity, "back", Palette.INK),
                    FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                setOnClickListener { finish() }
            }, lp(dp(44), dp(44)))
            addView(LinearLayout(this@RoboParentActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
                addView(label(tr("Parent Controls"), 13f, muted, true))
                addView(label(tr("Chiku"), 24f, Palette.INK, true))
            })
        })

        // ── Hero: Chiku at the chosen size, and what he does ──
        val wDp = ChikuFloat.SIZES[ChikuFloat.size(this)]
        // A new animation view on each render, kept in a local so the "Hear Chiku" button further
        // down can switch its mood.
        val anim = chikuAnim(this, "idle")
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = rounded(Palette.PURPLE, dpF(26f))
            elevation = dpF(8f)
            setPadding(dp(18), dp(16), dp(18), dp(16))
            // Height is the width times 293/233 in integer arithmetic, e.g. a size of 100 dp gives
            // 29300 / 233 = 125 dp.
            addView(anim, lp(dp(wDp), dp(wDp * 293 / 233)))
            // Weight 1 with zero width lets the text take all the width left beside the animation.
            addView(label(tr("Chiku helps inside the games, explains answers and suggests what to play next. Works offline."),
                14f, Color.WHITE, true).apply { setPadding(dp(14), 0, 0, 0) },
                lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16)
        })

        // ── This week ──
        val w = Robo.week(this)
        col.section(tr("THIS WEEK"))
        // Three equal-weight stat tiles side by side; only the second and third get a left margin,
        // which makes the gaps between them.
        col.addView(card().apply {
            addView(LinearLayout(this@RoboParentActivity).apply {
                setPadding(0, dp(6), 0, dp(6))
                // e.g. 61 seconds gives (61 + 59) / 60 = 2, shown as "2 min"; 0 seconds gives "0
                // min".
                addView(stat(mins(w.seconds), tr("learning"), Palette.TEAL), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(stat("${w.levelUps}", tr("levels up"), Palette.PURPLE),
                    lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(8) })
                // The streak comes from Robo.streak, not from the week summary.
                addView(stat("${Robo.streak(this@RoboParentActivity)}", tr("day streak"), Palette.ORANGE),
                    lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(8) })
            })
            // With no games this week only this message is shown; the per-game rows and the
            // verdicts are skipped.
            if (w.perGame.isEmpty()) {
                addView(label(tr("No games played this week yet."), 14f, muted, true)
                    .apply { setPadding(0, dp(8), 0, dp(6)) })
            } else {
                // Most played first: name, time played, current level.
                for ((act, sec, level) in w.perGame) {
                    // Each entry unpacks into the activity, its seconds and its level. The name
                    // goes through tr, so it is shown in the current language.
                    addView(LinearLayout(this@RoboParentActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(44)
                        addView(label(tr(act.name), 15f, Palette.INK, true), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        // The pattern is translated first and then formatted, so each translation
                        // must keep its %d; e.g. 600 s at level 3 gives "10 min · Level 3".
                        addView(label("${mins(sec)} · ${String.format(tr("Level %d"), level)}", 13f, muted, true))
                    })
                }
                // Games are joined with " · ". This verdict has no note, so verdict adds no third
                // line.
                if (w.good.isNotEmpty()) addView(verdict(tr("Doing great"), Palette.GREEN,
                    w.good.joinToString(" · ") { tr(it.name) }, null))
                if (w.practice.isNotEmpty()) addView(verdict(tr("Needs practice"), Palette.ORANGE,
                    w.practice.joinToString(" · ") { tr(it.name) }, tr("Chiku will suggest these more often.")))
                // Fewer than 5 answers in every game: no verdict yet.
                if (w.good.isEmpty() && w.practice.isEmpty())
                    // Reached only when some games were played but neither list has any entry.
                    addView(label(tr("Not enough answers yet this week."), 13f, muted, true)
                        .apply { setPadding(0, dp(8), 0, dp(6)) })
            }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // ── Settings ──
        col.section(tr("SETTINGS"))
        col.addView(card().apply {
            // Each switch writes its own key through Robo.set and does not re-render, because
            // nothing else on this page depends on it.
            addView(switchLine(tr("Show Chiku"), tr("Character on the home screen and in games"),
                Robo.on(this@RoboParentActivity)) { Robo.set(this@RoboParentActivity, "show", it) })
            addView(switchLine(tr("Floating Chiku"), tr("Floats on every screen; tap him for help"),
                Robo.floatOn(this@RoboParentActivity)) { Robo.set(this@RoboParentActivity, "float", it) })
            addView(switchLine(tr("Chiku talks"), tr("Reads tips out loud"),
                Robo.talks(this@RoboParentActivity)) { Robo.set(this@RoboParentActivity, "talks", it) })
            // The subtitle shows the current hint count. Its toggle calls render so the count
            // chips below appear or disappear with the switch.
            addView(switchLine(tr("Hints"),
                String.format(tr("Offer a hint after %d wrong answer(s)"), Robo.hintAfter(this@RoboParentActivity)),
                Robo.hintsOn(this@RoboParentActivity)) { Robo.set(this@RoboParentActivity, "hints", it); render() })
            // How many wrong answers before the hint: shown only while hints are on.
            if (Robo.hintsOn(this@RoboParentActivity)) {
                // Chips count from 0 and hintAfter counts from 1. A stored 2 highlights chip index
                // 1 ("2"), and tapping index 2 stores 3.
                addView(chips(listOf("1", "2", "3"), Robo.hintAfter(this@RoboParentActivity) - 1) {
                    // The re-render moves the highlight and updates the count in the Hints
                    // subtitle.
                    Robo.set(this@RoboParentActivity, "hintAfter", it + 1); render()
                })
            }
            addView(switchLine(tr("Explain answers"), tr("Says why the right answer is right"),
                Robo.explainOn(this@RoboParentActivity)) { Robo.set(this@RoboParentActivity, "explain", it) })
            addView(switchLine(tr("Daily suggestion"), tr("“Shall we try …?” on the home screen"),
                Robo.dailyOn(this@RoboParentActivity)) { Robo.set(this@RoboParentActivity, "daily", it) })
            addView(switchLine(tr("Cheer streaks"), tr("Celebrates playing several days in a row"),
                Robo.streaksOn(this@RoboParentActivity)) { Robo.set(this@RoboParentActivity, "streaks", it) })
            addView(label(tr("Chiku's size"), 14f, Palette.INK, true).apply { setPadding(0, dp(10), 0, dp(6)) })
            // Re-rendering resizes the Chiku in the hero card.
            addView(chips(ChikuFloat.SIZE_NAMES.map { tr(it) }, ChikuFloat.size(this@RoboParentActivity)) {
                // The tapped index goes straight to setSize, and render reads it back as an index
                // into ChikuFloat.SIZES. The chips and SIZES are therefore used with the same
                // indices.
                ChikuFloat.setSize(this@RoboParentActivity, it); render()
            })
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // ── Voice ──
        col.section(tr("VOICE"))
        col.addView(card().apply {
            // Read once per render and passed both to the displayed voice name and to chooseVoice,
            // so the voice is looked up and stored together with this flag.
            val hindi = isHindi()
            addView(LinearLayout(this@RoboParentActivity).apply {
                gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(60)
                addView(label(tr("Chiku's voice"), 16f, Palette.INK, true), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // An empty name means no voice was chosen and shows as "Phone default". maxLines 1
                // keeps a long voice name on one line.
                addView(label(ChikuVoice.voiceName(this@RoboParentActivity, hindi).ifEmpty { tr("Phone default") },
                    14f, muted, true).apply { maxLines = 1 })
                addView(IconView(this@RoboParentActivity, "chev", muted), lp(dp(20), dp(20)).apply { leftMargin = dp(4) })
                // The whole row, not only the chevron, opens the voice picker.
                setOnClickListener { chooseVoice(hindi) }
            })
            // Pitch 0.5–2.0 and speed 0.5–1.5, in steps of 0.1.
            addView(slider(tr("Pitch"), ChikuVoice.pitch(this@RoboParentActivity), 0.5f, 2.0f) {
                ChikuVoice.setPitch(this@RoboParentActivity, it)
            })
            addView(slider(tr("Speed"), ChikuVoice.rate(this@RoboParentActivity), 0.5f, 1.5f) {
                ChikuVoice.setRate(this@RoboParentActivity, it)
            })
            // Stored at once and not re-rendered; it is heard on the next sample.
            addView(switchLine(tr("Robot effect"), tr("A soft robot sound in his voice"),
                ChikuVoice.robotFx(this@RoboParentActivity)) { ChikuVoice.setRobotFx(this@RoboParentActivity, it) })
            addView(LinearLayout(this@RoboParentActivity).apply {
                setPadding(0, dp(10), 0, dp(4))
                // Chiku talks in the hero card while the sample plays.
                addView(pillButton(tr("Hear Chiku"), Palette.PURPLE, Color.WHITE) {
                    anim.playMood("talk")
                    // speak's trailing callback returns the hero animation to idle once the sample
                    // ends.
                    ChikuVoice.speak(this@RoboParentActivity, tr("Hi! I'm Chiku.")) { anim.playMood("idle") }
                })
                addView(pillButton(tr("Reset to Chiku's standard voice"), Palette.BG, Palette.PURPLE) {
                    // render rebuilds the voice row and both sliders from whatever resetVoice
                    // stored.
                    ChikuVoice.resetVoice(this@RoboParentActivity); render()
                }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(8) })
            })
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // A new ScrollView on each render, so the page always starts scrolled to the top.
        setContentView(ScrollView(this).apply { setBackgroundColor(Palette.BG); addView(col) })
    }

    /** The phone's offline voices for the current language, with the phone default first. */
    private fun chooseVoice(hindi: Boolean) {
        // Index 0 is the empty name, which stands for the phone default, so the list always has at
        // least that one choice.
        val names = listOf("") + ChikuVoice.voices(this).map { it.name }
        // If the stored name is not among the current voices, indexOf gives -1, which is raised to
        // 0 so "Phone default" is checked.
        AlertDialog.Builder(this)
            .setTitle(tr("Voice"))
            .setSingleChoiceItems(names.map { it.ifEmpty { tr("Phone default") } }.toTypedArray(),
                names.indexOf(ChikuVoice.voiceName(this, hindi)).coerceAtLeast(0)) { d, i ->
                ChikuVoice.setVoiceName(this, hindi, names[i])
                // A pick is saved at once and the page re-renders to show the new name. Cancel
                // writes nothing.
                d.dismiss(); render()
            }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    // ── builders ──
    private fun LinearLayout.section(t: String) = addView(
        label(t, 13f, Palette.PURPLE, true).apply {
            letterSpacing = 0.06f; setPadding(dp(6), dp(20), 0, dp(8))
        })

    /**
     * The white rounded card used as the container of the report, settings and voice sections.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; background = rounded(Color.WHITE, dpF(22f))
        elevation = dpF(2f); setPadding(dp(14), dp(8), dp(14), dp(14))
    }

    /** A number tile of the weekly report: big value, small caption. */
    private fun stat(value: String, caption: String, color: Int) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        // Keeps the colour's RGB and sets alpha to 0x1F, a light tint of the caption colour; e.g.
        // 0xFF123456 becomes 0x1F123456.
        background = rounded(0x1F000000 or (color and 0xFFFFFF), dpF(16f))
        setPadding(dp(6), dp(10), dp(6), dp(10))
        addView(label(value, 20f, color, true).apply { gravity = Gravity.CENTER })
        addView(label(caption, 12f, muted, true).apply { gravity = Gravity.CENTER })
    }

    /** "Doing great" / "Needs practice" with the games under it. */
    private fun verdict(title: String, color: Int, games: String, note: String?) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, dp(10), 0, 0)
        addView(label(title, 14f, color, true))
        addView(label(games, 15f, Palette.INK, true))
        if (note != null) addView(label(note, 13f, muted, true))
    }

    /**
     * Builds a title and subtitle row with a switch at the end. onChange receives the new checked
     * state whenever it changes after the row is built.
     */
    private fun switchLine(title: String, sub: String, on: Boolean, onChange: (Boolean) -> Unit) =
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(60)
            addView(LinearLayout(this@RoboParentActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(title, 16f, Palette.INK, true))
                addView(label(sub, 13f, muted, true))
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val sw = Switch(this@RoboParentActivity).apply {
                // Checked before the listener, so building the row writes nothing.
                isChecked = on
                // Fires both for taps on the switch and for the row tap below, which toggles it in
                // code.
                setOnCheckedChangeListener { _, v -> onChange(v) }
            }
            addView(sw)
            // Tapping anywhere on the row toggles the switch, as on the parent screen.
            setOnClickListener { sw.toggle() }
        }

    /** Equal-width chips; onPick gets the tapped chip's index. */
    private fun chips(names: List<String>, selected: Int, onPick: (Int) -> Unit) = LinearLayout(this).apply {
        setPadding(0, dp(4), 0, dp(4))
        names.forEachIndexed { i, n ->
            val on = i == selected
            // The chip at the selected index gets a purple fill and white text. The others are
            // white with a 2 dp grey border. An index outside the list highlights nothing.
            addView(TextView(this@RoboParentActivity).apply {
                text = n; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                setTextColor(if (on) Color.WHITE else Palette.INK)
                // A 999 dp radius is far larger than the chip height, so the ends become fully
                // round.
                background = if (on) rounded(Palette.PURPLE, dpF(999f))
                    else rounded(Color.WHITE, dpF(999f), dp(2), Color.parseColor("#E6E8EF"))
                // Only the index is passed; the caller maps it to a value.
                setOnClickListener { onPick(i) }
            }, lp(0, dp(42), 1f).apply { rightMargin = dp(6) })
        }
    }

    /** A 0.1-step slider between lo and hi; the value label follows the thumb. */
    private fun slider(title: String, value: Float, lo: Float, hi: Float, onSet: (Float) -> Unit) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(10), 0, 0)
            val shown = label(String.format("%.1f", value), 14f, Palette.PURPLE, true)
            addView(LinearLayout(this@RoboParentActivity).apply {
                addView(label(title, 14f, Palette.INK, true), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(shown)
            })
            addView(SeekBar(this@RoboParentActivity).apply {
                // One step per 0.1: pitch (0.5 to 2.0) gives max 15 and speed (0.5 to 1.5) gives
                // max 10.
                max = Math.round((hi - lo) * 10)
                // e.g. a pitch of 1.0 gives (1.0 - 0.5) * 10 = 5. A stored value outside lo..hi is
                // clamped to an end of the bar.
                progress = Math.round((value - lo) * 10).coerceIn(0, max)
                // Set after progress, so placing the initial value does not call onSet.
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                        // Turns the step back into a value, e.g. p = 5 with lo 0.5 gives 1.0.
                        // fromUser is ignored, so every change is stored.
                        val v = lo + p / 10f
                        shown.text = String.format("%.1f", v); onSet(v)
                    }
                    override fun onStartTrackingTouch(s: SeekBar) {}
                    override fun onStopTrackingTouch(s: SeekBar) {}
                })
            }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

    private fun pillButton(t: String, bg: Int, fg: Int, onTap: () -> Unit) = TextView(this).apply {
        text = t; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; setTextColor(fg)
        gravity = Gravity.CENTER; background = rounded(bg, dpF(12f))
        setPadding(dp(14), dp(10), dp(14), dp(10)); setOnClickListener { onTap() }
    }
}
