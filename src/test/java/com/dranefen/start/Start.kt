package com.dranefen.start

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import com.dranefen.launcher.KioskAdminReceiver
import com.dranefen.launcher.MainActivity
import com.dranefen.launcher.PhoneDevicePolicy
import com.dranefen.launcher.installApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.time.Duration

/**
 * The start: the launcher (MainActivity) on Robolectric, the phone here, driven by a plain-text
 * file of steps as a person drives a phone. After each step it prints the screen in front and the
 * texts it shows, dialogs included. It follows the file as it grows until a line `end`; between
 * steps the app keeps running, its clock following real time. Runs only when named:
 *   mvn -q test -Dtest=Start -Dsteps=steps.txt
 * Steps: tap <text>|<x%,y%>, longpress <text>, type <text> | type <hint> = <text>, set <number>, back,
 * swipe left|right, slide <text> to left|right, stroke <x%,y%> <x%,y%>…, drag <text> / move <text>|<x%,y%>
 * / drop, wait <seconds>, shot <file.png>, pick <file> (the answer of the outside screen the app opened,
 * such as a photo picker), end. "<text> #n" picks the n-th view showing that text.
 * Shots need Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE), in which the phone
 * refuses to start a drag; the other steps run in either mode.
 * It starts the app's own activities and services as Android would; nothing in it stands in for
 * the app's code.
 */
@RunWith(RobolectricTestRunner::class)
// The app's classes are instrumented so that their System.currentTimeMillis reads the phone's clock.
@Config(qualifiers = "w412dp-h915dp-xhdpi", instrumentedPackages = ["com.dranefen.launcher"],
    shadows = [PhoneDevicePolicy::class, Start.PhoneSpeech::class, Start.PhoneInstaller::class])
class Start {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
    private var clock = System.nanoTime()
    private var finger: PointF? = null
    private var screen: Bitmap? = null
    private var asked: Pair<Activity?, Intent>? = null    // the last outside screen the app opened
    private var toasts = 0
    private val notes = mutableSetOf<String>()

    /** The phone's speech engine: Robolectric's, which also says it is ready once it is bound. */
    @Implements(TextToSpeech::class)
    class PhoneSpeech : ShadowTextToSpeech() {
        @Implementation
        override fun __constructor__(c: Context, listener: TextToSpeech.OnInitListener?, engine: String?, pkg: String?, fallback: Boolean) {
            super.__constructor__(c, listener, engine, pkg, fallback)
            Handler(Looper.getMainLooper()).post { listener?.onInit(TextToSpeech.SUCCESS) }
        }
        @Implementation
        override fun speak(text: CharSequence, mode: Int, params: Bundle?, id: String?): Int = super.speak(text, mode, params, id).also { said += "$text" }
        @Implementation
        override fun synthesizeToFile(text: CharSequence, params: Bundle?, f: File, id: String?): Int = super.synthesizeToFile(text, params, f, id).also { said += "$text" }
    }

    /** The phone's package installer: Robolectric's sessions, which also keep what is written to them and, on
     *  commit, read it as a phone does: a package goes into the phone's package list at its version, with a
     *  launcher icon, and the answer is STATUS_SUCCESS (the launcher's own package is then told it was
     *  replaced); a file that is no package gets STATUS_FAILURE_INVALID. */
    @Implements(PackageInstaller.Session::class)
    class PhoneInstaller : ShadowPackageInstaller.ShadowSession() {
        private val written = ByteArrayOutputStream()
        @Implementation
        override fun openWrite(name: String, offset: Long, length: Long): OutputStream = written
        @Implementation
        override fun commit(result: IntentSender) { Handler(Looper.getMainLooper()).post {
            val app = RuntimeEnvironment.getApplication()
            val f = File.createTempFile("session", ".apk", app.cacheDir).apply { writeBytes(written.toByteArray()) }
            val info = app.packageManager.getPackageArchiveInfo(f.path, 0).also { f.delete() }
            val answer = Intent()
            if (info == null) answer.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_PARSE_FAILED_NOT_APK: the file is no package")
            else {
                val pkg = info.packageName
                if (runCatching { app.packageManager.getPackageInfo(pkg, 0) }.isFailure)
                    installApp(pkg, info.applicationInfo?.nonLocalizedLabel?.toString() ?: pkg)
                shadowOf(app.packageManager).getInternalMutablePackageInfo(pkg).apply {
                    longVersionCode = info.longVersionCode; versionName = info.versionName }
                answer.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg)
            }
            result.sendIntent(app, 0, answer, null, null)
            if (info?.packageName == app.packageName) app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        } }
    }

    companion object { val said = mutableListOf<String>() }

    @Test
    fun run() {
        // Frames come as the clock moves on; they never move it on by themselves. The phone's clock
        // starts at today's time.
        ShadowChoreographer.setPaused(true)
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // The phone's other apps: -Dapps=package=Label,… each with a launcher icon.
        System.getProperty("apps")?.split(",")?.filter { "=" in it }?.forEach { e ->
            val (pkg, name) = e.split("=", limit = 2).map { it.trim() }
            installApp(pkg, name)
        }
        // The phone is on the home Wi-Fi.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // -DdeviceOwner=true: the phone was set up with `dpm set-device-owner` for the launcher.
        if (System.getProperty("deviceOwner") == "true") shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, KioskAdminReceiver::class.java))
        val file = File(System.getProperty("steps") ?: "steps.txt")
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(app, MainActivity::class.java))
        show("start")
        var pos = 0L
        while (true) {
            val line = readLine(file, pos)
            if (line == null) { follow(); continue }
            pos = line.second
            val step = line.first.trim()
            if (step.isEmpty() || step.startsWith("#")) continue
            if (step == "end") break
            try { doStep(step) } catch (e: Throwable) { println("!! $step: $e") }
            show(step)
        }
        println("== end")
    }

    private fun readLine(f: File, pos: Long): Pair<String, Long>? {
        if (!f.exists() || f.length() <= pos) return null
        RandomAccessFile(f, "r").use { r ->
            r.seek(pos)
            val bytes = ByteArray((f.length() - pos).toInt()).also { r.readFully(it) }
            val nl = bytes.indexOf('\n'.code.toByte())
            if (nl < 0) return null
            return String(bytes, 0, nl, Charsets.UTF_8) to pos + nl + 1
        }
    }

    /** Lets the app run for the real time that passed, then takes up what it started or ended. */
    private fun follow() {
        Thread.sleep(50)
        val now = System.nanoTime()
        run(Duration.ofNanos(now - clock))
        clock = now
    }

    private fun run(d: Duration) {
        // In slices, so that animations move on frame by frame within a step.
        var left = d
        while (left > Duration.ZERO) { val s = minOf(left, Duration.ofMillis(50)); shadowOf(Looper.getMainLooper()).idleFor(s); left -= s }
        settle()
        // The phone's display: drawing a frame lets scrolls and other frame-driven views move on.
        top()?.window?.decorView?.takeIf { it.width > 0 }?.let { v ->
            if (screen?.width != v.width || screen?.height != v.height) screen = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(screen!!))
        }
    }

    private fun doStep(step: String) {
        val (cmd, arg) = step.split(Regex("\\s+"), 2).let { it[0].lowercase() to it.getOrElse(1) { "" }.trim() }
        when (cmd) {
            "tap" -> tap(arg, long = false)
            "longpress" -> tap(arg, long = true)
            "type" -> {
                val (hint, text) = if (" = " in arg) arg.substringBefore(" = ") to arg.substringAfter(" = ") else null to arg
                val fields = views().filterIsInstance<EditText>()
                val f = (if (hint == null) fields.firstOrNull() else fields.firstOrNull { it.hint?.toString() == hint })
                    ?: error("no field")
                f.requestFocus(); f.setText(text)
            }
            "set" -> when (val v = views().firstOrNull { it is SeekBar || it is NumberPicker }) {
                is SeekBar -> v.progress = arg.toInt()
                is NumberPicker -> v.value = arg.toInt()
                else -> error("no slider or picker")
            }
            "back" -> {
                val d = dialogs().firstOrNull()
                if (d != null) d.onBackPressed() else @Suppress("DEPRECATION") top()?.onBackPressed()
            }
            "swipe" -> if (arg == "up" || arg == "down") stroke((0..4).map { point("50%,${if (arg == "up") 80 - it * 15 else 20 + it * 15}%") })
                else swipe(if (arg == "left") -1 else 1)
            "slide" -> slide(find(arg.substringBeforeLast(" to ")) as View, arg.substringAfterLast(" to "))
            "stroke" -> stroke(arg.split(Regex("\\s+")).map { point(it) })
            "drag" -> { tap(arg, long = true); drag(DragEvent.ACTION_DRAG_STARTED, null); finger = null }
            "move" -> { finger = point(arg); drag(DragEvent.ACTION_DRAG_LOCATION, finger) }
            "drop" -> { finger?.let { drag(DragEvent.ACTION_DROP, it) }; drag(DragEvent.ACTION_DRAG_ENDED, null) }
            "wait" -> repeat((arg.toDouble() * 10).toInt()) { run(Duration.ofMillis(100)) }
            "shot" -> shot(File(arg.ifEmpty { "screen.png" }))
            "pick" -> asked!!.let { (a, i) -> shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile))) }
            else -> error("unknown step")
        }
        run(Duration.ofMillis(300))
    }

    // ---- The screen ----

    private fun top(): Activity? = stack.lastOrNull()?.get()
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()
    private fun roots(): List<View> = dialogs().mapNotNull { it.window?.decorView } + listOfNotNull(top()?.window?.decorView)

    private fun views(root: View? = null): List<View> {
        val out = mutableListOf<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        if (root != null) walk(root) else roots().forEach { walk(it) }
        return out
    }

    private fun words(v: View): String? = when {
        v is EditText -> "[${v.hint ?: ""}: ${v.text}]"
        v is CompoundButton && v.text.isNullOrBlank() -> if (v.isChecked) "(on)" else "(off)"
        v is TextView && !v.text.isNullOrBlank() ->
            v.text.toString() + (if (v is CompoundButton) (if (v.isChecked) " (on)" else " (off)") else "")
        !v.contentDescription.isNullOrBlank() -> "<${v.contentDescription}>"
        else -> null
    }

    private fun show(step: String) {
        println("== $step")
        println("screen: ${top()?.javaClass?.name?.removePrefix("com.dranefen.launcher.") ?: "(none)"}")
        top()?.let { a -> views(a.window.decorView).filter { it !is AbsListView && it.getGlobalVisibleRect(Rect()) }
            .mapNotNull { words(it) }.forEach { println("  $it") } }
        for (d in dialogs()) {
            println("dialog:")
            views(d.window!!.decorView).forEach { v ->
                if (v is ListView) for (i in 0 until (v.adapter?.count ?: 0)) {
                    val checked = if (v.choiceMode == ListView.CHOICE_MODE_MULTIPLE) (if (v.isItemChecked(i)) " [x]" else " [ ]") else ""
                    println("  - ${v.adapter.getItem(i)}$checked")
                } else if (v.parent !is ListView) words(v)?.let { println("  $it") }
            }
        }
        said.forEach { println("says: $it") }; said.clear()
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        val nm = app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).allNotifications.forEach { n ->
            val t = "${n.extras.getCharSequence("android.title")} — ${n.extras.getCharSequence("android.text")}"
            if (notes.add(t)) println("notification: $t")
        }
    }

    /** The view (or list item) showing [text]; "<text> #n" takes the n-th of several. Views on the
     *  screen that take a tap come first. */
    private fun find(text: String): Any {
        val nth = Regex("""(.*) #(\d+)""").matchEntire(text.trim())
        val want = nth?.groupValues?.get(1) ?: text.trim()
        val n = nth?.groupValues?.get(2)?.toInt() ?: 1
        val tests = listOf<(String) -> Boolean>({ it.trim() == want }, { it.trim().equals(want, true) }, { it.contains(want) })
        for (match in tests) for (root in roots()) {
            val all = views(root)
            for (lv in all.filterIsInstance<ListView>()) for (i in 0 until (lv.adapter?.count ?: 0))
                if (match(lv.adapter.getItem(i).toString())) return lv to i
            val hits = all.filter { v -> v.parent !is ListView && (listOfNotNull(v.contentDescription?.toString(),
                (v as? TextView)?.text?.toString(), words(v).takeIf { v is CompoundButton }).any(match)) }
                .sortedBy { v -> (if (v.getGlobalVisibleRect(Rect())) 0 else 2) +
                    (if (generateSequence(v) { it.parent as? View }.any { it.isClickable } || switchBeside(v) != null) 0 else 1) }
            hits.getOrNull(n - 1)?.let { return it }
        }
        error("nothing shows \"$text\"")
    }

    private fun tap(text: String, long: Boolean) {
        if (!long && place.matches(text)) return stroke(listOf(point(text)))
        when (val t = find(text)) {
            is Pair<*, *> -> { val lv = t.first as ListView; val i = t.second as Int
                lv.performItemClick(lv.getChildAt(i - lv.firstVisiblePosition), i, lv.adapter.getItemId(i)) }
            is View -> {
                var v: View? = t
                while (v != null && !(if (long) v.isLongClickable else v.isClickable)) v = v.parent as? View
                val row = switchBeside(t)
                val target = if (v == null || v is ListView || v.parent == null) row ?: t else v
                // A view that answers only to touches gets a finger down and up.
                if (target == t && v == null && !long) stroke(listOf(centre(t)))
                else if (long) target.performLongClick() else target.performClick()
            }
        }
    }

    /** A label beside a switch: the switch in its row takes the tap. */
    private fun switchBeside(t: View) = generateSequence(t.parent as? View) { it.parent as? View }.take(2)
        .firstNotNullOfOrNull { r -> views(r).firstOrNull { it is CompoundButton } }

    private fun swipe(dir: Int) {
        val root = top()?.window?.decorView ?: return
        val w = root.width.toFloat(); val y = root.height / 2f
        val t0 = SystemClock.uptimeMillis()
        val xs = if (dir < 0) listOf(0.8f, 0.6f, 0.4f, 0.2f) else listOf(0.2f, 0.4f, 0.6f, 0.8f)
        root.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, xs[0] * w, y, 0))
        xs.drop(1).forEachIndexed { i, x -> root.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 40L * (i + 1), MotionEvent.ACTION_MOVE, x * w, y, 0)) }
        root.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 200, MotionEvent.ACTION_UP, xs.last() * w, y, 0))
    }

    /** A finger down at the first point, moved through the others, and lifted at the last. */
    private fun stroke(points: List<PointF>) {
        val root = top()?.window?.decorView ?: return
        val t0 = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, points[0].x, points[0].y, 0))
        points.forEachIndexed { i, p -> if (i > 0) root.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 40L * i, MotionEvent.ACTION_MOVE, p.x, p.y, 0)) }
        root.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 40L * points.size, MotionEvent.ACTION_UP, points.last().x, points.last().y, 0))
    }

    /** A finger from [v] to the [to] edge of the screen. */
    private fun slide(v: View, to: String) {
        val c = centre(v); val w = top()!!.window.decorView.width
        val end = if (to == "left") v.width / 2f else w - v.width / 2f
        stroke((0..4).map { PointF(c.x + (end - c.x) * it / 4, c.y) })
    }

    // ---- Drag and drop, dispatched through the window as the phone does ----

    private val place = Regex("""(\d+(?:\.\d+)?)%,\s*(\d+(?:\.\d+)?)%""")

    /** The centre of the view showing [at], or a place on the screen given as "x%,y%". */
    private fun point(at: String): PointF {
        val root = top()!!.window.decorView
        place.matchEntire(at)?.let { m ->
            return PointF(root.width * m.groupValues[1].toFloat() / 100, root.height * m.groupValues[2].toFloat() / 100) }
        return centre(find(at) as? View ?: error("not a view: $at"))
    }

    private fun centre(v: View): PointF {
        val loc = IntArray(2).also { v.getLocationInWindow(it) }
        return PointF(loc[0] + v.width / 2f, loc[1] + v.height / 2f)
    }

    private fun drag(action: Int, at: PointF?) {
        val root = top()?.window?.decorView ?: return
        val x = at?.x ?: 0f; val y = at?.y ?: 0f
        val obtain = DragEvent::class.java.declaredMethods.filter { it.name == "obtain" }.maxBy { it.parameterCount }
        obtain.isAccessible = true
        var floats = 0; var ints = 0
        val args = obtain.parameterTypes.map { p ->
            when (p) {
                Int::class.javaPrimitiveType -> if (ints++ == 0) action else 0
                Float::class.javaPrimitiveType -> when (floats++) { 0 -> x; 1 -> y; else -> 0f }
                Boolean::class.javaPrimitiveType -> true
                else -> null
            }
        }
        // Through the window's own drag path, which hands the app its local state and sends the
        // enter and exit events.
        val vri = View::class.java.getMethod("getViewRootImpl").invoke(root)
        vri.javaClass.getMethod("dispatchDragEvent", DragEvent::class.java).invoke(vri, obtain.invoke(null, *args.toTypedArray()))
    }

    private fun shot(f: File) {
        val root = top()?.window?.decorView ?: return
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") error("shots need -Drobolectric.graphicsMode=NATIVE")
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        root.draw(c)
        for (d in dialogs().reversed()) {
            val v = d.window!!.decorView
            c.save(); c.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f); v.draw(c); c.restore()
        }
        f.absoluteFile.parentFile?.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${f.absolutePath}")
    }

    // ---- What Android does between steps: start, finish and resume activities and services ----

    private fun launch(i: Intent) {
        val cls = i.component?.className ?: return
        @Suppress("UNCHECKED_CAST")
        val c = Class.forName(cls) as Class<out Activity>
        stack.indexOfLast { it.get().javaClass == c }.takeIf { it >= 0 &&
            (i.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 || c == MainActivity::class.java) }?.let { at ->
            val wasTop = at == stack.size - 1
            while (stack.size > at + 1) stack.removeAt(stack.size - 1).pause().stop().destroy()
            if (wasTop) stack[at].pause().newIntent(i).resume() else stack[at].newIntent(i).restart().resume()
            return
        }
        top()?.let { stack.last().pause() }
        val prev = stack.lastOrNull()
        stack += Robolectric.buildActivity(c, i).setup()
        prev?.stop()
    }

    private fun settle() {
        repeat(20) {
            var changed = false
            val sa = shadowOf(app)
            while (true) {
                val i = sa.nextStartedActivity ?: break
                changed = true
                if (i.component?.packageName == app.packageName) launch(i)
                else { asked = top() to i; println("opens outside the launcher: ${i.action ?: ""} ${i.`package` ?: i.component ?: i.data ?: ""}") }
            }
            while (true) {
                val i = sa.nextStartedService ?: break
                val cn = i.component ?: continue
                if (cn !in services) {
                    @Suppress("UNCHECKED_CAST")
                    services[cn] = Robolectric.buildService(Class.forName(cn.className) as Class<out Service>, i).create()
                }
                services[cn]!!.startCommand(0, 1); changed = true
            }
            while (true) {
                val i = sa.nextStoppedService ?: break
                i.component?.let { services.remove(it)?.destroy() }; changed = true
            }
            val done = stack.filter { it.get().isFinishing }
            if (done.isNotEmpty()) {
                val wasTop = stack.last() in done
                done.forEach { stack.remove(it); it.pause().stop().destroy() }
                if (wasTop) stack.lastOrNull()?.restart()?.resume()
                changed = true
            }
            if (!changed) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }
}
