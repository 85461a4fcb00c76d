/*
 * Speaks liveness challenge instructions through the platform text-to-speech engine, gated by two
 * flags. The engine is created in the constructor and reports back asynchronously. Until that
 * callback succeeds, speak and cancel do nothing, and a failed start turns speaking off
 * permanently. Callers look up phrases in the code-to-text map, call speak, and should call
 * shutdown when done.
 */
package ng.netapps.kycinsight.liveness

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * Wraps Android's `TextToSpeech` to speak liveness challenge instructions
 * aloud. Silently disables itself if the device's TTS engine fails to
 * initialise.
 *
 * Speaks with:
 *   - locale: en-US
 *   - rate:   0.95
 *   - pitch:  1.0
 */
class LivenessVoicePrompter(context: Context) {

    private var tts: TextToSpeech? = null
    private var ready = false
    private var enabled = true

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.US
                tts?.setSpeechRate(0.95f)
                tts?.setPitch(1.0f)
                ready = true
            } else {
                ready = false
                enabled = false
                Log.w("KYCWidget.voice", "TextToSpeech init failed (status=$status); voice disabled")
            }
        }
    }

    /**
     * Speak [text] immediately, interrupting anything currently in flight.
     * Does nothing if disabled, not yet initialised, or [text] is empty.
     */
    fun speak(text: String) {
        if (!enabled || !ready || text.isEmpty()) return
        // runCatching swallows engine exceptions, so a speech failure never reaches the caller.
        runCatching {
            tts?.stop()
            // QUEUE_FLUSH drops any queued speech, and the utterance id includes the current time
            // so successive calls get distinct ids.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "kyc-${System.currentTimeMillis()}")
        }
    }

    /** Stop any current utterance. */
    fun cancel() {
        if (!ready) return
        runCatching { tts?.stop() }
    }

    /** Disable for the rest of this prompter's lifetime. */
    fun disable() {
        // Nothing sets enabled back to true, so speak stays silent from here on.
        enabled = false
        cancel()
    }

    /** Release the TTS engine. Safe to call multiple times. */
    fun shutdown() {
        runCatching {
            tts?.stop()
            tts?.shutdown()
        }
        // Clearing the field and ready makes later speak and cancel calls return early, and a
        // repeated shutdown only repeats null-safe calls.
        tts = null
        ready = false
    }

    companion object {
        /** Map challenge code -> English instruction text. */
        val instructionsByCode = mapOf(
            "LOOK_STRAIGHT"    to "Look straight at the camera",
            "BLINK_TWICE"      to "Open your eyes wide, then blink",
            "TURN_HEAD_LEFT"   to "Slowly turn your head to the left",
            "TURN_HEAD_RIGHT"  to "Slowly turn your head to the right",
            "SMILE"            to "Smile for the camera",
            "OPEN_MOUTH"       to "Open your mouth wide",
            "TAKE_SELFIE"      to "Hold still — capturing selfie",
        )
    }
}
