package com.dranefen.launcher.calls

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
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
 * The in-call screen: an incoming call with Answer and "Not now", the ringing screen while
 * calling, the call itself with mute, speaker and hang up, and why a call ended.
 */
class CallActivity : KidActivity() {
    // A call is never cut off by the screen-time lock.
    override val screenTimeExempt = true
    private val later = Handler(Looper.getMainLooper())
    /** The end message on screen; the screen closes shortly after it shows. */
    private var ended: String? = null
    /**
     * One instance, so the remove in onPause matches the add in onResume.
     */
    private val listener: () -> Unit = { render() }

    override fun onResume() { super.onResume(); CallManager.listeners.add(listener); render() }
    override fun onPause() { CallManager.listeners.remove(listener); super.onPause() }

    override fun onDestroy() { later.removeCallbacksAndMessages(null); super.onDestroy() }

    /** Answer asks for the microphone first when needed; the call connects either way. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 6) CallManager.answer()
    }

    private fun answer() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 6)
        else CallManager.answer()
    }

    /** Rebuilds the screen for the current call state. */
    private fun render() {
        val s = CallManager.state
        if (s == CallManager.State.IDLE) {
            // A plain hang-up closes at once; a reason stays on screen for a moment.
            if (ended == null) {
                ended = CallManager.endReason ?: return finish()
                CallManager.endReason = null
                later.postDelayed({ finish() }, 2_500)
            }
        } else { ended = null; later.removeCallbacksAndMessages(null) }
        val name = CallManager.peer?.name ?: ""
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Palette.INK)
            setPadding(dp(24), dp(72), dp(24), dp(48))
        }
        root.addView(callAvatar(name, 120), lp(dp(120), dp(120)))
        root.addView(label(name, 30f, Color.WHITE, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(18), 0, dp(6)) })
        val status = when (s) {
            CallManager.State.INCOMING -> tr("Calling you\u2026")
            CallManager.State.OUTGOING -> tr("Calling\u2026")
            CallManager.State.ACTIVE -> tr("Family call in progress")
            CallManager.State.IDLE -> tr(ended ?: "")
        }
        root.addView(label(status, 18f, Color.parseColor("#DFE6E9"), true).apply { gravity = Gravity.CENTER })
        // The buttons sit at the bottom, in one row.
        root.addView(android.view.View(this), lp(1, 0, 1f))
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER }
        when (s) {
            CallManager.State.INCOMING -> {
                row.addView(round(hangUp(), tr("Not now")) { CallManager.decline() })
                row.addView(round(callButton(true, 76) { answer() }, tr("Answer")) { answer() })
            }
            CallManager.State.OUTGOING -> row.addView(round(hangUp(), tr("Hang up")) { CallManager.hangUp() })
            CallManager.State.ACTIVE -> {
                val muted = CallManager.muted
                row.addView(round(toggle(if (muted) "micoff" else "mic", muted), tr("Mute")) {
                    CallManager.muted = !CallManager.muted; render() })
                row.addView(round(hangUp(), tr("Hang up")) { CallManager.hangUp() })
                row.addView(round(toggle("speaker", CallManager.speaker), tr("Speaker")) {
                    CallManager.speaker = !CallManager.speaker; render() })
            }
            CallManager.State.IDLE -> {}
        }
        root.addView(row, lp(MATCH, WRAP))
        setContentView(root)
    }

    /** The red hang-up circle. */
    private fun hangUp() = FrameLayout(this).apply {
        background = rounded(Palette.RED, dpF(38f))
        addView(IconView(this@CallActivity, "hangup"), FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER))
    }

    /** A mute or speaker circle, white while on. */
    private fun toggle(icon: String, on: Boolean) = FrameLayout(this).apply {
        background = rounded(if (on) Color.WHITE else Color.parseColor("#4B5563"), dpF(38f))
        addView(IconView(this@CallActivity, icon, if (on) Palette.INK else Color.WHITE),
            FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER))
    }

    /** A 76 dp round button with its name below; the whole column is the tap target. */
    private fun round(button: FrameLayout, text: String, onTap: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        contentDescription = text
        button.setOnClickListener { onTap() }
        addView(button, lp(dp(76), dp(76)))
        addView(label(text, 15f, Color.WHITE, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(8), 0, 0) })
        setOnClickListener { onTap() }
    }.also { it.layoutParams = lp(0, WRAP, 1f) }
}
