/*
 * Speaks lists of text lines through the Android text-to-speech engine, one line at a time.
 * start() creates the engine asynchronously; its init callback records success in ok, applies the
 * saved voice, installs a progress listener and then opens the ready latch. say() waits on that
 * latch, re-reads the stored Settings, takes audio focus and optionally beeps. It then queues each
 * line and blocks on a per-line latch, which the listener releases through the shared waiting
 * pair. The companion loads, saves and clears the Settings in the "voice" shared preferences.
 */
package group.betterliving.nodemores

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Speaks lines aloud through the phone's text-to-speech engine.
 *
 *  Settings cover the output (**speaker or earpiece**), **speed**, pitch,
 *  volume, the **gap** between lines, an optional **beep** before speaking,
 *  and transient audio focus so other audio ducks while the voice talks. */
class Voice(private val c: Context, private val onError: (String) -> Unit) {

    /**
     * The defaults here also serve as the fallback for every key missing from preferences in
     * settings().
     */
    data class Settings(
        val on: Boolean = true,
        val speed: Float = 1.0f,
        val pitch: Float = 1.0f,
        val volume: Int = 100,
        val gapMs: Int = 400,
        val output: String = OUT_SPEAKER,
        val voiceName: String = "",
        val beep: Boolean = true,
        val say: String = SAY_RESULT,
        val sayStart: Boolean = true,
        val sayHalfway: Boolean = false,
        val saySummary: Boolean = true,
    )

    /**
     * Counted down once by the init callback on success or failure, so say() never waits longer
     * than START_SECONDS for the engine.
     */
    private val ready = CountDownLatch(1)
    /**
     * Gives every utterance a distinct id ("nd-1", "nd-2", …), so a late callback for an earlier
     * line cannot release the current one.
     */
    private val ids = AtomicInteger()
    @Volatile private var ok = false
    /**
     * The one utterance say() is blocked on; volatile because listener callbacks arrive on the
     * engine's thread.
     */
    @Volatile private var waiting: Pair<String, CountDownLatch>? = null
    private var tts: TextToSpeech? = null
    private var focus: AudioFocusRequest? = null
    private val audio = c.getSystemService(AudioManager::class.java)

    /**
     * Must run before say(); otherwise say() waits the full START_SECONDS on ready and then
     * returns false because tts is null.
     */
    fun start() {
        tts = TextToSpeech(c) { status ->
            ok = status == TextToSpeech.SUCCESS
            if (ok) {
                tts?.language = Locale.getDefault()
                // The user's chosen voice, if this phone still has it.
                val wanted = settings(c)
                if (wanted.voiceName.isNotEmpty()) {
                    tts?.voices?.firstOrNull { it.name == wanted.voiceName }
                        ?.let { tts?.voice = it }
                }
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String) {}
                    // Both completion and error paths release the waiting line, so a failed line
                    // does not hold say() for the full LINE_SECONDS.
                    override fun onDone(utteranceId: String) { release(utteranceId) }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String) {
                        release(utteranceId)
                        this@Voice.onError("The voice could not play a line.")
                    }
                    override fun onError(utteranceId: String, code: Int) {
                        release(utteranceId)
                        this@Voice.onError("The voice could not play a line (error $code).")
                    }
                })
            } else {
                onError("The phone's speech engine didn't start.")
            }
            ready.countDown()
        }
    }

    private fun release(id: String) {
        // Ignores callbacks when nothing is waiting or when the id belongs to an earlier line.
        val w = waiting ?: return
        if (w.first == id) w.second.countDown()
    }

    /** Speak the lines in order, resting between them. Speaks on the calling
     *  thread and blocks until each line is heard — call it off the UI thread.
     *  Returns whether any speech was actually emitted. One call speaks at a time, as
     *  the waiting slot holds one line. */
    @Synchronized
    fun say(lines: List<String>): Boolean {
        val s = settings(c)
        // Returns false at once, without waiting on the engine.
        if (!s.on || lines.isEmpty()) return false
        // The await result is ignored; if the engine has not started by then, ok is still false
        // and the check below returns false.
        ready.await(START_SECONDS, TimeUnit.SECONDS)
        val engine = tts ?: return false
        if (!ok) return false

        engine.setSpeechRate(s.speed)
        engine.setPitch(s.pitch)

        // Only OUT_EARPIECE selects the voice-call stream and usage; every other output value is
        // treated as the speaker.
        val stream = if (s.output == OUT_EARPIECE) AudioManager.STREAM_VOICE_CALL
                     else AudioManager.STREAM_MUSIC
        engine.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(
                    if (s.output == OUT_EARPIECE) AudioAttributes.USAGE_VOICE_COMMUNICATION
                    else AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
                )
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        // Focus is taken before the beep so other audio ducks for the tone as well; the finally
        // block always gives it back.
        takeFocus()
        return try {
            if (s.beep) beep(stream)
            val extras = Bundle().apply {
                // The 0–100 setting becomes 0.0–1.0, e.g. 60 → 0.6, while 150 is clamped to 1.0.
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, s.volume.coerceIn(0, 100) / 100f)
            }
            extras.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream)

            var spoke = false
            lines.forEachIndexed { index, line ->
                val id = "nd-${ids.incrementAndGet()}"
                val latch = CountDownLatch(1)
                // Set before speak() so that a completion arriving before await() still finds and
                // counts down this latch.
                waiting = id to latch
                // When the engine refuses a line, the wait and the following gap are both skipped.
                if (engine.speak(line, TextToSpeech.QUEUE_ADD, extras, id) == TextToSpeech.ERROR) {
                    onError("The voice could not play a line.")
                } else {
                    // A timed-out line is reported and skipped; the result is true if at least one
                    // line finished in time.
                    if (latch.await(LINE_SECONDS, TimeUnit.SECONDS)) spoke = true
                    else onError("The voice took too long and was skipped.")
                    // The gap comes only between lines: three lines with gapMs 400 sleep twice,
                    // 800 ms in total.
                    if (index < lines.size - 1 && s.gapMs > 0) Thread.sleep(s.gapMs.toLong())
                }
            }
            spoke
        } finally {
            // Cleared so that callbacks arriving after this call find nothing to release.
            waiting = null
            dropFocus()
        }
    }

    /** Sample the current settings. Off the caller's thread, because it may wait
     *  on the engine starting, which is exactly what must not happen on the UI. */
    fun test(line: String) {
        // Runs on a new thread each time, and the Boolean result is discarded.
        Thread { say(listOf(line)) }.start()
    }

    fun shutdown() {
        // Errors from the engine are swallowed; with tts null afterwards, later say() calls return
        // false.
        runCatching { tts?.stop(); tts?.shutdown() }
        tts = null
        dropFocus()
    }

    /** A short tone before the speech starts. */
    private fun beep(stream: Int) = runCatching {
        // ToneGenerator volume is on a 0–100 scale; the 220 ms sleep outlasts the 150 ms tone so
        // it finishes before release and before speech.
        val tone = ToneGenerator(stream, 60)
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        Thread.sleep(220)
        tone.release()
    }

    /** Ask for transient audio focus for the length of the speech, so other
     *  audio ducks while the voice talks. */
    private fun takeFocus() {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
        // Stored so that dropFocus() abandons this same request.
        focus = request
        // A failed request is ignored and speech goes ahead without focus.
        runCatching { audio?.requestAudioFocus(request) }
    }

    private fun dropFocus() {
        // A second call finds focus null and returns.
        val request = focus ?: return
        focus = null
        runCatching { audio?.abandonAudioFocusRequest(request) }
    }

    companion object {
        private const val PREFS = "voice"
        /**
         * Upper bounds in seconds for engine start-up and for one spoken line.
         */
        private const val START_SECONDS = 3L
        private const val LINE_SECONDS = 12L

        const val OUT_SPEAKER = "speaker"
        const val OUT_EARPIECE = "earpiece"

        const val SAY_RESULT = "result"
        const val SAY_NEXT = "next"
        const val SAY_NAME = "name"

        /** The speed with one decimal, e.g. "1.0×". */
        fun speedLabel(v: Float) = String.format(Locale.US, "%.1f×", v)

        /**
         * Reads preferences on every call without caching, so say() picks up saved changes at
         * once.
         */
        fun settings(c: Context): Settings {
            val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val d = Settings()
            return Settings(
                on = p.getBoolean("on", d.on),
                speed = p.getFloat("speed", d.speed),
                pitch = p.getFloat("pitch", d.pitch),
                volume = p.getInt("volume", d.volume),
                gapMs = p.getInt("gap_ms", d.gapMs),
                output = p.getString("output", d.output) ?: d.output,
                voiceName = p.getString("voice_name", d.voiceName) ?: d.voiceName,
                beep = p.getBoolean("beep", d.beep),
                say = p.getString("say", d.say) ?: d.say,
                sayStart = p.getBoolean("say_start", d.sayStart),
                sayHalfway = p.getBoolean("say_halfway", d.sayHalfway),
                saySummary = p.getBoolean("say_summary", d.saySummary),
            )
        }

        /**
         * The keys match those read in settings(); apply() commits asynchronously.
         */
        fun save(c: Context, s: Settings) {
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("on", s.on)
                .putFloat("speed", s.speed)
                .putFloat("pitch", s.pitch)
                .putInt("volume", s.volume)
                .putInt("gap_ms", s.gapMs)
                .putString("output", s.output)
                .putString("voice_name", s.voiceName)
                .putBoolean("beep", s.beep)
                .putString("say", s.say)
                .putBoolean("say_start", s.sayStart)
                .putBoolean("say_halfway", s.sayHalfway)
                .putBoolean("say_summary", s.saySummary)
                .apply()
        }

        fun reset(c: Context) {
            // Removes every key, so settings() afterwards returns the Settings defaults.
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }
}
