/*
 * Keeps a JSON update feed and installs the APKs it lists through PackageInstaller. Settings, the
 * cached feed, the last error and a status per package all sit in one private preferences file,
 * and every status or fetch change posts onChange on the main thread. fetch downloads and parses
 * the feed into AppUpdate rows that carry the installed version of each package, then caches it.
 * downloadAndInstall streams an APK to the cache while hashing it, checks the SHA-256, and commits
 * it to an install session whose result returns through InstallResultReceiver to installDone.
 * schedule sets up a daily job that calls runAuto, which updates other packages before the
 * launcher itself.
 */
package com.dranefen.launcher.updates

import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.PowerManager
import com.dranefen.launcher.Prefs
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Pulls the update feed and installs apps through PackageInstaller.
 */
object Updater {

    /**
     * One fixed id is used to cancel, look up and schedule the job, so at most one such job
     * exists.
     */
    private const val JOB_ID = 4711

    /**
     * Keys kept here: url, auto, last, error, json and st_<package>.
     */
    private fun sp(c: Context) = c.getSharedPreferences("dranefen_updates", Context.MODE_PRIVATE)

    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    /** Fired on the main thread whenever fetch/install status changes. */
    var onChange: (() -> Unit)? = null
    /**
     * Background threads such as fetch and download can call this, and the listener is read when
     * the post runs, so a null listener just drops the event.
     */
    private fun changed() = main.post { onChange?.invoke() }

    // ---- settings ----
    fun url(c: Context): String =
        sp(c).getString("url", null)?.takeIf { it.isNotBlank() } ?: "https://updates.example/update.json"
    /**
     * A stored blank value makes url() fall back to its default.
     */
    fun setUrl(c: Context, u: String) = sp(c).edit().putString("url", u.trim()).apply()
    fun auto(c: Context) = sp(c).getBoolean("auto", true)
    fun setAuto(c: Context, on: Boolean) {
        // Rescheduling at once means turning auto off cancels any pending job.
        sp(c).edit().putBoolean("auto", on).apply(); schedule(c)
    }
    /**
     * 0 means no fetch has succeeded yet.
     */
    fun lastCheck(c: Context) = sp(c).getLong("last", 0L)
    // null == success; otherwise the reason the last check failed.
    fun lastError(c: Context) = sp(c).getString("error", null)
    /**
     * A null status means nothing is in progress and nothing has failed for that package.
     */
    fun status(c: Context, pkg: String) = sp(c).getString("st_$pkg", null)
    private fun setStatus(c: Context, pkg: String, s: String?) {
        sp(c).edit().putString("st_$pkg", s).apply(); changed()
    }

    /** Version name of this launcher build, for the status screen. */
    fun installedVersion(c: Context): String =
        try { c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "?" } catch (_: Throwable) { "?" }

    /** The last fetched feed, cached locally: empty if never fetched or it no longer parses. */
    fun cached(c: Context): List<AppUpdate> {
        val json = sp(c).getString("json", null) ?: return emptyList()
        return try { parse(c, json) } catch (_: Throwable) { emptyList() }
    }

    private fun parse(c: Context, json: String): List<AppUpdate> {
        // Each entry needs package, versionCode, url and sha256, and one missing field throws for
        // the whole feed.
        val arr = JSONObject(json).getJSONArray("apps")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val pkg = o.getString("package")
            // A package that is not installed gives null here, which is stored as installed = -1.
            val info = try { c.packageManager.getPackageInfo(pkg, 0) } catch (_: Throwable) { null }
            AppUpdate(
                pkg = pkg,
                name = o.optString("name", pkg),
                versionCode = o.getLong("versionCode"),
                versionName = o.optString("versionName", ""),
                url = o.getString("url"),
                sha256 = o.getString("sha256").lowercase(),
                size = o.optLong("size", 0L),
                autoInstall = o.optBoolean("autoInstall", false),
                installed = if (info == null) -1L
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong(),
                installedName = info?.versionName,
            )
        }
    }

    /** Fetch the manifest (blocking — call off the main thread). */
    fun fetch(c: Context): List<AppUpdate> {
        val u = url(c)
        if (u.isBlank()) throw IllegalStateException("No update address set")
        try {
            // Adds a unique query so caches are bypassed, e.g. feed.json becomes
            // feed.json?t=<millis>, or a=1 becomes a=1&t=<millis>.
            val sep = if (u.contains('?')) "&" else "?"
            val conn = (URL(u + sep + "t=" + System.currentTimeMillis()).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 20_000; useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
            }
            // Any non-2xx code fails here and is recorded as the last error below.
            if (conn.responseCode !in 200..299) throw IllegalStateException("Server said ${conn.responseCode}")
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val result = parse(c, json)
            // The cache and timestamp are written only after parsing succeeds, so a bad feed keeps
            // the previous cache; a success also clears the old error.
            sp(c).edit().putString("json", json).putLong("last", System.currentTimeMillis()).remove("error").apply()
            changed()
            return result
        } catch (e: Exception) {
            // The reason is stored for the status screen and the exception still reaches the
            // caller.
            sp(c).edit().putString("error", e.message ?: e.javaClass.simpleName).apply(); changed()
            throw e
        }
    }

    /** Download one APK, verify its hash, install. Blocking. */
    fun downloadAndInstall(c: Context, a: AppUpdate) {
        try {
            setStatus(c, a.pkg, "Downloading…")
            // One file per package, so a new download of the same package overwrites the old one.
            val dir = File(c.cacheDir, "updates").apply { mkdirs() }
            val file = File(dir, "${a.pkg}.apk")
            val md = MessageDigest.getInstance("SHA-256")
            val conn = (URL(a.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 60_000
            }
            conn.inputStream.use { inp -> FileOutputStream(file).use { out ->
                val buf = ByteArray(64 * 1024); var n: Int
                // Hash and file are filled in the same pass, so the APK is read from the network
                // only once.
                while (inp.read(buf).also { n = it } >= 0) { md.update(buf, 0, n); out.write(buf, 0, n) }
            }}
            // Each byte becomes two hex digits, e.g. 10 gives "0a" and -1 gives "ff".
            val got = md.digest().joinToString("") { "%02x".format(it) }
            // A mismatching file is removed before anything is installed.
            if (got != a.sha256) { file.delete(); throw SecurityException("Download check failed (file does not match)") }
            setStatus(c, a.pkg, "Installing…")
            install(c, a, file)
        } catch (e: Exception) {
            // Every failure ends here as a status, so runAuto carries on with the next package.
            setStatus(c, a.pkg, "Failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private fun install(c: Context, a: AppUpdate, f: File) {
        val installer = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(a.pkg)
            setSize(f.length())
            // Ask the system not to require a user confirmation for this install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // The session is created before the guarded block so its id is still there for
        // abandonSession.
        val sessionId = installer.createSession(params)
        // A session whose write fails is given up, so it holds no staged data.
        runCatching { installer.openSession(sessionId).use { session ->
            session.openWrite("app.apk", 0, f.length()).use { out ->
                f.inputStream().use { inp -> inp.copyTo(out) }
                // fsync makes the staged bytes durable before the stream closes and the session
                // commits.
                session.fsync(out)
            }
            val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using the session id as request code gives each install its own PendingIntent, so
            // FLAG_UPDATE_CURRENT cannot overwrite another install's extras.
            val result = PendingIntent.getBroadcast(c, sessionId,
                Intent(c, InstallResultReceiver::class.java).putExtra("pkg", a.pkg).putExtra("isNew", !a.isInstalled),
                piFlags)
            // Commit returns at once; the outcome arrives later through the receiver and
            // installDone.
            session.commit(result.intentSender)
        }}.onFailure { installer.abandonSession(sessionId); throw it }
    }

    /** Result came back from PackageInstaller. */
    internal fun installDone(c: Context, pkg: String, isNew: Boolean, ok: Boolean, msg: String?) {
        // The staged APK is deleted whether the install worked or not.
        File(File(c.cacheDir, "updates"), "$pkg.apk").delete()
        if (ok) {
            // A brand-new app is added to the allowed apps so it shows up.
            if (isNew && pkg != c.packageName) Prefs.setAllowedApps(c, Prefs.allowedApps(c) + pkg)
            // Clearing the status marks the package as settled.
            setStatus(c, pkg, null)
        } else {
            setStatus(c, pkg, "Failed: ${msg ?: "install error"}")
        }
    }

    // ---- background: once a day, on the charger, on an unmetered network ----
    fun schedule(c: Context) {
        // Without a JobScheduler service nothing is scheduled.
        val js = c.getSystemService(JobScheduler::class.java) ?: return
        if (!auto(c) || url(c).isBlank()) { js.cancel(JOB_ID); return }
        // A pending job is left alone so its periodic timing is not restarted.
        if (js.getPendingJob(JOB_ID) != null) return
        // Runs every 24 hours, only on an unmetered network and while charging, and is kept across
        // reboots.
        js.schedule(JobInfo.Builder(JOB_ID, ComponentName(c, UpdateJobService::class.java))
            .setPeriodic(24 * 60 * 60 * 1000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            .setRequiresCharging(true)
            .setPersisted(true)
            .build())
    }

    /** Runs in the job. Returns false if the self-update was put off because the screen is on. */
    fun runAuto(c: Context): Boolean {
        val list = fetch(c)
        // Takes listed updates plus uninstalled apps the feed marks for auto install.
        val todo = list.filter { it.hasUpdate || (!it.isInstalled && it.autoInstall) }
        // Other apps first, the launcher itself last.
        todo.filter { it.pkg != c.packageName }.forEach { downloadAndInstall(c, it) }
        // With no entry for the launcher itself the run is complete.
        val self = todo.firstOrNull { it.pkg == c.packageName } ?: return true
        val pm = c.getSystemService(PowerManager::class.java)
        // The launcher's own update waits for a run when the screen is off; the other apps are
        // already done.
        if (pm?.isInteractive == true) return false          // never update the launcher while in use
        downloadAndInstall(c, self)
        return true
    }
}
