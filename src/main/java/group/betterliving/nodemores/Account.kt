package group.betterliving.nodemores

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The signed-in account — one Google sign-in, one device token stored with the rest of
 * the app's settings. While signed in, groups, special days, some settings and the
 * recent runs are kept in step with the server. The account is optional — without it
 * everything stays on the phone.
 */
object Account {

    private const val TOKEN = "account_token"
    private const val EMAIL = "account_email"
    private const val NAME = "account_name"
    // The last merged document's updatedMs.
    private const val BASE_MS = "account_base_ms"

    /** Whether the account lets this phone place the calls (the server's callingPhone). */
    private const val CALLING = "account_calling"
    // Whether this phone has unpushed edits.
    private const val DIRTY = "account_dirty"
    /** When this device last synced with the server — drives the status line. */
    private const val SYNCED_AT = "account_synced_at"

    // The settings that ride along with groups + special days.
    private val SYNCED_INTS = listOf("ring_seconds", "pause_seconds")
    private val SYNCED_STRINGS = listOf(
        "theme", "kw_birthday", "kw_anniversary", "kw_passed", "google_accounts",
    )

    // The run history that rides along too — the most recent runs only.
    private const val SYNCED_RUNS = 30

    private fun prefs(c: Context) = c.getSharedPreferences("roomphones", Context.MODE_PRIVATE)

    fun signedIn(c: Context) = prefs(c).getString(TOKEN, null) != null

    /** False only when a signed-in account says this phone is not the one placing calls. */
    fun isCallingPhone(c: Context) = !signedIn(c) || prefs(c).getBoolean(CALLING, true)
    fun email(c: Context) = prefs(c).getString(EMAIL, "") ?: ""

    /** Epoch-millis of the last successful reach, or 0 if none yet. */
    fun lastSync(c: Context) = prefs(c).getLong(SYNCED_AT, 0L)

    /** Any local edit marks the account for the next sync, while signed in. */
    fun markChanged(c: Context) {
        // Edits made while signed out aren't marked. At sign-in, DIRTY is set from whether groups
        // exist instead.
        if (signedIn(c)) prefs(c).edit().putBoolean(DIRTY, true).apply()
    }

    /** Runs the Google sign-in sheet; [done] fires back on the main thread. */
    fun signIn(activity: Activity, done: (Result<Boolean>) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            // The client id is fetched on this worker thread. An empty id means the server has
            // Google sign-in turned off.
            val config = runCatching { Remote.request("GET", "auth/config", null).optString("googleClientId") }
            config.onFailure { main.post { done(Result.failure(it)) } }.onSuccess { clientId ->
                if (clientId.isEmpty()) {
                    main.post { done(Result.failure(Remote.ApiException("Google sign-in is off on the server"))) }
                    return@onSuccess
                }
                val googleId = GetGoogleIdOption.Builder()
                    .setServerClientId(clientId)
                    // Show every Google account on the phone, not only accounts that
                    // already signed into this app before.
                    .setFilterByAuthorizedAccounts(false)
                    .build()
                val request = GetCredentialRequest.Builder().addCredentialOption(googleId).build()
                // The credential sheet needs the activity, so it is started on the main thread.
                // Its callback runs on a thread of its own, which ends with it, so finishSignIn's
                // network calls stay off the main thread.
                main.post {
                    CredentialManager.create(activity).getCredentialAsync(
                        activity, request, CancellationSignal(),
                        Executor { Thread(it).start() },
                        object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                            override fun onResult(result: GetCredentialResponse) {
                                // Any exception from finishSignIn, including the token exchange,
                                // reaches done as a failure.
                                val outcome = runCatching { finishSignIn(activity, result.credential) }
                                main.post { done(outcome) }
                            }
                            override fun onError(e: GetCredentialException) {
                                main.post { done(Result.failure(Remote.ApiException(e.message ?: "Google sign-in was cancelled"))) }
                            }
                        },
                    )
                }
            }
        }.start()
    }

    /** Trade the Google id token for an app token, then sync immediately and settle
     *  whichever copy is newer. Runs on the worker thread. */
    private fun finishSignIn(activity: Activity, cred: Credential): Boolean {
        if (cred !is CustomCredential || cred.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw Remote.ApiException("Google didn't return an account")
        }
        val idToken = GoogleIdTokenCredential.createFrom(cred.data).idToken
        val body = JSONObject().put("id_token", idToken).put("app", "nodemores").put("device", Build.MODEL)
        val response = Remote.request("POST", "auth/google", body)
        val userObj = response.optJSONObject("user") ?: JSONObject()
        prefs(activity).edit()
            .putString(TOKEN, response.getString("token"))
            .putString(EMAIL, userObj.optString("email"))
            .putString(NAME, userObj.optString("name"))
            .putLong(BASE_MS, 0)
            // Groups made before sign-in are pushed on the first sync.
            .putBoolean(DIRTY, Groups.load(activity).isNotEmpty())
            .apply()
        return sync(activity)
    }

    fun signOut(c: Context) {
        // The token is read before the keys are removed so the revoke request can still use it.
        val token = prefs(c).getString(TOKEN, null)
        // Only account keys are removed. Groups, special days and settings stay on the phone.
        prefs(c).edit().remove(TOKEN).remove(EMAIL).remove(NAME).remove(BASE_MS)
            .remove(DIRTY).remove(CALLING).remove(SYNCED_AT).apply()
        // Revoke the server-side session too, so a copy of the token can't outlive the
        // sign-out on this phone.
        if (token != null) {
            // A failed revoke is ignored; the local sign-out has already happened.
            Thread { runCatching { Remote.request("DELETE", "auth/token", null, token) } }.start()
        }
    }

    /**
     * One round-trip with the server. Returns true when the groups changed.
     * Blocking; call it from a worker thread. No-op while signed out. One sync at a time, so
     * the sync an edit starts waits for a push still in flight instead of racing it.
     */
    @Synchronized
    fun sync(c: Context): Boolean {
        val p = prefs(c)
        val token = p.getString(TOKEN, null) ?: return false
        val device = Remote.deviceId(c)
        try {
            // The device id goes with every read so the server can answer per device.
            val account = Remote.request("GET", "nodemores/me?device=$device", null, token)
                .getJSONObject("account")
            // Preserve an unpushed first sign-in instead of treating the server's empty
            // document as a newer schedule.
            val serverMs = account.optLong("updatedMs")
            var changed: Boolean
            val dirty = p.getBoolean(DIRTY, false)
            // A newer server copy wins even over unpushed local edits, which are then dropped. For
            // example, with baseline 1000 and server 2000 the server copy loads; with both at 2000
            // a dirty phone pushes instead. The serverMs != 0 test keeps a dirty phone from
            // adopting an empty server document.
            if (serverMs > p.getLong(BASE_MS, 0L) && (!dirty || serverMs != 0L)) {
                // Someone else saved a newer schedule: load it, keep nothing local.
                changed = apply(c, account)
            } else if (dirty) {
                // We hold unpushed changes. Push them with our baseline; a 409 answer
                // carries the server's account, which we adopt the same way.
                val body = JSONObject().put("device", device).put("data", document(c))
                    .put("baseMs", p.getLong(BASE_MS, 0L))
                try {
                    val saved = Remote.request("PUT", "nodemores/me", body, token).getJSONObject("account")
                    keep(c, saved)
                    // An edit made while the push was in flight stays marked for the next sync.
                    if (document(c).toString() == body.getJSONObject("data").toString()) {
                        p.edit().putBoolean(DIRTY, false).apply()
                    }
                    changed = false
                } catch (e: Remote.HttpException) {
                    // Only a 409 that carries an account is adopted. Any other failure goes to the
                    // outer catch, where a 401 signs out and anything else reaches the caller.
                    val merged = e.json?.optJSONObject("account") ?: throw e
                    if (e.code != 409) throw e
                    changed = apply(c, merged)
                }
            } else {
                // Nothing new either way: take the server's timestamp and calling flag.
                keep(c, account)
                changed = false
            }
            // Stamp the sync even when the schedule was unchanged, so "last synced"
            // shows the phone still reaches the server.
            p.edit().putLong(SYNCED_AT, System.currentTimeMillis()).apply()
            return changed
        } catch (e: Remote.HttpException) {
            // Only a 401 is handled here. Other HTTP and network errors propagate, and syncSoon
            // swallows them.
            if (e.code != 401) throw e
            signOut(c) // the session is no longer valid
            return false
        }
    }

    /** [sync] without blocking the caller — for the fire-and-forget pushes after edits. */
    fun syncSoon(c: Context) {
        if (!signedIn(c)) return
        // The application context keeps the thread from holding an activity.
        val app = c.applicationContext
        Thread { runCatching { sync(app) } }.start()
    }

    /** The schedule as the server stores it: groups, special days, the settings
     *  worth keeping in step across phones, and the recent runs. */
    @Throws(JSONException::class)
    private fun document(c: Context): JSONObject {
        val p = prefs(c)
        val settings = JSONObject()
        // Only stored ints are sent, so an unset value isn't pushed as 0.
        for (key in SYNCED_INTS) if (p.contains(key)) settings.put(key, p.getInt(key, 0))
        for (key in SYNCED_STRINGS) p.getString(key, null)?.let { settings.put(key, it) }
        val runs = JSONArray()
        // The newest runs only.
        for (r in RunStatus.history(c).take(SYNCED_RUNS)) {
            val calls = JSONArray()
            for (call in r.calls) {
                calls.put(JSONObject().put("name", call.name).put("status", call.status)
                    .put("note", call.note).put("talk", call.talk))
            }
            runs.put(JSONObject().put("start", r.start).put("group", r.group)
                .put("kind", r.kind).put("trigger", r.trigger).put("result", r.result)
                .put("calls", calls))
        }
        return JSONObject()
            .put("groups", JSONArray(Groups.raw(c)))
            .put("specialDays", JSONArray(SpecialDays.raw(c)))
            .put("settings", settings)
            .put("runs", runs)
    }

    /** The whole schedule as a readable JSON document, tagged with its format. */
    fun exportJson(c: Context): String =
        document(c).put("format", "nodemores-1").toString(2)

    /**
     * Replaces the schedule from a document [exportJson] produced. Returns false when
     * the text isn't a Nodemores export at all, before touching anything.
     */
    fun importJson(c: Context, json: String): Boolean {
        val doc = runCatching { JSONObject(json) }.getOrNull() ?: return false
        // Both checks run before any write, so rejected text leaves the schedule untouched.
        val groups = doc.optJSONArray("groups") ?: return false
        // Alarms are cancelled while the old groups can still be loaded; after replaceRaw they
        // can't be found. rearmAll below arms the new set.
        Groups.load(c).forEach { ScheduleReceiver.cancelGroup(c, it) }
        Groups.replaceRaw(c, groups.toString())
        // A missing specialDays array keeps the current special days. Settings keys absent from
        // the file likewise keep their current values.
        doc.optJSONArray("specialDays")?.let { SpecialDays.replaceRaw(c, it.toString()) }
        val settings = doc.optJSONObject("settings") ?: JSONObject()
        val edit = prefs(c).edit()
        for (key in SYNCED_INTS) if (settings.has(key)) edit.putInt(key, settings.optInt(key))
        for (key in SYNCED_STRINGS) if (settings.has(key)) edit.putString(key, settings.optString(key))
        edit.apply()
        // markChanged and syncSoon both check sign-in again; this check only skips starting the
        // thread.
        if (signedIn(c)) { markChanged(c); syncSoon(c) }
        ScheduleReceiver.rearmAll(c)
        return true
    }

    /** Adopt the server's document wholesale. Returns whether the group set changed. */
    private fun apply(c: Context, account: JSONObject): Boolean {
        val data = account.optJSONObject("data") ?: JSONObject()
        val beforeGroups = Groups.raw(c)
        // An absent groups array leaves the local groups in place.
        data.optJSONArray("groups")?.let { Groups.replaceRaw(c, it.toString()) }
        data.optJSONArray("specialDays")?.let { SpecialDays.replaceRaw(c, it.toString()) }
        val settings = data.optJSONObject("settings") ?: JSONObject()
        val edit = prefs(c).edit()
        for (key in SYNCED_INTS) if (settings.has(key)) edit.putInt(key, settings.optInt(key))
        for (key in SYNCED_STRINGS) if (settings.has(key)) edit.putString(key, settings.optString(key))
        // DIRTY is cleared in the same edit as the adopted settings.
        edit.putBoolean(DIRTY, false).apply()
        keep(c, account)
        ScheduleReceiver.rearmAll(c)
        // Only the raw group text is compared, so a change to special days or settings alone
        // returns false.
        return beforeGroups != Groups.raw(c)
    }

    /** Record the server's timestamp and calling-phone flag for this account. */
    private fun keep(c: Context, account: JSONObject) {
        prefs(c).edit()
            .putLong(BASE_MS, account.optLong("updatedMs"))
            .putBoolean(CALLING, account.optBoolean("callingPhone", true))
            .apply()
    }
}
