/*
 * Builds the pieces of a family-call row as extensions on KidActivity: a round initial avatar, a
 * presence dot with a caption, and a round phone button whose tap runs a caller-given action.
 * onWifi reads the active network's transports. startCall is the gate before ringing: it checks
 * microphone permission first, then CallManager presence, then CallManager.call, and only a true
 * result opens CallActivity.
 */
package com.dranefen.launcher.calls

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dranefen.launcher.IconView
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Palette
import com.dranefen.launcher.dp
import com.dranefen.launcher.dpF
import com.dranefen.launcher.label
import com.dranefen.launcher.lp
import com.dranefen.launcher.rounded
import com.dranefen.launcher.tr
import com.dranefen.launcher.tv.TvStore

/** Round contact avatar with the contact's initial, on its channel colour. */
internal fun KidActivity.callAvatar(name: String, sizeDp: Int): TextView = TextView(this).apply {
    // An empty name gives an empty string here, so the avatar shows only its colour.
    text = name.take(1).uppercase()
    // Text scales with the avatar, so a sizeDp of 84 sets 35.28. A corner radius of half the size
    // makes the view a circle when it is laid out square.
    textSize = sizeDp * 0.42f
    typeface = Typeface.DEFAULT_BOLD
    setTextColor(Color.WHITE)
    gravity = Gravity.CENTER
    background = rounded(TvStore.channelColor(name), dpF(sizeDp / 2f))
}

/** Presence row: a coloured dot followed by [text]. */
internal fun KidActivity.onlineDot(on: Boolean, text: String): LinearLayout = LinearLayout(this).apply {
    gravity = Gravity.CENTER_VERTICAL
    addView(View(this@onlineDot).apply {
        background = rounded(if (on) Palette.GREEN else Color.parseColor("#B2BEC3"), dpF(5f))
    }, lp(dp(10), dp(10)))
    addView(label(text, 14f, Color.parseColor(if (on) "#00A884" else "#6B7280"),
        bold = true).apply { setPadding(dp(6), 0, 0, 0) })
}

/** Phone button, green when the peer is online and grey otherwise. */
internal fun KidActivity.callButton(on: Boolean, sizeDp: Int, onTap: () -> Unit): FrameLayout =
    FrameLayout(this).apply {
        background = rounded(if (on) Palette.GREEN else Color.parseColor("#B2BEC3"), dpF(sizeDp / 2f))
        contentDescription = tr("Call")
        addView(IconView(this@callButton, "phone"), FrameLayout.LayoutParams(
            dp(sizeDp * 2 / 5), dp(sizeDp * 2 / 5), Gravity.CENTER))
        setOnClickListener { onTap() }
    }

/** True while the active network is Wi-Fi. */
internal fun Activity.onWifi(): Boolean {
    val cm = getSystemService(ConnectivityManager::class.java) ?: return false
    // No active network or no capabilities leaves null, which the == true test turns into false.
    return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
}

/** Rings [p] after checking the microphone permission and that the peer is online. */
internal fun KidActivity.startCall(p: CallStore.Peer) {
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        // Returns without ringing; this method does not go on to place the call after the
        // permission dialog.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 5)
        return
    }
    if (!CallManager.isOnline(p.id)) {
        Toast.makeText(this, tr("That phone isn't on home Wi-Fi right now"), Toast.LENGTH_LONG).show()
        return
    }
    if (CallManager.call(p)) startActivity(Intent(this, CallActivity::class.java))
}
