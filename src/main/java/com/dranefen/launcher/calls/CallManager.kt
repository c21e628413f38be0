package com.dranefen.launcher.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

import com.dranefen.launcher.screentime.ScreenTime

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * The family-call engine, phone to phone over home Wi-Fi with no server. Each phone sends a UDP
 * presence beacon every few seconds and listens on a TCP port for pairing and calls; a call is
 * one TCP connection carrying signed control messages and 16-bit mono PCM audio frames.
 * Settings (Java system properties, so two copies can run on one machine): dranefen.calls.port
 * (this phone's TCP and UDP port, 47810), dranefen.calls.broadcast (where beacons go,
 * 255.255.255.255) and dranefen.calls.peerPorts (the ports beacons go to, comma-separated; default
 * this phone's port). State changes happen on the main thread, where the listeners are called.
 */
object CallManager {
    enum class State { IDLE, OUTGOING, INCOMING, ACTIVE }

    var state = State.IDLE; private set
    /** The phone on the other end of the current (or last) call. */
    var peer: CallStore.Peer? = null; private set
    /** Why the last call ended, an English text for tr(); null after a plain hang-up. The call
     *  screen clears it once shown. */
    var endReason: String? = null
    /** Called on the main thread after every state change and presence change. */
    val listeners = mutableListOf<() -> Unit>()
    /** Runs when a call comes in; state is already INCOMING. */
    var onIncoming: (() -> Unit)? = null
    /** While true no mic audio is sent. */
    @Volatile var muted = false
    var speaker = false
        @Suppress("DEPRECATION") set(v) { field = v; app?.getSystemService(AudioManager::class.java)?.isSpeakerphoneOn = v }

    private const val RING_MS = 4_000L            // one ring; auto-answer after 3
    private const val NO_ANSWER_MS = 10 * RING_MS
    private const val SEEN_MS = 10_000L           // a phone is at home while its beacons keep coming
    private const val RATE = 16_000               // 20 ms frames of 320 samples
    private const val FRAME = 640

    private val port get() = System.getProperty("dranefen.calls.port", "47810").toInt()
    private val broadcast get() = System.getProperty("dranefen.calls.broadcast", "255.255.255.255")
    private val peerPorts get() = System.getProperty("dranefen.calls.peerPorts", port.toString())
        .split(",").map { it.trim().toInt() }

    private val main by lazy { Handler(Looper.getMainLooper()) }
    /** Sends and closes run here, in order, never on the main thread. */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "calls-io").apply { isDaemon = true } }
    private var app: Context? = null
    @Volatile private var conn: Conn? = null
    @Volatile private var track: AudioTrack? = null

    /** Where each phone heard on the Wi-Fi can be reached, by device id. */
    private class Seen(val addr: InetAddress, val port: Int, val at: Long)
    private val seen = ConcurrentHashMap<String, Seen>()
    private var home = emptySet<String>()

    /** Opens the listening socket and starts the presence beacons; later calls do nothing. */
    fun start(c: Context) {
        if (app != null) return
        app = c.applicationContext
        val me = CallStore.deviceId(c)
        thread(isDaemon = true, name = "calls-listen") {
            runCatching { ServerSocket(port).use { ss -> while (true) { val s = ss.accept(); thread(isDaemon = true) { serve(s) } } } }
        }
        val ds = runCatching { DatagramSocket(port).apply { broadcast = true } }.getOrNull() ?: return
        thread(isDaemon = true, name = "calls-presence") {
            val buf = ByteArray(512)
            while (true) runCatching {
                val pk = DatagramPacket(buf, buf.size)
                ds.receive(pk)
                val o = JSONObject(String(pk.data, 0, pk.length))
                if (o.getString("id") != me) seen[o.getString("id")] = Seen(pk.address, o.getInt("port"), System.currentTimeMillis())
                presence()
            }
        }
        thread(isDaemon = true, name = "calls-beacon") {
            val b = JSONObject().put("id", me).put("port", port).toString().toByteArray()
            while (true) {
                for (p in peerPorts) runCatching { ds.send(DatagramPacket(b, b.size, InetAddress.getByName(broadcast), p)) }
                presence()
                Thread.sleep(3_000)
            }
        }
    }

    fun isOnline(id: String): Boolean = seen[id]?.let { System.currentTimeMillis() - it.at < SEEN_MS } == true

    /** Tells the listeners when the set of phones at home changes. */
    private fun presence() {
        val now = seen.filterValues { System.currentTimeMillis() - it.at < SEEN_MS }.keys.toSet()
        synchronized(this) { if (now == home) return; home = now }
        main.post { changed() }
    }

    private fun changed() = listeners.toList().forEach { it() }

    /** Calls, or rings, only while the rules allow it: calls on, and on a child phone not at
     *  bedtime unless bedtime calls are allowed. */
    private fun allowed(c: Context) = CallStore.enabled(c) &&
        (CallStore.isParentPhone(c) || CallStore.bedtimeCalls(c) || !ScreenTime.isNight(c))

    /** Rings [p]; false when a call is already on, the rules forbid it or [p] was never heard. */
    fun call(p: CallStore.Peer): Boolean {
        val c = app ?: return false
        val at = seen[p.id]
        if (state != State.IDLE || at == null || !allowed(c)) return false
        if (!CallStore.isParentPhone(c) && !CallStore.childCanCall(c)) return false
        val k = Conn()
        conn = k; peer = p; endReason = null; muted = false
        state = State.OUTGOING
        main.postDelayed(noAnswer, NO_ANSWER_MS)
        changed()
        thread(isDaemon = true) {
            try {
                k.open(Socket().apply { connect(InetSocketAddress(at.addr, at.port), 5_000) })
                k.write('J', signed(p, "call").put("name", CallStore.myName(c)).toString().toByteArray())
            } catch (t: Throwable) {
                main.post { end(k, "Couldn't reach that phone. Is it on home Wi-Fi?") }
                return@thread
            }
            read(k, p)
        }
        return true
    }

    fun answer() {
        val k = conn ?: return
        if (state != State.INCOMING) return
        main.removeCallbacks(autoAnswer)
        send(k, signed(peer!!, "answer"))
        state = State.ACTIVE
        audio(k)
        changed()
    }

    /** "Not now" on an incoming call. */
    fun decline() {
        val k = conn ?: return
        send(k, signed(peer!!, "decline"))
        end(k, null)
    }

    fun hangUp() {
        val k = conn ?: return
        send(k, signed(peer!!, "hangup"))
        end(k, null)
    }

    private val noAnswer = Runnable { conn?.let { if (state == State.OUTGOING) { send(it, signed(peer!!, "hangup")); end(it, "No answer") } } }
    private val autoAnswer = Runnable { answer() }

    /** Parent phone: pairs with the child phone showing [code]. [done] gets the new peer, or the
     *  error text: "No child phone found" or "Wrong or expired code. Try again.". */
    fun pair(code: String, done: (CallStore.Peer?, String?) -> Unit) {
        val c = app ?: return done(null, "No child phone found")
        val secret = CallStore.newSecret()
        val ask = JSONObject().put("t", "pair").put("from", CallStore.deviceId(c)).put("name", CallStore.myName(c))
            .put("code", code.trim()).put("secret", secret).toString().toByteArray()
        thread(isDaemon = true) {
            // Right after start no beacon may have come in yet; one beacon period is enough.
            if (seen.isEmpty()) Thread.sleep(3_500)
            val phones = seen.values.filter { System.currentTimeMillis() - it.at < SEEN_MS }
            var answered = false
            for (at in phones) {
                val k = Conn()
                val o = runCatching {
                    k.open(Socket().apply { connect(InetSocketAddress(at.addr, at.port), 5_000); soTimeout = 10_000 })
                    k.write('J', ask)
                    JSONObject(String(k.read().second))
                }.getOrNull()
                k.close()
                if (o == null) continue
                answered = true
                if (o.getString("t") == "paired") {
                    val p = CallStore.Peer(o.getString("from"), o.getString("name"), secret)
                    main.post { CallStore.addPeer(c, p); done(p, null); changed() }
                    return@thread
                }
            }
            main.post { done(null, if (answered) "Wrong or expired code. Try again." else "No child phone found") }
        }
    }

    /** Forgets [p] here and tells the other phone to forget this one. */
    fun unpair(p: CallStore.Peer) {
        val c = app
        if (c != null) CallStore.removePeer(c, p.id)
        seen[p.id]?.let { at -> io.execute { runCatching {
            Conn().apply { open(Socket().apply { connect(InetSocketAddress(at.addr, at.port), 5_000) })
                write('J', signed(p, "unpair").toString().toByteArray()); close() }
        } } }
        changed()
    }

    /** One incoming connection: a pairing, an unpairing or a call. */
    private fun serve(s: Socket) {
        val c = app ?: return
        val k = Conn()
        try {
            k.open(s.apply { soTimeout = 10_000 })
            val o = JSONObject(String(k.read().second))
            val from = o.getString("from")
            if (o.getString("t") == "pair") {
                if (o.getString("code") != CallStore.currentPairCode(c)) { k.write('J', JSONObject().put("t", "wrong").toString().toByteArray()); k.close(); return }
                val p = CallStore.Peer(from, o.getString("name"), o.getString("secret"))
                main.post { CallStore.addPeer(c, p); changed() }
                k.write('J', JSONObject().put("t", "paired").put("from", CallStore.deviceId(c)).put("name", CallStore.myName(c)).toString().toByteArray())
                k.close(); return
            }
            // Everything else must come from a paired phone and carry its signature.
            val p = CallStore.peer(c, from)
            if (p == null || !valid(p, o)) { k.close(); return }
            when (o.getString("t")) {
                "unpair" -> { main.post { CallStore.removePeer(c, from); changed() }; k.close() }
                "call" -> {
                    s.soTimeout = 0
                    // The caller's name as it is now: a parent may have changed "My name on calls" since pairing.
                    val q = p.copy(name = o.optString("name", p.name))
                    main.post {
                        if (q != p) CallStore.savePeers(c, CallStore.peers(c).map { if (it.id == from) q else it })
                        incoming(k, q)
                    }
                    read(k, q)
                }
                else -> k.close()
            }
        } catch (t: Throwable) { k.close() }
    }

    private fun incoming(k: Conn, p: CallStore.Peer) {
        val c = app!!
        // Busy in a call, calls off, bedtime, or a parent phone that doesn't ring for kids.
        if (state != State.IDLE || !allowed(c) || (CallStore.isParentPhone(c) && !CallStore.ringOnParent(c))) {
            send(k, signed(p, "busy")); io.execute { k.close() }; return
        }
        conn = k; peer = p; endReason = null; muted = false
        state = State.INCOMING
        if (CallStore.autoAnswer(c)) main.postDelayed(autoAnswer, 3 * RING_MS)
        changed()
        onIncoming?.invoke()
    }

    /** Reads the call's frames until it closes: audio to the speaker, messages to the main thread. */
    private fun read(k: Conn, p: CallStore.Peer) {
        try {
            while (true) {
                val (t, b) = k.read()
                if (t == 'A') runCatching { track?.write(b, 0, b.size) }
                else JSONObject(String(b)).let { o -> if (valid(p, o)) main.post { message(k, o.getString("t")) } }
            }
        } catch (t: Throwable) {
            main.post { end(k, if (state == State.OUTGOING) "Couldn't reach that phone. Is it on home Wi-Fi?" else null) }
        }
    }

    private fun message(k: Conn, t: String) {
        if (k !== conn) return
        when (t) {
            "answer" -> if (state == State.OUTGOING) {
                main.removeCallbacks(noAnswer)
                state = State.ACTIVE
                audio(k)
                changed()
            }
            "decline" -> end(k, "Call declined")
            "busy" -> end(k, "They are busy right now")
            "hangup" -> end(k, null)
        }
    }

    /** Ends the call on [k] (if it is still the current one) with [reason] for the call screen. */
    private fun end(k: Conn, reason: String?) {
        if (k !== conn) return
        conn = null
        main.removeCallbacks(noAnswer); main.removeCallbacks(autoAnswer)
        io.execute { k.close() }
        runCatching { track?.release() }; track = null
        runCatching { app?.getSystemService(AudioManager::class.java)?.mode = AudioManager.MODE_NORMAL }
        if (speaker) speaker = false
        endReason = reason
        state = State.IDLE
        changed()
    }

    /** Starts both directions of sound: the mic to the socket, and a track the reader plays into. */
    private fun audio(k: Conn) {
        runCatching { app?.getSystemService(AudioManager::class.java)?.mode = AudioManager.MODE_IN_COMMUNICATION }
        track = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 4 * FRAME))
                .build().apply { play() }
        }.getOrNull()
        thread(isDaemon = true, name = "calls-mic") {
            val rec = runCatching {
                AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4 * FRAME))
                    .apply { startRecording() }
            }.getOrNull() ?: return@thread
            val buf = ByteArray(FRAME)
            var next = System.currentTimeMillis()
            try {
                while (conn === k) {
                    val n = rec.read(buf, 0, FRAME)
                    if (n > 0 && !muted) k.write('A', buf.copyOf(n))
                    // A real mic blocks for each frame; this keeps a mic that doesn't at real time.
                    next += 20
                    val d = next - System.currentTimeMillis()
                    if (d > 0) Thread.sleep(d)
                }
            } catch (t: Throwable) {}
            runCatching { rec.stop(); rec.release() }
        }
    }

    private fun send(k: Conn, o: JSONObject) = io.execute { runCatching { k.write('J', o.toString().toByteArray()) } }

    /** A message from this phone to [p], signed with the pair's secret. */
    private fun signed(p: CallStore.Peer, t: String): JSONObject {
        val from = CallStore.deviceId(app!!)
        val ts = System.currentTimeMillis()
        return JSONObject().put("t", t).put("from", from).put("ts", ts).put("mac", mac(p.secret, "$t|$from|$ts"))
    }

    private fun valid(p: CallStore.Peer, o: JSONObject) = o.optString("from") == p.id && MessageDigest.isEqual(
        mac(p.secret, "${o.optString("t")}|${p.id}|${o.optLong("ts")}").toByteArray(), o.optString("mac").toByteArray())

    private fun mac(secret: String, s: String): String = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        .doFinal(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A socket with frames of a type byte ('J' for a JSON message, 'A' for audio), a length and the bytes. */
    private class Conn {
        private var s: Socket? = null
        @Volatile private var closed = false
        private lateinit var inp: DataInputStream
        private lateinit var out: DataOutputStream

        /** A call hung up while still connecting closes the socket as soon as it opens. */
        fun open(sock: Socket) {
            s = sock
            if (closed) { sock.close(); throw java.io.IOException("closed") }
            inp = DataInputStream(BufferedInputStream(sock.getInputStream()))
            out = DataOutputStream(BufferedOutputStream(sock.getOutputStream()))
        }

        fun write(t: Char, b: ByteArray) = synchronized(this) {
            out.writeByte(t.code); out.writeInt(b.size); out.write(b); out.flush()
        }

        fun read(): Pair<Char, ByteArray> {
            val t = inp.readByte().toInt().toChar()
            val n = inp.readInt()
            if (n !in 0..65_536) throw java.io.IOException("bad frame")
            return t to ByteArray(n).also { inp.readFully(it) }
        }

        fun close() { closed = true; runCatching { s?.close() } }
    }
}
