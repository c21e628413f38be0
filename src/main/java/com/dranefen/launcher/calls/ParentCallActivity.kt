/*
 * Builds the parent's family-calls settings screen: a master on/off switch, a pairing code for
 * adding a phone, the list of paired phones with their home status and a remove button, and three
 * call-rule switches. onResume makes sure the call service is running, loads or creates the
 * pairing code, registers a CallManager listener and renders. onPause removes that listener. Each
 * render builds the whole view tree again from CallStore and CallManager and replaces the content
 * view, so the screen shows stored state instead of patching individual views. section, card and
 * switchLine are small view builders that render reuses.
 */
package com.dranefen.launcher.calls

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.MATCH
import com.dranefen.launcher.Palette
import com.dranefen.launcher.WRAP
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr

/**
 * Parent Controls: who in the family app can call the child + call rules.
 */
class ParentCallActivity : KidActivity() {
    override val screenTimeExempt = true
    private val muted = Color.parseColor("#6B7280")
    private var code = ""
    /**
     * Kept in a field so the same lambda instance that onResume adds can be removed in onPause. A
     * new lambda created in onPause would not match the registered one, and the listener would
     * stay registered.
     */
    private val listener: () -> Unit = { render() }
    override fun onResume() {
        super.onResume()
        CallService.ensure(this)
        // Uses the code CallStore already holds and creates a new one only when none is returned.
        // This runs on every resume, so coming back to the screen shows whichever code is current.
        code = CallStore.currentPairCode(this) ?: CallStore.newPairCode(this)
        // Registered before the first render, so CallManager notifications rebuild the screen
        // while it is visible.
        CallManager.listeners.add(listener)
        render()
    }
    override fun onPause() { CallManager.listeners.remove(listener); super.onPause() }

    /**
     * Each call throws away the previous views and builds a fresh column, so values shown always
     * come from CallStore and CallManager at the moment of the call.
     */
    private fun render() {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(28)) }
        col.addView(LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL
            addView(FrameLayout(this@ParentCallActivity).apply { background = rounded(Color.WHITE, dpF(14f)); elevation = dpF(2f)
                contentDescription = tr("Back")
                addView(IconView(this@ParentCallActivity, "back", Palette.INK),
                    FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                setOnClickListener { finish() } }, lp(dp(44), dp(44)))
            addView(LinearLayout(this@ParentCallActivity).apply { orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
                addView(label(tr("Parent Controls"), 13f, muted, true))
                addView(label(tr("Family calls"), 24f, Palette.INK, true)) },
                lp(0, WRAP, 1f)) })

        col.addView(card().apply {
            // Saves the flag first and then calls CallService.ensure, so the service check runs
            // after the new value has been stored.
            addView(switchLine(tr("Family calls"), tr("Talk over home Wi-Fi. No internet, no SIM."), CallStore.enabled(this@ParentCallActivity)) {
                CallStore.set(this@ParentCallActivity, "enabled", it); CallService.ensure(this@ParentCallActivity)
            })
        }, lp(MATCH, WRAP).apply { topMargin = dp(16) })

        // Pair a NEW family phone: show the pairing code + how to use it.
        section(col, tr("PAIR A FAMILY PHONE"))
        col.addView(card().apply { gravity = Gravity.CENTER_HORIZONTAL
            addView(label(tr("On the parent's phone, open DraneFen → Parent phone → Add child, and enter this code:"), 14f, Palette.INK, true)
                .also { it.gravity = Gravity.CENTER }, lp(MATCH, WRAP))
            // Splits the code into groups of three for reading aloud: "123456" becomes "123 456"
            // and "1234567" becomes "123 456 7".
            addView(label(code.chunked(3).joinToString(" "), 44f, Palette.PURPLE, true)
                .also { it.gravity = Gravity.CENTER; it.letterSpacing = 0.15f; it.setPadding(0, dp(8), 0, dp(4)) },
                lp(MATCH, WRAP))
            addView(label(tr("Only paired phones can call your child. The code works for 15 minutes."), 13f, muted, true)
                .also { it.gravity = Gravity.CENTER }, lp(MATCH, WRAP)) }, lp(MATCH, WRAP))

        // Who can call
        val peers = CallStore.peers(this)
        // The header carries the peer count, for example "WHO CAN CALL (2)" for two paired phones.
        section(col, tr("WHO CAN CALL") + " (${peers.size})")
        col.addView(card().apply {
            // Shown only when the list is empty, and in that case the loop below adds no rows.
            if (peers.isEmpty()) addView(label(tr("No family phones paired yet."), 15f, muted, true).apply { setPadding(0, dp(8), 0, dp(8)) })
            peers.forEachIndexed { i, p ->
                if (i > 0) addView(android.view.View(this@ParentCallActivity).apply { setBackgroundColor(Color.parseColor("#F0F1F5")) }, lp(MATCH, 1))
                addView(LinearLayout(this@ParentCallActivity).apply { gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(64)
                    addView(callAvatar(p.name, 42), lp(dp(42), dp(42)))
                    addView(LinearLayout(this@ParentCallActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(8), 0)
                        addView(label(p.name, 16f, Palette.INK, true))
                        // Online state is read at render time, and the listener's re-render
                        // refreshes it when CallManager reports a change.
                        val on = CallManager.isOnline(p.id)
                        addView(onlineDot(on, tr(if (CallManager.isOnline(p.id)) "At home" else "Not at home"))) },
                        lp(0, WRAP, 1f))
                    addView(FrameLayout(this@ParentCallActivity).apply { background = rounded(Color.parseColor("#FDECEA"), dpF(12f))
                        contentDescription = tr("Remove") + " " + p.name
                        addView(IconView(this@ParentCallActivity, "trash", Palette.RED), FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER))
                        setOnClickListener {
                            // Asks for confirmation first. On "Yes", unpair runs and render is
                            // called right away so the removed phone disappears from the list.
                            AlertDialog.Builder(this@ParentCallActivity)
                                .setMessage(tr("Remove") + " ${p.name}?")
                                .setPositiveButton(tr("Yes")) { _, _ -> CallManager.unpair(p); render() }
                                .setNegativeButton(tr("No"), null).show() } }, lp(dp(40), dp(40))) }) }
        }, lp(MATCH, WRAP))

        // Rules
        section(col, tr("RULES"))
        col.addView(card().apply {
            // Each rule switch starts from its CallStore getter and writes back under its own key,
            // so the switch and the stored value use the same name.
            addView(switchLine(tr("Child can call you"), tr("Shows the Call family tile on the home screen"), CallStore.childCanCall(this@ParentCallActivity)) { CallStore.set(this@ParentCallActivity, "childCanCall", it) })
            addView(android.view.View(this@ParentCallActivity).apply { setBackgroundColor(Color.parseColor("#F0F1F5")) }, lp(MATCH, 1))
            addView(switchLine(tr("Answer automatically"), tr("Call connects after 3 rings (good for little ones)"), CallStore.autoAnswer(this@ParentCallActivity)) { CallStore.set(this@ParentCallActivity, "autoAnswer", it) })
            addView(android.view.View(this@ParentCallActivity).apply { setBackgroundColor(Color.parseColor("#F0F1F5")) }, lp(MATCH, 1))
            addView(switchLine(tr("Calls during bedtime"), tr("Allow calls even after bedtime"), CallStore.bedtimeCalls(this@ParentCallActivity)) { CallStore.set(this@ParentCallActivity, "bedtimeCalls", it) }) }, lp(MATCH, WRAP))

        col.addView(label(tr("Both phones must be on the same home Wi-Fi. Guest Wi-Fi networks usually block this."), 13f, muted, true)
            .also { it.gravity = Gravity.CENTER; it.setPadding(0, dp(18), 0, 0) }, lp(MATCH, WRAP))
        // The scroll view lets the column run past the screen height. setContentView replaces
        // whatever an earlier render produced.
        setContentView(ScrollView(this).apply { setBackgroundColor(Palette.BG); addView(col) })
    }

    /**
     * Adds a purple caption with extra top padding, which separates one card group from the next.
     */
    private fun section(col: LinearLayout, t: String) { col.addView(label(t, 13f, Palette.PURPLE, true).also { it.letterSpacing = 0.06f; it.setPadding(dp(6), dp(20), 0, dp(8)) }) }
    private fun card() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = rounded(Color.WHITE, dpF(22f)); elevation = dpF(2f); setPadding(dp(14), dp(12), dp(14), dp(12)) }
    /**
     * The title and subtitle column takes the remaining width through weight 1, which keeps the
     * Switch against the right edge.
     */
    private fun switchLine(title: String, sub: String, on: Boolean, onChange: (Boolean) -> Unit) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(60)
        addView(LinearLayout(this@ParentCallActivity).apply { orientation = LinearLayout.VERTICAL
            addView(label(title, 16f, Palette.INK, true)); addView(label(sub, 13f, muted, true)) }, lp(0, WRAP, 1f))
        // isChecked is set before the listener is attached, so the starting value does not fire
        // onChange or write to CallStore.
        addView(Switch(this@ParentCallActivity).apply { isChecked = on; setOnCheckedChangeListener { _, v -> onChange(v) } })
    }
}
