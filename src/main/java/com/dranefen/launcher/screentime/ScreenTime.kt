/*
 * Counts the child's screen time once a second on the main thread and decides when to lock.
 * Activities report themselves through onResumed and onPaused, which keep a weak reference to the
 * visible activity and the TV flag. On each tick, lockReason is checked first: an active lock
 * stops counting, otherwise seconds are added to today's usage and to the continuous-play counter.
 * Usage and extra minutes are stored with a yyyyMMdd date stamp, so they reset to zero on a new
 * day without any explicit reset. Breaks are stored as an end timestamp in prefs.
 */
package com.dranefen.launcher.screentime

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast
import com.dranefen.launcher.KidActivity
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.calls.CallStore
import com.dranefen.launcher.tr
import com.dranefen.launcher.tv.PlayerActivity
import com.dranefen.launcher.tv.TvActivity
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * The screen-time engine. It counts on-screen time, enforces play breaks, bedtime and the daily
 * limit by showing [LockActivity], and warns shortly before a break or the end of the day's time.
 * It never runs on the parent's phone ([CallStore.isParentPhone]). All config lives in
 * `dranefen_screentime` prefs. TV watching counts only if [tvCounts] is on.
 */
object ScreenTime {

    enum class Lock { BREAK, TIMEUP, NIGHT }

    private fun prefs(c: Context) = c.getSharedPreferences("dranefen_screentime", Context.MODE_PRIVATE)

    fun limitOn(c: Context) = prefs(c).getBoolean("limitOn", true)
    fun weekdayMin(c: Context) = prefs(c).getInt("weekdayMin", 120)
    fun weekendMin(c: Context) = prefs(c).getInt("weekendMin", 180)
    fun breaksOn(c: Context) = prefs(c).getBoolean("breaksOn", true)
    fun playMin(c: Context) = prefs(c).getInt("playMin", 20)
    fun breakMin(c: Context) = prefs(c).getInt("breakMin", 5)
    fun warnOn(c: Context) = prefs(c).getBoolean("warnOn", true)
    fun openHour(c: Context) = prefs(c).getInt("openHour", 7)
    fun bedtimeOn(c: Context) = prefs(c).getBoolean("bedtimeOn", false)
    fun bedtimeHour(c: Context) = prefs(c).getInt("bedtimeHour", 20)
    fun allowCalls(c: Context) = prefs(c).getBoolean("allowCalls", true)
    fun tvCounts(c: Context) = prefs(c).getBoolean("tvCounts", true)

    fun set(c: Context, k: String, v: Boolean) { prefs(c).edit().putBoolean(k, v).apply() }
    fun set(c: Context, k: String, v: Int) { prefs(c).edit().putInt(k, v).apply() }

    private fun today() = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    private fun isWeekend(): Boolean { val d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); return d == Calendar.SATURDAY || d == Calendar.SUNDAY }
    /**
     * A stored day other than today makes usage read as 0, so the first addUsed of a new day
     * starts from zero.
     */
    fun usedSec(c: Context): Int = if (prefs(c).getString("day", "") == today()) prefs(c).getInt("used", 0) else 0
    private fun addUsed(c: Context, s: Int) = prefs(c).edit().putString("day", today()).putInt("used", usedSec(c) + s).apply()
    /**
     * Uses the same per-day stamping as usage, so extra minutes granted yesterday read as 0 today.
     */
    fun extraMin(c: Context): Int = if (prefs(c).getString("extraDay", "") == today()) prefs(c).getInt("extra", 0) else 0
    fun addExtra(c: Context, m: Int) = prefs(c).edit().putString("extraDay", today()).putInt("extra", extraMin(c) + m).apply()
    /**
     * For example, a weekday with 120 minutes plus 15 extra gives 135.
     */
    fun todayLimitMin(c: Context): Int = (if (isWeekend()) weekendMin(c) else weekdayMin(c)) + extraMin(c)
    /**
     * With a limit of 135 minutes and 8000 seconds used, this is 8100 − 8000 = 100; it never goes
     * below 0.
     */
    fun secondsLeft(c: Context): Int = if (!limitOn(c)) Int.MAX_VALUE else max(0, todayLimitMin(c) * 60 - usedSec(c))
    fun breakUntil(c: Context): Long = prefs(c).getLong("breakUntil", 0L)
    /**
     * Resets the continuous counter and the break warning so the next play period is measured from
     * zero.
     */
    fun startBreak(c: Context) { prefs(c).edit().putLong("breakUntil", System.currentTimeMillis() + breakMin(c) * 60_000L).putInt("continuous", 0).apply(); continuous = 0; warnedBreak = false; showLock(c) }
    fun endBreak(c: Context) { prefs(c).edit().putLong("breakUntil", 0L).putInt("continuous", 0).apply(); continuous = 0; warnedBreak = false }
    /**
     * The window wraps past midnight: with bedtime 20 and openHour 7, hours 20–23 and 0–6 are
     * night.
     */
    fun isNight(c: Context): Boolean {
        if (!bedtimeOn(c)) return false
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return h >= bedtimeHour(c) || h < openHour(c)
    }

    /**
     * The order sets priority: the parent's phone never locks, and an active break wins over night
     * and time-up.
     */
    fun lockReason(c: Context): Lock? = when {
        CallStore.isParentPhone(c) -> null
        breakUntil(c) > System.currentTimeMillis() -> Lock.BREAK
        isNight(c) -> Lock.NIGHT
        limitOn(c) && secondsLeft(c) <= 0 -> Lock.TIMEUP
        else -> null
    }

    private val main = Handler(Looper.getMainLooper())
    private var running = false
    private var app: Context? = null
    private var current: WeakReference<KidActivity>? = null
    /**
     * Seconds of play since the last break; saved to prefs every 10 ticks so a restart keeps most
     * of it.
     */
    private var continuous = 0
    /**
     * Only updated while the screen is interactive, so the gap check in tick measures time since
     * the last on-screen second.
     */
    private var lastTick = 0L
    private var warnedBreak = false
    private var warnedLimit = false
    var tvVisible = false
    var lockVisible = false
    private var speaker: Speaker? = null

    /** Starts the one-second tick loop once; does nothing on the parent's phone. */
    fun start(c: Context) {
        // Repeated calls from every onResumed are ignored once the loop runs.
        if (running || CallStore.isParentPhone(c)) return
        app = c.applicationContext
        running = true
        continuous = prefs(c).getInt("continuous", 0)
        main.post(ticker)
    }

    private val ticker = object : Runnable {
        // Reschedules itself every second for as long as the process lives.
        override fun run() { app?.let { tick(it) }; main.postDelayed(this, 1000) }
    }

    private fun tick(c: Context) {
        val now = System.currentTimeMillis()
        val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A pause longer than one break (for example, the screen off for more than 5 minutes)
        // counts as a break and clears continuous play.
        if (lastTick > 0 && now - lastTick > breakMin(c) * 60_000L) { continuous = 0; warnedBreak = false }
        if (!pm.isInteractive) return
        lastTick = now

        val reason = lockReason(c)
        if (reason != null) {
            // BREAK is not relaunched here because startBreak already showed the lock; exempt
            // activities are never covered.
            if (reason != Lock.BREAK && !lockVisible && !(current?.get()?.screenTimeExempt == true)) showLock(c)
            return
        }
        // Reaching this point means no break is active, so an expired break timestamp is cleared
        // and the counters reset.
        if (breakUntil(c) != 0L) endBreak(c)
        if (current?.get()?.screenTimeExempt == true) return
        // TV time adds to daily usage only when tvCounts is on, but it always adds to continuous
        // play.
        if (!tvVisible || tvCounts(c)) addUsed(c, 1)
        continuous += 1
        if (continuous % 10 == 0) prefs(c).edit().putInt("continuous", continuous).apply()

        if (breaksOn(c)) {
            val target = playMin(c) * 60
            // This warns only when the play period is longer than 3 minutes; with playMin 20, the
            // target is 1200 s and the warning fires at 1080 s.
            if (warnOn(c) && !warnedBreak && target > 180 && continuous >= target - 120) {
                warnedBreak = true; warn(c, c.tr("Break in 2 minutes"), c.tr("Finish what you're doing"))
            }
            if (continuous >= target) { startBreak(c); return }
        }
        if (limitOn(c)) {
            val left = secondsLeft(c)
            // The warning is re-armed once more than 2 minutes remain, for example after extra
            // minutes are added.
            if (left in 1..120 && !warnedLimit) { warnedLimit = true; warn(c, c.tr("Phone time ends in 2 minutes"), c.tr("Finish what you're doing")) }
            if (left > 120) warnedLimit = false
            if (left <= 0) showLock(c)
        }
    }

    private fun warn(c: Context, title: String, sub: String) {
        if (speaker == null) speaker = Speaker(c)
        speaker?.say(title)
        val live = current?.get()
        // A banner appears in the visible activity when there is one; otherwise a toast is shown.
        if (live != null && !live.isFinishing) live.showBanner(title, sub)
        else Toast.makeText(c, title, Toast.LENGTH_LONG).show()
    }

    fun showLock(c: Context) {
        if (lockVisible) return
        // NEW_TASK lets this start from the application context the ticker holds; any failure to
        // launch is swallowed.
        runCatching { c.startActivity(Intent(c, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    fun onResumed(a: KidActivity) {
        current = WeakReference(a)
        start(a)
        tvVisible = a is TvActivity || a is PlayerActivity
        // A lock still in force is shown again whenever a non-exempt activity comes to the front.
        if (!a.screenTimeExempt && a !is LockActivity && lockReason(a) != null) showLock(a)
    }

    fun onPaused(a: KidActivity) {
        // Cleared only when the paused activity is the one stored, so a newer activity that is
        // already registered is kept.
        if (current?.get() === a) current = null
        if (tvVisible) tvVisible = false
    }
}
