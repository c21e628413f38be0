package com.dranefen.launcher

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import com.dranefen.launcher.guide.ChikuVoice
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap

/** Speaks text through its own TTS engine.
 *
 *  Every Speaker registers itself so [stopAll] silences ALL of them.
 *  Hindi is used when the app language is Hindi, unless [say] is passed [english]. */
class Speaker(private val ctx: Context) : TextToSpeech.OnInitListener {

    companion object {
        /**
         * Weak keys let a Speaker that never calls shutdown() still be garbage collected, and it
         * then drops out of stopAll.
         */
        private val all: MutableSet<Speaker> = Collections.newSetFromMap(WeakHashMap())

        /** Silence every instance right now. */
        fun stopAll() {
            // Loops over a snapshot, so the set can change while stopping.
            for (s in all.toList()) s.stop()
        }

        /** Operator signs and symbols are spelled out as words so TTS reads them aloud. */
        fun spoken(s: String, hindi: Boolean = false): String = if (hindi) s
            // puzzle: "3 × 2 = ?"
            .replace("= ?", " \u092c\u0930\u093e\u092c\u0930 \u0915\u093f\u0924\u0928\u093e?")
            .replace("=?", " \u092c\u0930\u093e\u092c\u0930 \u0915\u093f\u0924\u0928\u093e?")
            .replace("\u00d7", " \u0917\u0941\u0923\u093e ").replace("\u00f7", " \u092d\u093e\u0917 ")
            .replace("\u2212", " \u0918\u091f\u093e ")
            .replace(" + ", " \u091c\u092e\u093e ").replace(" = ", " \u092c\u0930\u093e\u092c\u0930 ")
            .replace("\u2192", " \u0915\u0947 \u0938\u093e\u0925 ")
            .replace("\u2753", " \u0906\u0917\u0947 \u0915\u094d\u092f\u093e \u0906\u090f\u0917\u093e? ")
            // line breaks become sentence stops
            .replace("\n", "\u0964 ")
        else s
            // puzzle: "3 × 2 = ?" — the answer slot reads as a question
            .replace("= ?", " equals what?")
            .replace("=?", " equals what?")
            .replace("\u00d7", " times ").replace("\u00f7", " divided by ")
            .replace("\u2212", " minus ")
            .replace(" + ", " plus ").replace(" = ", " equals ")
            .replace("\u2192", " goes with ")
            .replace("\u2753", " what comes next? ")
            // line breaks become sentence stops
            .replace("\n", ". ")
    }

    /**
     * The application context keeps the engine from holding on to an Activity. onInit arrives
     * later, and until then ready stays false.
     */
    private val tts = TextToSpeech(ctx.applicationContext, this)

    init { all.add(this) }

    private var ready = false
    private var pending: String? = null
    private var pendingHindi = false
    /**
     * Empty means no language has been set yet, so the first useLang always calls setLanguage.
     */
    private var current = ""

    /** Only issues the real call when the language actually CHANGES.
     *  Falls back to the device locale when the voice is missing or unsupported. */
    private fun useLang(hindi: Boolean) {
        val want = if (hindi) "hi" else "en"
        if (want == current) return
        // This is recorded before the result is checked, so after a fallback the same language is
        // not tried again until it changes.
        current = want
        val r = if (hindi) tts.setLanguage(Locale("hi", "IN"))
                else tts.setLanguage(Locale.US)
        if (r == TextToSpeech.LANG_MISSING_DATA ||
            r == TextToSpeech.LANG_NOT_SUPPORTED) tts.setLanguage(Locale.getDefault())
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // 0.85 is 85% of the normal speaking rate.
            tts.setSpeechRate(0.85f)
            // Play as speech on the media stream.
            tts.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            // Only the last line queued before init is spoken, in the language chosen when it was
            // queued.
            ready = true; pending?.let { useLang(pendingHindi); tts.speak(it, TextToSpeech.QUEUE_FLUSH, null, "kz") }; pending = null
        }
    }

    fun say(text: String, force: Boolean = false, english: Boolean = false) {
        if (!force && !Prefs.readAloud(ctx)) return
        val hindi = ctx.isHindi() && !english
        val t = spoken(text, hindi)
        if (ChikuVoice.speaking) {
            // Unless forced, wait for Chiku to finish; a forced line cuts Chiku off.
            if (!force) { ChikuVoice.afterSpeech { sayNow(t, hindi) }; return }
            ChikuVoice.stop()
        }
        sayNow(t, hindi)
    }

    private fun sayNow(t: String, hindi: Boolean) {
        if (ready) {
            // QUEUE_FLUSH cuts off whatever this engine is saying, so the newest line wins.
            useLang(hindi); tts.speak(t, TextToSpeech.QUEUE_FLUSH, null, "kz")
        } else { pending = t; pendingHindi = hindi }
    }

    /**
     * Clearing pending also stops a line queued before init from playing once ready.
     */
    fun stop() { pending = null; if (ready) tts.stop() }

    /**
     * ready = false makes later stop() and say() calls skip the shut-down engine.
     */
    fun shutdown() { all.remove(this); ready = false; tts.shutdown() }
}
