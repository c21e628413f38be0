/*
 * Plays the other phone inside the test over loopback. A UDP socket exchanges presence beacons, a
 * TCP server socket accepts this phone's calls, and system properties point CallManager at these
 * ports before it first reads them. Messages are frames of a type char, an int length and bytes;
 * JSON frames carry an HMAC-SHA256 over "t|from|ts", which the test forges for its own messages
 * and checks on this phone's replies. Blocking socket work runs on another thread through off,
 * which keeps idling the main looper so CallManager and the screens can progress, and until polls
 * a condition the same way. Before each test, CallManager is re-pointed at the current app and
 * must hear a beacon; after each, any call is hung up and the static callbacks are cleared.
 */
package com.dranefen.launcher.calls

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.media.AudioManager
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Switch
import com.dranefen.launcher.MainActivity
import com.dranefen.launcher.all
import com.dranefen.launcher.dialog
import com.dranefen.launcher.idle
import com.dranefen.launcher.screentime.ScreenTime
import com.dranefen.launcher.tap
import com.dranefen.launcher.texts
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Family calls between this phone and another one that the test plays over loopback, through the
 * same protocol: UDP beacons {"id","port"}, and TCP frames of a type byte, a length and the bytes.
 * The app's classes are instrumented, so their System.currentTimeMillis follows the looper's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dranefen.launcher"])
class CallsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val me get() = CallStore.deviceId(app)
    /**
     * The record this phone is expected to hold once paired with the other phone.
     */
    private val dad = CallStore.Peer(ID, "Dad", SECRET)

    /** The other phone: its beacon and listening sockets, and this phone's port in the settings. */
    private object Other {
        val loop: InetAddress = InetAddress.getLoopbackAddress()
        // The 10 s timeouts make a missing message fail the test rather than hang it.
        val udp = DatagramSocket(0, loop).apply { soTimeout = 10_000 }
        val tcp = ServerSocket(0, 8, loop).apply { soTimeout = 10_000 }
        // Retries until a number is free for TCP and also binds for UDP, since this phone is
        // dialled over TCP and sent beacons over UDP on the same port.
        val port = generateSequence { ServerSocket(0).use { it.localPort } }.first { p -> runCatching { DatagramSocket(p).close() }.isSuccess }
        // Runs on the object's first access, so these properties are set only once touched;
        // fresh() touches Other.port for that reason.
        init {
            System.setProperty("dranefen.calls.port", "$port")
            System.setProperty("dranefen.calls.broadcast", "127.0.0.1")
            // This phone sends its own beacons to the other phone's UDP socket.
            System.setProperty("dranefen.calls.peerPorts", "${udp.localPort}")
        }
        // By default it announces ID and the port where the other phone accepts calls, sent to
        // this phone's port.
        fun beacon(id: String = ID, at: Int = tcp.localPort) =
            JSONObject().put("id", id).put("port", at).toString().toByteArray().let { udp.send(DatagramPacket(it, it.size, loop, port)) }
    }

    /** One connection of the other phone. */
    private class Link(s: Socket) {
        private val inp = DataInputStream(s.apply { soTimeout = 10_000 }.getInputStream())
        private val out = DataOutputStream(s.getOutputStream())
        /**
         * DataOutputStream writes the length as a big-endian int, ahead of the bytes.
         */
        fun send(t: Char, b: ByteArray) { out.writeByte(t.code); out.writeInt(b.size); out.write(b); out.flush() }
        fun send(o: JSONObject) = send('J', o.toString().toByteArray())
        /**
         * Reads the type, then the length, then exactly that many bytes; a timeout, end of stream
         * or any other failure gives null.
         */
        fun frame(): Pair<Char, ByteArray>? = runCatching { inp.readByte().toInt().toChar() to ByteArray(inp.readInt()).also { inp.readFully(it) } }.getOrNull()
        /** The next message, past any sound; null once this phone closes the connection. */
        fun message(): JSONObject? { while (true) { val (t, b) = frame() ?: return null; if (t == 'J') return JSONObject(String(b)) } }
    }

    private fun dial() = Link(Socket(Other.loop, Other.port))
    /**
     * off keeps the main looper running so this phone can make the outgoing connection that
     * accept() waits for.
     */
    private fun accept() = off { Link(Other.tcp.accept()) }

    /**
     * Lowercase hex, two digits per byte of the MAC.
     */
    private fun mac(secret: String, s: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        .doFinal(s.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * The MAC covers t, from and ts, so changing any of them breaks it; from and secret can be
     * overridden to forge bad calls.
     */
    private fun signed(t: String, from: String = ID, secret: String = SECRET) = System.currentTimeMillis().let { ts ->
        JSONObject().put("t", t).put("from", from).put("ts", ts).put("mac", mac(secret, "$t|$from|$ts")) }

    /** Reads this phone's next message on [l] and checks that it is [t], signed with the pair's secret. */
    private fun expect(l: Link, t: String): JSONObject = off { l.message() }!!.also { o ->
        assertEquals(t, o.getString("t")); assertEquals(me, o.getString("from"))
        // The timestamp is taken from the message itself, so the check does not depend on the two
        // clocks agreeing.
        assertEquals(mac(SECRET, "$t|$me|${o.getLong("ts")}"), o.getString("mac"))
    }

    /** Runs [f] on another thread, as the other phone does, while this phone's main thread runs. */
    private fun <T> off(f: () -> T): T {
        // Polls up to 3,000 times with 5 ms sleeps, about 15 s of wall time, idling the looper
        // between checks.
        val job = CompletableFuture.supplyAsync(f)
        repeat(3_000) { idle(); if (job.isDone) return job.get(); Thread.sleep(5) }
        error("the other phone is still waiting")
    }
    /**
     * The same loop for a condition; fail names the step that never happened.
     */
    private fun until(what: String, ok: () -> Boolean) { repeat(3_000) { idle(); if (ok()) return; Thread.sleep(5) }; fail(what) }
    private fun <T : Activity> open(c: Class<T>): T = Robolectric.buildActivity(c).setup().get().also { idle() }
    private val Activity.shown get() = window.decorView.texts()

    /** A call from the other phone, up to this phone ringing. */
    private fun ring(): Link = dial().also { it.send(signed("call").put("name", "Dad")); until("rings") { CallManager.state == CallManager.State.INCOMING } }

    @Before fun fresh() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Other.port  // the settings, before CallManager first reads them
        CallManager.start(app)
        // CallManager lives as long as the process, here longer than one test's app: point it at
        // this test's app and forget the phones heard before.
        fun field(n: String) = CallManager::class.java.getDeclaredField(n).apply { isAccessible = true }
        field("app").set(null, app)
        (field("seen").get(null) as MutableMap<*, *>).clear()
        Other.beacon()
        until("the other phone is heard") { CallManager.isOnline(ID) }
    }

    @After fun done() {
        if (CallManager.state != CallManager.State.IDLE) CallManager.hangUp()
        // Lets 3 s of delayed work, such as end-of-call timers, run out before the next test.
        idle(3_000)
        // These statics outlive the test, so callbacks set by its screens must not reach the next
        // one.
        CallManager.listeners.clear(); CallManager.onIncoming = null; CallManager.endReason = null
    }

    /**
     * The code is shown as two groups of three digits; this phone answers a pair request carrying
     * it with "paired", its own id and the child's name, and stores the peer with the secret sent.
     */
    @Test fun childPhoneShowsACodeThatPairsTheParentPhone() {
        val screen = open(ParentCallActivity::class.java)
        val code = screen.shown.first { it.matches(Regex("\\d{3} \\d{3}")) }.replace(" ", "")
        assertEquals(CallStore.currentPairCode(app), code)
        val l = dial()
        l.send(JSONObject().put("t", "pair").put("from", ID).put("name", "Dad").put("code", code).put("secret", SECRET))
        val ok = off { l.message() }!!
        assertEquals("paired", ok.getString("t")); assertEquals(me, ok.getString("from")); assertEquals("Champ", ok.getString("name"))
        until("lists Dad") { "Dad" in screen.shown }
        assertTrue(screen.shown.toString(), "WHO CAN CALL (1)" in screen.shown && "At home" in screen.shown)
        assertEquals(dad, CallStore.peer(app, ID))
    }

    /**
     * In parent mode this phone sends the pair request itself; the secret is chosen on this side
     * and captured from the request, so the stored peer can be compared with it.
     */
    @Test fun parentPhoneAddsAChildByCodeAndKeepsItsSettings() {
        CallStore.setMode(app, "parent")
        val screen = open(ParentPhoneActivity::class.java)
        assertTrue("No child phones yet. Tap \u201CAdd a child\u201D below." in screen.shown)
        fun pair(code: String, reply: (JSONObject) -> JSONObject) {
            screen.window.decorView.tap("+ Add a child")
            dialog()!!.window!!.decorView.all().filterIsInstance<EditText>().single().setText(code)
            dialog()!!.tap("Pair")
            val l = accept()
            val ask = off { l.message() }!!
            // The request carries this phone's id, the parent name "Mom" and the code typed in.
            assertEquals(listOf("pair", me, "Mom", code), listOf("t", "from", "name", "code").map { ask.getString(it) })
            l.send(reply(ask))
        }
        pair("111111") { JSONObject().put("t", "wrong") }
        until("says wrong") { dialog()?.window?.decorView?.texts()?.contains("Wrong or expired code. Try again.") == true }
        dialog()!!.tap("OK")
        var secret = ""
        pair("123456") { secret = it.getString("secret"); JSONObject().put("t", "paired").put("from", ID).put("name", "Kiddo") }
        until("paired") { dialog()?.window?.decorView?.texts()?.contains("Paired with Kiddo") == true }
        dialog()!!.tap("OK")
        assertEquals(listOf(CallStore.Peer(ID, "Kiddo", secret)), CallStore.peers(app))
        assertTrue(screen.shown.toString(), "Kiddo" in screen.shown && "At home" in screen.shown)

        screen.window.decorView.tap("Edit")
        dialog()!!.window!!.decorView.all().filterIsInstance<EditText>().single().setText("Dad")
        dialog()!!.tap("Save")
        assertTrue("Shown to kids as \u201CDad\u201D" in screen.shown)
        screen.window.decorView.all().filterIsInstance<Switch>().single().performClick()
        assertFalse(CallStore.ringOnParent(app))
        // Turning off ringing on the parent phone stops CallService.
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        screen.window.decorView.tap("Switch")
        dialog()!!.tap("Yes")
        assertEquals("child", CallStore.mode(app))
        // Switching to child mode restarts the launcher.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun presenceFollowsTheOtherPhonesBeacons() {
        CallStore.addPeer(app, dad)
        val screen = open(FamilyActivity::class.java)
        assertTrue(screen.shown.toString(), "At home" in screen.shown)
        // This phone's own beacon tells where to reach it.
        val pk = DatagramPacket(ByteArray(512), 512)
        // This phone's beacon must announce the port it listens on for calls.
        off { Other.udp.receive(pk) }
        assertEquals(Other.port, JSONObject(String(pk.data, 0, pk.length)).getInt("port"))
        // 13 s of looper time without a beacon marks the other phone as away.
        idle(13_000)
        assertTrue(screen.shown.toString(), "Not at home" in screen.shown)
        Other.beacon()
        until("heard again") { CallManager.isOnline(ID) }
        // A further 4 s lets the screen's refresh redraw the presence.
        idle(4_000)
        assertTrue(screen.shown.toString(), "At home" in screen.shown)
        // More phones than fit: the refresh keeps the list where it was scrolled.
        repeat(8) { CallStore.addPeer(app, CallStore.Peer("kid$it", "Kid $it", SECRET)) }
        fun list() = screen.window.decorView.all().filterIsInstance<ScrollView>().single()
        // Nine peers overflow the list; the scroll position must survive two refreshes.
        idle(4_000); list().scrollTo(0, 500); idle(4_000)
        assertEquals(500, list().scrollY)
    }

    @Test fun callingRingsTheOtherPhoneAndCarriesTheVoiceBothWays() {
        CallStore.addPeer(app, dad)
        // The microphone yields only 7s and the speaker's writes are collected, so each direction
        // can be told apart.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, at: Int, n: Int, blocking: Boolean) = n.also { b.fill(7, at, at + n) } })
        val heard = CopyOnWriteArrayList<Byte>()
        val ear = ShadowAudioTrack.OnAudioDataWrittenListener { _, b, _ -> heard += b.toList() }
        ShadowAudioTrack.addAudioDataListener(ear)
        try {
            open(FamilyActivity::class.java).window.decorView.tap("Call")
            val screen = open(CallActivity::class.java)
            assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            assertTrue(screen.shown.toString(), "Dad" in screen.shown && "Calling\u2026" in screen.shown)
            val l = accept()
            assertEquals("Champ", expect(l, "call").getString("name"))
            l.send(signed("answer"))
            until("in call") { "Family call in progress" in screen.shown }
            // Skips any JSON frames until the first sound frame.
            val sound = off { generateSequence { l.frame() }.first { it.first == 'A' }.second }
            assertTrue(sound.isNotEmpty() && sound.all { it == 7.toByte() })
            // 640 bytes of 9s must come out of the speaker unchanged.
            l.send('A', ByteArray(640) { 9 })
            until("plays the other voice") { heard.size >= 640 }
            assertTrue(heard.all { it == 9.toByte() })
            l.send(signed("hangup"))
            until("closes") { screen.isFinishing }
            assertEquals(CallManager.State.IDLE, CallManager.state)
        } finally { ShadowAudioTrack.removeAudioDataListener(ear); ShadowAudioRecord.clearSource() }
    }

    @Test fun anIncomingCallRingsWithANotificationAndTheCallersName() {
        // Stored as Papa, the peer is renamed to the name the call announces.
        CallStore.addPeer(app, dad.copy(name = "Papa"))
        val service = Robolectric.buildService(CallService::class.java).create()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun titles() = nm.allNotifications.map { it.extras.getCharSequence("android.title").toString() }
        val l = ring()
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(titles().toString(), "Dad is calling" in titles())
        assertEquals("Dad", CallStore.peer(app, ID)!!.name)
        l.send(signed("hangup"))
        until("stops ringing") { "Dad is calling" !in titles() }
        // Once the service is destroyed, an incoming call starts no call screen and posts no
        // notification.
        service.destroy()                                       // stopped: a call no longer rings through it
        ring().send(signed("hangup"))
        assertNull(shadowOf(app).nextStartedActivity); assertFalse("Dad is calling" in titles())
    }

    @Test fun inCallScreenAnswersMutesTurnsOnTheSpeakerAndHangsUp() {
        CallStore.addPeer(app, dad)
        val l = ring()
        val screen = open(CallActivity::class.java)
        assertTrue(screen.shown.toString(), "Calling you\u2026" in screen.shown)
        screen.window.decorView.tap("Answer")
        expect(l, "answer")
        assertTrue("Family call in progress" in screen.shown)
        screen.window.decorView.tap("Mute")
        screen.window.decorView.tap("Speaker")
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Mute is kept by CallManager, the speaker by the audio service.
        assertTrue(CallManager.muted); assertTrue(audio.isSpeakerphoneOn)
        screen.window.decorView.tap("Hang up")
        expect(l, "hangup")
        // Hanging up also turns the speaker back off.
        assertTrue(screen.isFinishing); assertFalse(audio.isSpeakerphoneOn)
    }

    @Test fun notNowDeclinesAndEveryEndShowsWhy() {
        CallStore.addPeer(app, dad)
        // Each call screen closes for good before the next call, as Android ends a finished screen.
        fun screen() = Robolectric.buildActivity(CallActivity::class.java).setup()
        val l = ring()
        // The declined screen is taken through pause, stop and destroy so it cannot handle the
        // next call.
        screen().also { it.get().window.decorView.tap("Not now"); assertTrue(it.get().isFinishing) }.pause().stop().destroy()
        expect(l, "decline")
        // Starts a call to p; only for dad is there a listener to accept it and reply, then the
        // reason must show and the screen close within 2.5 s.
        fun ends(shown: String, p: CallStore.Peer = dad, other: (Link) -> Unit) {
            assertTrue(CallManager.call(p))
            val screen = screen()
            if (p == dad) accept().also { expect(it, "call"); other(it) }
            until(shown) { shown in screen.get().shown }
            idle(2_500)
            assertTrue(screen.get().isFinishing)
            screen.pause().stop().destroy()
        }
        ends("Call declined") { it.send(signed("decline")) }
        ends("They are busy right now") { it.send(signed("busy")) }
        // After 40 s unanswered, this phone gives up and sends hangup itself.
        ends("No answer") { idle(40_000); expect(it, "hangup") }
        // A phone heard on the Wi-Fi that no longer answers.
        CallStore.addPeer(app, CallStore.Peer("gone", "Gran", SECRET))
        // Announces a port that was just closed, so the peer looks online but its connection is
        // refused.
        Other.beacon("gone", ServerSocket(0).use { it.localPort })
        until("hears it") { CallManager.isOnline("gone") }
        ends("Couldn't reach that phone. Is it on home Wi-Fi?", CallStore.peer(app, "gone")!!) {}
    }

    @Test fun unpairForgetsThePhoneOnBothSides() {
        CallStore.addPeer(app, dad)
        val screen = open(ParentCallActivity::class.java)
        screen.window.decorView.tap("Remove Dad")
        dialog()!!.tap("Yes")
        // Removing sends a signed unpair to the other phone before forgetting it.
        expect(accept(), "unpair")
        assertTrue(CallStore.peers(app).isEmpty())
        assertTrue("No family phones paired yet." in screen.shown)
        CallStore.addPeer(app, dad)
        // An unpair from the other side also removes the peer.
        dial().send(signed("unpair"))
        until("forgets Dad") { CallStore.peers(app).isEmpty() }
    }

    @Test fun onlyPairedPhonesWithAFreshCodeGetThrough() {
        CallStore.addPeer(app, dad)
        // A call from a phone never paired, or with the wrong secret, is cut off unanswered.
        for (call in listOf(signed("call", from = "stranger"), signed("call", secret = "guess")))
            // A caller that is not paired, or that signs with the wrong secret, gets the
            // connection closed with no reply.
            dial().also { it.send(call); assertNull(off { it.message() }) }
        assertEquals(CallManager.State.IDLE, CallManager.state)
        val code = CallStore.newPairCode(app)
        fun pair(code: String) = dial().also { it.send(JSONObject().put("t", "pair").put("from", "mum").put("name", "Mum")
            .put("code", code).put("secret", SECRET)) }.let { off { it.message() }!!.getString("t") }
        assertEquals("wrong", pair("000000"))
        // After 15 minutes of looper time, the code this phone issued is refused too.
        idle(15 * 60_000L)
        assertEquals("wrong", pair(code))
        assertNull(CallStore.peer(app, "mum"))
    }

    @Test fun busyInACallWhenCallsAreOffAtBedtimeOrOnAParentPhoneThatDoesNotRing() {
        CallStore.addPeer(app, dad)
        // Returns the reply type, or null if the connection closes without one.
        fun busy() = dial().also { it.send(signed("call")) }.let { l -> off { l.message() }?.getString("t") }
        val first = ring()
        // A second call while one is ringing is answered busy.
        assertEquals("busy", busy())
        first.send(signed("hangup"))
        until("ends") { CallManager.state == CallManager.State.IDLE }
        CallStore.set(app, "enabled", false)
        assertEquals("busy", busy())
        CallStore.set(app, "enabled", true)
        // Night all day long; a child phone takes calls then only with bedtime calls on.
        ScreenTime.set(app, "bedtimeOn", true); ScreenTime.set(app, "bedtimeHour", 0)
        CallStore.set(app, "bedtimeCalls", false)
        assertEquals("busy", busy())
        // Outgoing calls are refused at bedtime as well.
        assertFalse(CallManager.call(dad))
        CallStore.set(app, "bedtimeCalls", true)
        ring().send(signed("hangup"))
        until("ends") { CallManager.state == CallManager.State.IDLE }
        CallStore.set(app, "childCanCall", false)
        // With childCanCall off, a call cannot be started.
        assertFalse(CallManager.call(dad))
        CallStore.setMode(app, "parent")
        CallStore.set(app, "ringOnParent", false)
        // A parent phone with ringing off answers busy.
        assertEquals("busy", busy())
    }

    /**
     * Still ringing at 11.9 s of looper time; at 12 s this phone answers by itself and the call
     * becomes active.
     */
    @Test fun autoAnswerPicksUpAfterThreeRings() {
        CallStore.addPeer(app, dad)
        CallStore.set(app, "autoAnswer", true)
        val l = ring()
        idle(11_900)
        assertEquals(CallManager.State.INCOMING, CallManager.state)
        idle(100)
        expect(l, "answer")
        assertEquals(CallManager.State.ACTIVE, CallManager.state)
    }

    companion object {
        const val ID = "other-phone"
        /**
         * The shared secret both sides use to sign their messages.
         */
        const val SECRET = "0123456789abcdef0123456789abcdef"
    }
}
