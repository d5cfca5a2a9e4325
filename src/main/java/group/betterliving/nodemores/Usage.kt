/*
 * Sends one PostHog event per run, or a one-off named event, gated by a stored on/off preference
 * that defaults to on. start sets up the client once, using key and host from Remote, and
 * registers the product and env tags. run and event both call start first and capture only if
 * setup has happened and reporting is still on. setOn saves the choice and then either starts the
 * client or switches PostHog opt-in and opt-out.
 */
package group.betterliving.nodemores

import android.content.Context
import android.content.SharedPreferences
import com.posthog.PostHog
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig

/**
 * Usage analytics via PostHog — one event per run. Key and host come from
 * Remote's analytics config. Properties are counts, trigger, channel, outcome
 * and a product tag.
 *
 * Reporting is on by default.
 */
object Usage {

    const val PRODUCT = "nodemores"
    private const val PREF_ON = "usage_reports_on"
    /**
     * Set true only after setup finishes, so an empty key or host leaves it false and later calls
     * retry start.
     */
    private var started = false

    private fun prefs(c: Context) =
        c.getSharedPreferences("roomphones", Context.MODE_PRIVATE)

    fun isOn(c: Context) = prefs(c).getBoolean(PREF_ON, true)

    fun setOn(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean(PREF_ON, on).apply()
        // Before setup, turning reporting on runs start and turning it off needs nothing. After
        // setup, the choice maps to optIn or optOut.
        if (!started) { if (on) start(c) } else if (on) PostHog.optIn() else PostHog.optOut()
    }

    /**
     * Synchronized so two threads cannot both run setup before started is set.
     */
    @Synchronized
    fun start(c: Context) {
        if (started || !isOn(c)) return
        val key = Remote.analytics(c, "posthogKey")
        val host = Remote.analytics(c, "posthogHost")
        // Returns without setting started, so run and event then drop their events without error.
        if (key.isEmpty() || host.isEmpty()) return
        val config = PostHogAndroidConfig(key, host).apply {
            captureApplicationLifecycleEvents = true
            captureScreenViews = false
            captureDeepLinks = false
            sessionReplay = false
            errorTrackingConfig.autoCapture = true
        }
        PostHogAndroid.setup(c.applicationContext, config)
        for ((k, v) in tags(Remote.analytics(c, "posthogEnv"))) {
            PostHog.register(k, v)
        }
        started = true
    }

    /** Super properties registered for every event. Empty env sends only the
     *  product tag. */
    fun tags(env: String): Map<String, String> =
        if (env.isEmpty()) mapOf("product" to PRODUCT) else mapOf("product" to PRODUCT, "env" to env)

    fun run(c: Context, run: RunStatus.Run) {
        start(c)
        // isOn is checked again because started can already be true from before reporting was
        // turned off.
        if (!started || !isOn(c)) return
        val (event, props) = runEvent(run)
        PostHog.capture(event, properties = props)
    }

    /** One-off named event. */
    fun event(c: Context, name: String, properties: Map<String, Any>) {
        start(c)
        if (!started || !isOn(c)) return
        PostHog.capture(name, properties = properties)
    }

    /** Maps a run to its event name and properties. */
    fun runEvent(run: RunStatus.Run): Pair<String, Map<String, Any>> {
        // Only the trigger "Rota" gives host_reminder_sent; every other trigger gives
        // roll_call_run.
        val event = if (run.trigger == "Rota") "host_reminder_sent" else "roll_call_run"
        val reached = run.calls.count { RunStatus.reached(it.status) }
        // isOk is checked first, so a run that is both ok and stopped reports "ok", and one that
        // is neither reports "failed".
        val outcome = if (run.isOk) "ok" else if (run.isStopped) "stopped" else "failed"
        return event to mapOf(
            "called" to run.calls.size,
            "reached" to reached,
            "trigger" to run.trigger,
            "channel" to run.channel,
            "outcome" to outcome,
        )
    }
}
