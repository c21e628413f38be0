/*
 * Builds the parent phone's screen from CallStore and CallManager, throwing the old content view
 * away and building a new one on each resume, each listener call and each edit made here. onResume
 * starts the call engine and registers the listener, so beacons that bring a child phone home or
 * lose it redraw the list; onPause removes it, so a paused screen is not rebuilt. Pairing,
 * removing, renaming and the ring switch write through CallStore or CallManager and then render
 * again to show the result. Switching to child mode stores the mode, opens the launcher and closes
 * this screen.
 */
package com.dranefen.launcher.calls

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.MainActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.WRAP
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.kidButton
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

/**
 * The parent phone's home: the paired child phones with presence and a call button each, adding
 * a child by the code its phone shows, the name kids see, ringing, and turning this phone into
 * the child's.
 */
class ParentPhoneActivity : KidActivity() {
    override val screenTimeExempt = true
    /**
     * The grey for secondary text: the small heading above the title, the Wi-Fi line and each
     * row's subtitle.
     */
    private val muted = Color.parseColor("#6B7280")
    /**
     * One instance, so the remove in onPause matches the add in onResume.
     */
    private val listener: () -> Unit = { render() }

    override fun onResume() {
        super.onResume()
        CallService.ensure(this)
        // Presence, pairing and calling work while this screen is open even when the service
        // is off ("Ring when kids call" switched off).
        CallManager.start(this)
        // Added before render, so any presence or call-state change from here on redraws the
        // screen; CallManager calls its listeners on the main thread.
        CallManager.listeners.add(listener)
        render()
    }
    override fun onPause() { CallManager.listeners.remove(listener); super.onPause() }

    /** Rebuilds the whole screen from CallStore and CallManager. */
    private fun render() {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(28)) }
        col.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            addView(label(tr("Parent phone"), 13f, muted, true))
            addView(label(tr("Call my kids"), 24f, Palette.INK, true)) })
        // Only this text depends on onWifi(); the call buttons below follow each child's presence,
        // not this line.
        col.addView(label(tr(if (onWifi()) "Connected to home Wi-Fi \u00B7 ready for calls"
            else "Not on Wi-Fi \u2014 join your home Wi-Fi to call"), 14f, muted, true)
            .apply { setPadding(0, dp(6), 0, dp(12)) })

        // One card per child phone.
        val peers = CallStore.peers(this)
        // With no peers the hint replaces the cards, and the Add button still follows it.
        if (peers.isEmpty()) col.addView(label(tr("No child phones yet. Tap \u201CAdd a child\u201D below."), 16f, Palette.INK, true)
            .apply { setPadding(dp(4), dp(12), dp(4), dp(12)) })
        for (p in peers) {
            // True only while that phone's last beacon arrived under 10 s ago; with a beacon every
            // 3 s, a phone whose beacons stop at 0 s still shows "At home" until 10 s, about three
            // missed beacons.
            val on = CallManager.isOnline(p.id)
            col.addView(card().apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(callAvatar(p.name, 56), lp(dp(56), dp(56)))
                addView(LinearLayout(this@ParentPhoneActivity).apply { orientation = LinearLayout.VERTICAL
                    setPadding(dp(12), 0, dp(8), 0)
                    addView(label(p.name, 20f, Palette.INK, true))
                    // Weight 1 with zero width gives the name column all the room left, pushing
                    // the trash and call buttons to the end of the row.
                    addView(onlineDot(on, tr(if (on) "At home" else "Not at home"))) }, lp(0, WRAP, 1f))
                addView(FrameLayout(this@ParentPhoneActivity).apply { background = rounded(Color.parseColor("#FDECEA"), dpF(12f))
                    contentDescription = tr("Remove") + " " + p.name
                    addView(IconView(this@ParentPhoneActivity, "trash", Palette.RED), FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER))
                    setOnClickListener {
                        AlertDialog.Builder(this@ParentPhoneActivity)
                            .setMessage(tr("Remove") + " ${p.name}?")
                            .setPositiveButton(tr("Yes")) { _, _ -> CallManager.unpair(p); render() }
                            .setNegativeButton(tr("No"), null).show() } },
                    lp(dp(40), dp(40)).apply { rightMargin = dp(10) })
                // The call button gets the presence flag computed above for this peer.
                addView(callButton(on, 56) { startCall(p) }, lp(dp(56), dp(56)))
            }, lp(MATCH, WRAP).apply { bottomMargin = dp(12) })
        }
        col.addView(kidButton(tr("+ Add a child"), Palette.PURPLE, 20f) { addChild() }, lp(MATCH, dp(64)).apply { topMargin = dp(4) })

        // This phone's settings.
        col.addView(card().apply {
            // The subtitle shows the name CallStore holds now, so after editName's render it shows
            // the new one.
            addView(line(tr("My name on calls"), String.format(tr("Shown to kids as \u201C%s\u201D"), CallStore.myName(this@ParentPhoneActivity)),
                label(tr("Edit"), 16f, Palette.PURPLE, true).apply { setPadding(dp(12), dp(8), 0, dp(8)); setOnClickListener { editName() } }))
            addView(android.view.View(this@ParentPhoneActivity).apply { setBackgroundColor(Color.parseColor("#F0F1F5")) }, lp(MATCH, 1))
            addView(line(tr("Ring when kids call"), tr("Keeps a small notification on this phone"),
                Switch(this@ParentPhoneActivity).apply { isChecked = CallStore.ringOnParent(this@ParentPhoneActivity)
                    // The switch already shows its new state, so nothing is rebuilt; the setting
                    // is stored first so CallService.ensure reads the new value.
                    setOnCheckedChangeListener { _, v ->
                        CallStore.set(this@ParentPhoneActivity, "ringOnParent", v); CallService.ensure(this@ParentPhoneActivity) } }))
            addView(android.view.View(this@ParentPhoneActivity).apply { setBackgroundColor(Color.parseColor("#F0F1F5")) }, lp(MATCH, 1))
            addView(line(tr("This is my child's phone"), tr("Switch this phone to the DraneFen home screen"),
                label(tr("Switch"), 16f, Palette.PURPLE, true).apply { setPadding(dp(12), dp(8), 0, dp(8)); setOnClickListener { toChild() } }))
        }, lp(MATCH, WRAP).apply { topMargin = dp(20) })
        setContentView(ScrollView(this).apply { setBackgroundColor(Palette.BG); addView(col) })
    }

    /** The 6-digit code dialog; the child's phone shows the code in Parent Controls › Family calls. */
    private fun addChild() {
        val e = EditText(this).apply {
            hint = tr("6-digit code"); gravity = Gravity.CENTER; textSize = 24f
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        AlertDialog.Builder(this)
            .setTitle(tr("Add a child"))
            .setView(e)
            .setPositiveButton(tr("Pair")) { _, _ ->
                CallManager.pair(e.text.toString().replace(" ", "")) { p, error ->
                    val d = AlertDialog.Builder(this).setPositiveButton(tr("OK"), null)
                    // pair answers on the main thread, so the dialog can be built and shown
                    // directly in this callback.
                    when {
                        p != null -> d.setMessage(tr("Paired with") + " " + p.name)
                        // The branch matches pair's exact English error text to add a title and
                        // Wi-Fi help; if that text changes in CallManager, this case falls through
                        // to the plain message.
                        error == "No child phone found" -> d.setTitle(tr(error)).setMessage(tr(
                            "Make sure the child's phone is on the same Wi-Fi and open Parent Controls \u203A Family calls on it."))
                        else -> d.setMessage(tr(error ?: ""))
                    }
                    d.show()
                    // addPeer runs in the same posted block just before this callback, so the
                    // rebuilt list already contains the new child.
                    render()
                }
            }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    private fun editName() {
        // Prefilled with the current name so a small edit does not need retyping.
        val e = EditText(this).apply { setText(CallStore.myName(this@ParentPhoneActivity)); gravity = Gravity.CENTER }
        AlertDialog.Builder(this)
            .setTitle(tr("My name on calls"))
            .setView(e)
            .setPositiveButton(tr("Save")) { _, _ ->
                // A blank name keeps the one before.
                e.text.toString().trim().takeIf { it.isNotEmpty() }?.let { CallStore.setMyName(this, it) }
                // Runs even when the name was blank and kept, which simply redraws the same
                // values.
                render()
            }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    /** Turns this phone into the child's: child mode, then the launcher. */
    private fun toChild() {
        AlertDialog.Builder(this)
            .setMessage(tr("Turn this phone into the child's DraneFen phone?"))
            .setPositiveButton(tr("Yes")) { _, _ ->
                CallStore.setMode(this, "child")
                // finish removes this screen from the back stack, so Back from the launcher does
                // not return to the parent home.
                startActivity(Intent(this, MainActivity::class.java)); finish()
            }
            .setNegativeButton(tr("No"), null).show()
    }

    /**
     * The white rounded panel shared by each child row and the settings block.
     */
    private fun card() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = rounded(Color.WHITE, dpF(22f)); elevation = dpF(2f); setPadding(dp(14), dp(12), dp(14), dp(12)) }

    /** A row with a title and subtitle taking the remaining width, and [end] at the end. */
    private fun line(title: String, sub: String, end: android.view.View) = LinearLayout(this).apply {
        // Rows are at least 60 dp tall, so a tap on Edit, the switch or Switch is easy even when
        // the subtitle is one short line.
        gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(60)
        addView(LinearLayout(this@ParentPhoneActivity).apply { orientation = LinearLayout.VERTICAL
            addView(label(title, 16f, Palette.INK, true)); addView(label(sub, 13f, muted, true)) }, lp(0, WRAP, 1f))
        addView(end)
    }
}
