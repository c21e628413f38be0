/*
 * Runs as a foreground service that mirrors CallManager's call state in its notification and
 * foreground type. onCreate creates both channels and enters the foreground with the idle type. It
 * then starts CallManager and registers an incoming-call hook and a state listener, and onDestroy
 * removes both. An incoming call starts a looping ringtone, launches CallActivity and posts a
 * separate ringing notification. Any later state other than INCOMING stops the ringtone and clears
 * that notification.
 */
package com.dranefen.launcher.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder

import com.dranefen.launcher.tr

/**
 * Keeps the family-call listener running in the foreground. While idle it shows a low-priority
 * "Ready for family calls" notification; during a call the microphone type is added. An
 * incoming call rings and posts a high-priority notification with a full-screen intent.
 */
class CallService : Service() {
    companion object {
        private const val CH_IDLE = "calls_idle"
        private const val CH_RING = "calls_ring"
        private const val N_IDLE = 41
        private const val N_RING = 42

        /**
         * Starts or stops the service from saved settings. It stops the service when calling is
         * disabled, or on a parent phone with ringing turned off. Otherwise it requests a start
         * and swallows any exception from that request.
         */
        fun ensure(c: Context) {
            if (!CallStore.enabled(c)) { c.stopService(Intent(c, CallService::class.java)); return }
            // Parent phones only need the service when ringing is enabled there.
            if (CallStore.isParentPhone(c) && !CallStore.ringOnParent(c)) {
                c.stopService(Intent(c, CallService::class.java)); return
            }
            runCatching { c.startForegroundService(Intent(c, CallService::class.java)) }
        }
    }

    private var ring: Ringtone? = null
    /**
     * Held in a field so onDestroy can remove the same lambda instance that onCreate added.
     */
    private val listener: () -> Unit = { onState() }
    /**
     * Starts as IDLE, so an initial IDLE callback does not restart the foreground.
     */
    private var lastState: CallManager.State = CallManager.State.IDLE

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_IDLE, tr("Ready for family calls"), NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(
            NotificationChannel(CH_RING, tr("Incoming family calls"), NotificationManager.IMPORTANCE_HIGH).also {
                it.setSound(null, null) }) // ringtone played manually for usage control
        // Entering the foreground first meets the startForegroundService contract before any call
        // work begins.
        startForegroundSafely(idleType())
        CallManager.start(this)
        CallManager.onIncoming = { incoming() }
        CallManager.listeners.add(listener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        CallManager.listeners.remove(listener)
        CallManager.onIncoming = null
        stopRing()
        super.onDestroy()
    }

    private fun idleType() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
    /**
     * API 34+ combines special-use with microphone, and API 30 to 33 uses microphone alone. Older
     * releases return 0, which startForegroundSafely treats as untyped.
     */
    private fun callType() = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        else -> 0
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means the content and full-screen intents resolve to
     * the same PendingIntent.
     */
    private fun callIntent() = PendingIntent.getActivity(
        this, 0, Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun idleNotification(text: String = tr("Ready for family calls on home Wi-Fi")): Notification =
        Notification.Builder(this, CH_IDLE)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("DraneFen")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(callIntent())
            .build()

    /**
     * Every state reuses N_IDLE, so each call replaces the one ongoing notification instead of
     * adding another. A typed start is tried only on API 29+ with a nonzero type. If it throws,
     * the untyped form is tried and a second failure is ignored.
     */
    private fun startForegroundSafely(type: Int, n: Notification = idleNotification()) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && type != 0) startForeground(N_IDLE, n, type)
            else startForeground(N_IDLE, n)
        } catch (t: Throwable) {
            try { startForeground(N_IDLE, n) } catch (_: Throwable) {}
        }
    }

    private fun incoming() {
        startRing()
        // Also pop the in-app activity full-screen where the OS allows it.
        runCatching { startActivity(Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        val peer = CallManager.peer
        // The title falls back to a blank name when CallManager has no peer.
        val n = Notification.Builder(this, CH_RING)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(String.format(tr("%s is calling"), peer?.name ?: ""))
            .setContentText(tr("Tap to answer"))
            .setCategory(Notification.CATEGORY_CALL)
            .setFullScreenIntent(callIntent(), true)
            .setContentIntent(callIntent())
            .setOngoing(true)
            .build()
        runCatching { getSystemService(NotificationManager::class.java).notify(N_RING, n) }
    }

    private fun onState() {
        val s = CallManager.state
        // This runs before the duplicate check, so leaving INCOMING stops the ringtone and cancels
        // N_RING even when the state repeats.
        if (s != CallManager.State.INCOMING) { stopRing(); runCatching {
            getSystemService(NotificationManager::class.java).cancel(N_RING) } }
        // Example: INCOMING followed by ACTIVE stops the ringtone, cancels N_RING and switches to
        // the microphone type with the in-progress text. A second ACTIVE returns here without
        // touching the foreground.
        if (s == lastState) return
        lastState = s
        when (s) {
            // A call in progress adds the microphone type.
            CallManager.State.ACTIVE, CallManager.State.OUTGOING ->
                startForegroundSafely(
                    callType(),
                    idleNotification(tr("Family call in progress")))
            // Back to the idle notification and type.
            CallManager.State.IDLE -> startForegroundSafely(idleType())
            else -> {}
        }
    }

    private fun startRing() {
        // Stopping first keeps a repeated incoming call from leaving an earlier ringtone playing
        // untracked.
        stopRing()
        ring = runCatching {
            RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                ?.apply {
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(if (CallStore.isParentPhone(this@CallService)) AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                                  else AudioAttributes.USAGE_MEDIA).build()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                    play()
                }
        }.getOrNull()
    }

    private fun stopRing() {
        runCatching { ring?.stop() }; ring = null
    }
}
