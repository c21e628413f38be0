/*
 * Speaks guide text through Android TextToSpeech, either directly or by rendering it to a cache
 * WAV file, adding a robot effect and playing it through an AudioTrack. speak() starts the engine
 * through init() and parks one phrase in pending until the engine is ready. Each utterance id is
 * "file-" or "live-" plus the current seq. The progress listener sends file ids to
 * playWithEffect() and other ids to finish(), which runs the done callback and then the
 * afterSpeech() action. seq is a generation counter: speak() and stop() raise it, and any event,
 * file or delayed release carrying an older number is dropped.
 */
package com.dranefen.launcher.guide

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import com.dranefen.launcher.Speaker
import com.dranefen.launcher.isHindi
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.abs

/** The robot's TTS voice, with an optional robot effect (on by default). */
internal object ChikuVoice {
    private var tts: TextToSpeech? = null
    private var ready = false
    /**
     * Holds only the latest phrase asked for before the engine is ready; a later call replaces it.
     */
    private var pending: Pair<String, (() -> Unit)?>? = null
    private var doneCallback: (() -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * True from the moment speak() is called, even while the phrase is parked, until finish()
     * hands over or stop() clears it.
     */
    @Volatile var speaking = false
        private set
    /**
     * The single afterSpeech() slot; a newer action replaces an older one.
     */
    private var queued: (() -> Unit)? = null
    private var track: AudioTrack? = null
    /**
     * Shared by utterance ids, cache file names and the delayed release, so a stale number marks
     * stale work.
     */
    private var seq = 0
    private var app: Context? = null

    /**
     * Runs the action at once when nothing is speaking, otherwise keeps it to run after the
     * current phrase.
     */
    fun afterSpeech(action: () -> Unit) {
        if (speaking) queued = action else action()
    }

    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("dranefen_robo", Context.MODE_PRIVATE)
    fun pitch(c: Context) = sp(c).getFloat("vPitch", 1.3f)
    fun rate(c: Context) = sp(c).getFloat("vRate", 0.95f)
    fun robotFx(c: Context) = sp(c).getBoolean("vFx", true)
    /**
     * An empty name means no voice was chosen, and speak() then keeps the engine's own choice.
     */
    fun voiceName(c: Context, hindi: Boolean) = sp(c).getString(if (hindi) "vVoiceHi" else "vVoiceEn", "") ?: ""
    fun setPitch(c: Context, v: Float) = sp(c).edit().putFloat("vPitch", v).apply()
    fun setRate(c: Context, v: Float) = sp(c).edit().putFloat("vRate", v).apply()
    fun setRobotFx(c: Context, v: Boolean) = sp(c).edit().putBoolean("vFx", v).apply()
    /**
     * The getters fall back to pitch 1.3, rate 0.95 and effect on; saved voice names are kept.
     */
    fun resetVoice(c: Context) = sp(c).edit().remove("vPitch").remove("vRate").remove("vFx").apply()
    fun setVoiceName(c: Context, hindi: Boolean, name: String) {
        sp(c).edit().putString(if (hindi) "vVoiceHi" else "vVoiceEn", name).apply()
    }

    fun init(c: Context) {
        // Runs once per engine; a failed engine sets tts back to null, so a later call builds a
        // new one.
        if (tts != null) return
        val ctx = c.applicationContext
        app = ctx
        tts = TextToSpeech(ctx) { status ->
            if (status != TextToSpeech.SUCCESS) {
                // Posted, as a failing engine may answer inside its constructor. The engine is
                // dropped so the next speak() starts one again, and the waiting phrase ends unsaid:
                // its callback and any deferred action still run.
                main.post {
                    tts = null; speaking = false
                    val cb = pending?.second; val next = queued; pending = null; queued = null
                    cb?.invoke(); next?.invoke()
                }
                return@TextToSpeech
            }
            ready = true
            tts?.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onError(id: String?) { finish(id) }
                // A phrase stopped before its file was done leaves that file behind.
                override fun onStop(id: String?, interrupted: Boolean) {
                    // The id "file-7" maps to chiku_7.wav, the name speak() gave that file.
                    if (id?.startsWith("file-") == true) File(ctx.cacheDir, "chiku_${id.substringAfter('-')}.wav").delete()
                }
                override fun onDone(id: String?) {
                    if (id?.startsWith("file-") == true) playWithEffect(id) else finish(id)
                }
            })
            // Replays the parked phrase now that ready is true, so the normal speak() path handles
            // it.
            pending?.let { (t, cb) -> speak(ctx, t, cb) }
            pending = null
        }
    }

    /**
     * Only offline voices for the current language, sorted by name; the list is empty before the
     * engine exists.
     */
    fun voices(c: Context): List<Voice> {
        val lang = if (c.isHindi()) "hi" else "en"
        return tts?.voices?.filter { it.locale.language == lang && !it.isNetworkConnectionRequired }
            ?.sortedBy { it.name } ?: emptyList()
    }

    /**
     * Strips emoji and symbol ranges, the variation selector and the zero-width joiner, then turns
     * an ellipsis into a pause: "Hi… 👋  there" becomes "Hi. there".
     */
    private fun clean(s: String) = s.replace(Regex("[\\x{1F000}-\\x{1FFFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\x{FE0F}\\x{200D}]"), "")
        .replace("\u2026", ". ").replace(Regex("\\s+"), " ").trim()

    /**
     * Locked together with the last check in playWithEffect(); raising seq makes every in-flight
     * utterance, file and delayed release stale.
     */
    fun stop() = synchronized(this) {
        speaking = false; queued = null; seq++
        tts?.stop()
        runCatching { track?.stop() }; track?.release(); track = null
        doneCallback = null
    }

    fun speak(c: Context, text: String, onDone: (() -> Unit)? = null) {
        init(c)
        Speaker.stopAll()
        val t = tts
        // Before the engine is ready, speaking is set so afterSpeech() waits for the parked
        // phrase.
        if (t == null || !ready) { pending = Pair(text, onDone); speaking = true; return }
        val keep = queued
        // stop() clears queued, so it is kept and restored: a deferred action survives one phrase
        // replacing another.
        stop(); queued = keep
        speaking = true; doneCallback = onDone
        val hindi = c.isHindi()
        val say = Speaker.spoken(clean(text), hindi)
        val loc = if (hindi) Locale("hi", "IN") else Locale("en", "IN")
        // A negative result means the locale is missing or unsupported, so plain Hindi or US
        // English is tried.
        if (t.setLanguage(loc) < 0) t.setLanguage(if (hindi) Locale("hi") else Locale.US)
        voiceName(c, hindi).takeIf { it.isNotEmpty() }?.let { name ->
            t.voices?.firstOrNull { it.name == name }?.let { t.voice = it }
        }
        t.setPitch(pitch(c)); t.setSpeechRate(rate(c))
        val kind = if (robotFx(c)) "file" else "live"
        // With seq at 3, this gives "file-4", and the cache file is chiku_4.wav.
        val id = "$kind-${++seq}"
        if (robotFx(c)) {
            val f = File(c.cacheDir, "chiku_$seq.wav")
            if (t.synthesizeToFile(say, Bundle(), f, id) != TextToSpeech.SUCCESS)
                // If file synthesis cannot be queued, the phrase is spoken live with the same
                // number, so its onDone still matches in finish().
                t.speak(say, TextToSpeech.QUEUE_FLUSH, null, "live-$seq")
        } else t.speak(say, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    private fun finish(id: String?) {
        // Engine events arrive on its own thread, so the match and the hand-over run on the main
        // thread, where speak() and stop() change them.
        main.post {
            // "live-5" matches only while seq is still 5.
            val match = id?.substringAfter('-')?.toIntOrNull() == seq
            if (!match) return@post
            val cb = doneCallback; doneCallback = null
            val next = queued; queued = null
            val n = seq
            cb?.invoke()
            // If the callback started a new phrase, speaking stays true, and the taken action is
            // put back unless the callback queued its own.
            if (n != seq) { if (queued == null) queued = next; return@post }
            speaking = false
            next?.invoke()
        }
    }

    /** Post-process the just-synthesised phrase with a soft robot effect: a very short
     *  (~5 ms) delayed copy plus a faint 30 Hz ring modulation, then normalise and play it. */
    private fun playWithEffect(id: String) {
        val n = id.substringAfter('-').toIntOrNull() ?: return
        // A phrase stopped or replaced meanwhile is not played, and its file goes.
        if (n != seq) { app?.let { File(it.cacheDir, "chiku_$n.wav").delete() }; return }
        val c = app ?: return
        val f = File(c.cacheDir, "chiku_$n.wav")
        try {
            val bytes = f.readBytes(); f.delete()
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            var rate = 22050; var ch = 1; var bits = 16; var dataOff = -1; var dataLen = 0
            // Offset 12 skips the RIFF tag, the size and the WAVE tag.
            var p = 12
            // Walk RIFF chunks to find fmt and data.
            while (p + 8 <= bytes.size) {
                val chunkId = String(bytes, p, 4, Charsets.US_ASCII)
                val size = bb.getInt(p + 4)
                // Inside fmt, the channel count is at byte 10, the sample rate at 12 and the bits
                // per sample at 22.
                when (chunkId) {
                    "fmt " -> { ch = bb.getShort(p + 10).toInt(); rate = bb.getInt(p + 12); bits = bb.getShort(p + 22).toInt() }
                    "data" -> { dataOff = p + 8; dataLen = minOf(size, bytes.size - dataOff); break }
                }
                // Chunks are padded to an even length, so an odd size skips one extra byte.
                p += 8 + size + (size and 1)
            }
            // Only 16-bit mono is processed; otherwise the phrase ends silently through finish().
            if (dataOff < 0 || bits != 16 || ch != 1) { finish(id); return }
            val samples = dataLen / 2
            val shorts = ShortArray(samples) { bb.getShort(dataOff + it * 2) }
            val out = ShortArray(samples)
            // At 22050 Hz this is 110 samples.
            val echoD = rate * 5 / 1000          // ~5 ms delay
            val wob = 2 * Math.PI * 30.0 / rate  // 30 Hz modulation
            // Mix dry + a faint ring-modulated copy + a delayed copy.
            val mix = FloatArray(samples)
            var peak = 1e-4f
            for (i in 0 until samples) {
                val x = shorts[i] / 32768f
                var y = 0.88f * x + 0.12f * x * Math.sin(i * wob).toFloat()
                if (i >= echoD) y += 0.16f * (shorts[i - echoD] / 32768f)
                mix[i] = y; if (abs(y) > peak) peak = abs(y)
            }
            // A peak of 0.5 would need 1.84, which is capped at 1.6; a peak of 1.2 gives about
            // 0.77.
            val norm = minOf(0.92f / peak, 1.6f)   // normalise, capped gain
            for (i in 0 until samples) {
                out[i] = ((mix[i] * norm).coerceIn(-1f, 1f) * 32767).toInt().toShort()
            }
            // Skips building a track if a stop or a newer phrase came during processing.
            if (n != seq) return
            // Static mode needs the whole phrase written before play(), and the buffer is at least
            // 2048 bytes.
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(maxOf(samples * 2, 2048)).build()
            t.write(out, 0, samples)
            // Checked again under stop()'s lock, so a stop on the main thread can't fall between
            // the check and play, which would leave a track playing that nothing releases.
            synchronized(this) { if (n != seq) { t.release(); return }; track?.release(); track = t; t.play() }
            // 44100 samples at 22050 Hz last 2000 ms, so the release comes 2150 ms after play.
            val ms = samples * 1000L / rate
            main.postDelayed({
                // If seq moved on, stop() has already released the track.
                if (n == seq) { track?.release(); track = null; finish(id) }
            }, 150 + ms)
        } catch (e: Exception) { finish(id) }
    }
}
