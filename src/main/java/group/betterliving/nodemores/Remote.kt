package group.betterliving.nodemores

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server: blocking JSON requests to it, this install's device id, and the plan config it
 * sends. The last config is kept in the app's prefs and read from there, so the app works
 * offline; until one has arrived, Remote answers as the free plan.
 */
object Remote {

    /** A refusal or failure that the server, or the talk with it, gave. */
    open class ApiException(message: String) : Exception(message)

    /** A non-2xx answer, with its parsed JSON body (null when it had none). */
    class HttpException(val code: Int, val json: JSONObject?) : ApiException("HTTP $code")

    /** One of the plans the server offers: its name and its numbers (caps and speeds). */
    class Plan(val name: String, private val numbers: JSONObject) {
        /** The plan's number under [key], or null when it sets none. */
        fun number(key: String): Int? = if (numbers.has(key)) numbers.optInt(key) else null
    }

    // The base address, when set; otherwise R.string.server.
    private const val SERVER = "server"
    private const val CONFIG = "remote_config"
    private const val DEVICE = "device_id"

    // The free plan, as the server's config names it: the answer until a config arrives.
    private const val FREE = """{
        "plan": {"name": "Free", "timingCustom": false, "features": {"rollcall.sms": false},
            "numbers": {"groups.max": 3, "members.max": 20, "calls.ring_seconds": 25, "calls.pause_seconds": 10}},
        "plans": [{"name": "Free",
            "numbers": {"groups.max": 3, "members.max": 20, "calls.ring_seconds": 25, "calls.pause_seconds": 10}}]
    }"""

    // request has no Context of its own, so the base address is read through the last one seen.
    @Volatile private var app: Context? = null

    private fun prefs(c: Context): SharedPreferences {
        app = c.applicationContext ?: c
        return c.getSharedPreferences("roomphones", Context.MODE_PRIVATE)
    }

    private fun base(): String {
        val c = app ?: throw ApiException("The server address isn't known yet")
        return prefs(c).getString(SERVER, null) ?: c.getString(R.string.server)
    }

    /**
     * A blocking JSON request to the server, with [token] as the bearer token when given.
     * A 2xx answer gives its JSON object (`{}` for an empty body); any other status throws
     * [HttpException]; a network failure propagates as it is.
     */
    fun request(method: String, path: String, body: JSONObject?, token: String? = null): JSONObject {
        val conn = URL(base().trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            val ok = code in 200..299
            val text = (if (ok) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
            if (!ok) throw HttpException(code, runCatching { JSONObject(text) }.getOrNull())
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    /** A stable id for this install, made once and kept in the prefs. */
    @Synchronized
    fun deviceId(c: Context): String {
        val p = prefs(c)
        p.getString(DEVICE, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        p.edit().putString(DEVICE, id).apply()
        return id
    }

    /**
     * Fetches the plan config and keeps it. Blocking; call it off the main thread. A failure
     * leaves the last config (or the free plan) in place, since the app works offline.
     */
    fun refresh(c: Context) {
        runCatching { request("GET", "nodemores/config?device=${deviceId(c)}", null) }
            .onSuccess { prefs(c).edit().putString(CONFIG, it.toString()).apply() }
    }

    private fun config(c: Context): JSONObject =
        prefs(c).getString(CONFIG, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject(FREE)

    private fun plan(c: Context) = config(c).optJSONObject("plan") ?: JSONObject()

    private fun number(plan: JSONObject, key: String): Int? =
        plan.optJSONObject("numbers")?.let { if (it.has(key)) it.optInt(key) else null }

    /** Whether the plan switches the feature [key] off (a feature it doesn't name stays on). */
    fun featureOff(c: Context, key: String): Boolean =
        plan(c).optJSONObject("features")?.optBoolean(key, true) == false

    // A config without a cap keeps the free plan's.
    private fun cap(c: Context, key: String): Int =
        number(plan(c), key) ?: number(JSONObject(FREE).getJSONObject("plan"), key)!!

    /** The plan's group cap. */
    fun maxGroups(c: Context): Int = cap(c, "groups.max")

    /** The plan's member cap for one group. */
    fun maxMembers(c: Context): Int = cap(c, "members.max")

    /** The plan's ring length in seconds, or null when it sets none. */
    fun planRingSeconds(c: Context): Int? = number(plan(c), "calls.ring_seconds")

    /** The plan's pause between calls in seconds, or null when it sets none. */
    fun planPauseSeconds(c: Context): Int? = number(plan(c), "calls.pause_seconds")

    /** Whether the plan lets the owner's own ring and pause settings count. */
    fun timingCustom(c: Context): Boolean = plan(c).optBoolean("timingCustom", false)

    /** An analytics setting (`posthogKey`, `posthogHost`, `posthogEnv`); "" when unset. */
    fun analytics(c: Context, key: String): String = config(c).optJSONObject("analytics")?.optString(key) ?: ""

    /** The plans the server offers, in its order. */
    fun plans(c: Context): List<Plan> {
        val a = config(c).optJSONArray("plans") ?: JSONArray()
        return (0 until a.length()).mapNotNull { i ->
            a.optJSONObject(i)?.let { Plan(it.optString("name"), it.optJSONObject("numbers") ?: JSONObject()) }
        }
    }

    /** The admin's run profiles, as [RunProfiles.fromJson] reads them; null before any config. */
    fun runProfiles(c: Context): JSONArray? = config(c).optJSONArray("runProfiles")
}
