/*
 * Exercises the launcher's app-update flow under Robolectric against a loopback HttpServer that
 * each test instance builds; it serves the files map by request path and answers 404 otherwise.
 * Each test points Updater at a feed URL, publishes a JSON app list with feed(), and registers
 * installed apps through the shadow package manager. It then reads the results from
 * UpdatesActivity's rows, Updater's cached state, PackageInstaller sessions and the JobScheduler.
 * until idles the main looper and polls while background work finishes, and stop shuts the server
 * down after each test.
 */
package com.dranefen.launcher.updates

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.PowerManager
import android.widget.EditText
import android.widget.Switch
import com.dranefen.launcher.MainActivity
import com.dranefen.launcher.Prefs
import com.dranefen.launcher.all
import com.dranefen.launcher.dialog
import com.dranefen.launcher.find
import com.dranefen.launcher.idle
import com.dranefen.launcher.tap
import com.dranefen.launcher.texts
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

/** Apps & updates against the test's own update server on this machine. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val me get() = app.packageName
    /**
     * 3000 bytes counting up and wrapping through the byte range; every entry declares size 3000
     * to match.
     */
    private val apk = ByteArray(3000) { it.toByte() }
    /**
     * Lowercase hex SHA-256 of apk, used as the default sum in entries.
     */
    private val sum = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Maps a request path to its status and body. The download is served at "/a.apk" from the
     * start.
     */
    private val files = mutableMapOf<String, Pair<Int, ByteArray>>("/a.apk" to (200 to apk))
    /**
     * Created with each test instance, so every test gets its own server and port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { x ->
            val (code, body) = files[x.requestURI.path] ?: (404 to ByteArray(0))
            // HttpServer treats a length of 0 as a chunked body of any size, so the empty 404 is
            // still valid.
            x.sendResponseHeaders(code, body.size.toLong()); x.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://localhost:${server.address.port}"

    @After fun stop() = server.stop(0)

    /**
     * The name is "N" plus the package, the versionName is the code plus ".0", and every entry
     * downloads the same a.apk.
     */
    private fun entry(pkg: String, code: Int, sha: String = sum, auto: Boolean = false) =
        """{"package":"$pkg","name":"N$pkg","versionCode":$code,"versionName":"$code.0","url":"$base/a.apk","sha256":"$sha","size":3000,"autoInstall":$auto}"""
    /**
     * Replaces the published list as a whole.
     */
    private fun feed(vararg e: String) { files["/update.json"] = 200 to """{"apps":[${e.joinToString(",")}]}""".toByteArray() }
    private fun installed(pkg: String, code: Long) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg; longVersionCode = code; versionName = "$code.0"
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })
    private fun sessions() = app.packageManager.packageInstaller.allSessions.map { it.appPackageName }
    /**
     * Idles first, so posted results land before each check. 400 rounds of 25 ms set the timeout.
     */
    private fun until(what: String, ok: () -> Boolean) {
        repeat(400) { idle(); if (ok()) return; Thread.sleep(25) }
        fail(what)
    }
    private fun screen(a: UpdatesActivity) = a.window.decorView
    /**
     * Goes two parents up from the name's view to reach its row, so this depends on the row
     * layout.
     */
    private fun row(a: UpdatesActivity, name: String) = screen(a).find(name).parent.parent as android.view.View

    @Test fun checkShowsDownServerThenUpdateInstallAndTheLauncherInTheHero() {
        // Binds a free port and closes it at once, leaving an address where nothing listens.
        val dead = java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        Updater.setUrl(app, "http://localhost:$dead/update.json")
        val a = Robolectric.buildActivity(UpdatesActivity::class.java).setup().get()
        until("down server") { "Couldn't check for updates" in screen(a).texts() }

        installed("org.ex.paint", 1)
        // The launcher at version 2 fills the hero text, paint gets an update from 1 to 3, and new
        // is not installed; its 3000 bytes are expected to show as 1 MB.
        feed(entry(me, 2), entry("org.ex.paint", 3), entry("org.ex.new", 1))
        screen(a).tap("Update address")
        dialog()!!.window!!.decorView.all().filterIsInstance<EditText>().single().setText("$base/update.json")
        dialog()!!.tap("Save")
        until("list") { "Version 2.0 is ready" in screen(a).texts() }
        assertEquals("$base/update.json", Updater.url(app))
        val paint = row(a, "Norg.ex.paint").texts()
        assertTrue(paint.toString(), "Installed 1.0 · New 3.0" in paint && "Update" in paint)
        val new = row(a, "Norg.ex.new").texts()
        assertTrue(new.toString(), "Not installed · 1 MB" in new && "Install" in new)
        assertTrue("Update now" in screen(a).texts())
    }

    @Test fun installCommitsASessionAndReportsTheResult_wrongSumFails() {
        feed(entry("org.ex.good", 1), entry("org.ex.bad", 1, sha = "00".repeat(32)))
        Updater.setUrl(app, "$base/update.json")
        val a = Robolectric.buildActivity(UpdatesActivity::class.java).setup().get()
        until("list") { "Norg.ex.good" in screen(a).texts() }

        row(a, "Norg.ex.good").tap("Install")
        // Robolectric's installer answers without EXTRA_STATUS: the app counts that as a failure.
        until("result") { "Failed: status 1" in row(a, "Norg.ex.good").texts() }
        // The session exists even though the result was a failure.
        assertTrue("org.ex.good" in sessions())
        // Sends the success answer by hand to check what the receiver does with it: allows the
        // app, clears its status and deletes the cached file.
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java).putExtra("pkg", "org.ex.good")
            .putExtra("isNew", true).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idle()
        assertTrue("org.ex.good" in Prefs.allowedApps(app))
        assertNull(Updater.status(app, "org.ex.good"))
        assertFalse(File(app.cacheDir, "updates/org.ex.good.apk").exists())

        row(a, "Norg.ex.bad").tap("Install")
        // A sum of 64 zeros cannot match, so no session is opened.
        until("bad sum") { "Failed: Download check failed (file does not match)" in row(a, "Norg.ex.bad").texts() }
        assertFalse("org.ex.bad" in sessions())
    }

    @Test fun automaticSwitchSchedulesTheDailyJobAndCancelsIt() {
        Updater.setUrl(app, "$base/update.json")
        val a = Robolectric.buildActivity(UpdatesActivity::class.java).setup().get()
        until("checked") { "Check for updates" in screen(a).texts() }
        val js = app.getSystemService(JobScheduler::class.java)
        val job = js.getPendingJob(4711)!!
        // Expects a daily interval, a charging requirement, and persistence across reboots.
        assertEquals(24 * 60 * 60 * 1000L, job.intervalMillis)
        assertTrue(job.isRequireCharging && job.isPersisted)
        val sw = screen(a).all().filterIsInstance<Switch>().single()
        sw.performClick(); idle()
        assertNull(js.getPendingJob(4711))
        assertFalse(Updater.auto(app))
        sw.performClick(); idle()
        assertTrue(js.getPendingJob(4711) != null)
    }

    private fun runJob(): ShadowJobService {
        val s = Robolectric.buildService(UpdateJobService::class.java).create().get()
        assertTrue(s.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        // onStartJob returning true means the work goes on in the background; the test waits until
        // jobFinished is called.
        return shadowOf(s).also { sh -> until("job finished") { sh.isJobFinished } }
    }

    @Test fun dailyJobInstallsWhatAutoInstallAllows_theLauncherOnlyWithTheScreenOff() {
        installed("org.ex.old", 1)
        feed(entry(me, 2), entry("org.ex.old", 2), entry("org.ex.auto", 1, auto = true), entry("org.ex.manual", 1))
        Updater.setUrl(app, "$base/update.json")
        val pm = shadowOf(app.getSystemService(PowerManager::class.java))

        pm.setIsInteractive(true)
        // While the screen is on, the launcher's own update is put off and the job asks to be
        // rescheduled. The older app and the autoInstall app still get sessions; manual does not.
        assertTrue("put off, so rescheduled", runJob().isRescheduleNeeded)
        assertEquals(listOf("org.ex.old", "org.ex.auto"), sessions())

        pm.setIsInteractive(false)
        assertFalse(runJob().isRescheduleNeeded)
        // Sessions pile up across runs; with the screen off the second run also installs the
        // launcher itself.
        assertEquals(listOf("org.ex.old", "org.ex.auto", "org.ex.old", "org.ex.auto", me), sessions())
    }

    @Test fun selfUpdateRestartsTheLauncherAndReArmsTheJob() {
        Updater.setUrl(app, "$base/update.json")
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(me))
        idle()
        // Drains every activity the receiver started.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        val main = started.single { it.component?.className == MainActivity::class.java.name }
        // NEW_TASK is needed to start an activity from outside one.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(app.getSystemService(JobScheduler::class.java).getPendingJob(4711) != null)
    }

    @Test fun feedWithAMissingFieldOrAServerErrorFailsAndTheOldListStays() {
        feed(entry("org.ex.one", 1))
        Updater.setUrl(app, "$base/update.json")
        Updater.fetch(app)
        files["/update.json"] = 200 to """{"apps":[{"package":"org.ex.two","versionCode":1,"url":"$base/a.apk"}]}""".toByteArray()
        // The entry lacks sha256 (also name and size), so the fetch fails and the error names that
        // field.
        assertTrue(runCatching { Updater.fetch(app) }.isFailure)
        assertTrue(Updater.lastError(app)!!.contains("sha256"))
        files["/update.json"] = 500 to ByteArray(0)
        assertTrue(runCatching { Updater.fetch(app) }.isFailure)
        assertEquals("Server said 500", Updater.lastError(app))
        // Neither failure replaced the list cached by the first fetch.
        assertEquals(listOf("org.ex.one"), Updater.cached(app).map { it.pkg })
    }

    @Test fun newerVersionOnlyForAnInstalledOlderApp() {
        installed("org.ex.older", 4); installed("org.ex.same", 5); installed("org.ex.newer", 6)
        feed(entry("org.ex.older", 5), entry("org.ex.same", 5), entry("org.ex.newer", 5), entry("org.ex.none", 5))
        Updater.setUrl(app, "$base/update.json")
        val byPkg = Updater.fetch(app).associateBy { it.pkg }
        // Only an installed app with a lower code has an update: 4 < 5 yes, 5 = 5 no, 6 > 5 no,
        // not installed no.
        assertEquals(listOf(true, false, false, false),
            listOf("older", "same", "newer", "none").map { byPkg["org.ex.$it"]!!.hasUpdate })
        assertFalse(byPkg["org.ex.none"]!!.isInstalled)
        assertEquals(4L, byPkg["org.ex.older"]!!.installed)
    }

    @Test fun sha256IsCheckedInAnyCaseAndAMismatchDropsTheFile() {
        // An uppercase sum must still match. The bad sum changes only its first hex character.
        feed(entry("org.ex.up", 1, sha = sum.uppercase()), entry("org.ex.bad", 1, sha = sum.replaceRange(0, 1, if (sum[0] == 'a') "b" else "a")))
        Updater.setUrl(app, "$base/update.json")
        // fetch returns the entries in feed order, so the destructuring yields up and then bad.
        val (up, bad) = Updater.fetch(app)
        Updater.downloadAndInstall(app, up)
        Updater.downloadAndInstall(app, bad)
        // Lets the posted install results and status updates run before the checks.
        idle()
        assertEquals(listOf("org.ex.up"), sessions())
        assertEquals("Failed: Download check failed (file does not match)", Updater.status(app, "org.ex.bad"))
        assertFalse(File(app.cacheDir, "updates/org.ex.bad.apk").exists())
    }
}
