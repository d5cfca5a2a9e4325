package group.betterliving.nodemores

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Account.sync against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = c.getSharedPreferences("roomphones", Context.MODE_PRIVATE)

    @Before fun stub() = StubServer.pointAt(c)

    // A fresh account on the stub, held the way finishSignIn keeps it.
    private fun signIn(): String {
        val payload = """{"email":"u${System.nanoTime()}@example.org"}""".toByteArray()
        val idToken = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload) + ".s"
        val token = Remote.request("POST", "auth/google", JSONObject().put("id_token", idToken)).getString("token")
        prefs.edit().putString("account_token", token).putLong("account_base_ms", 0)
            .putBoolean("account_dirty", Groups.load(c).isNotEmpty()).commit()
        return token
    }

    private fun server(token: String) =
        Remote.request("GET", "nodemores/me?device=${Remote.deviceId(c)}", null, token).getJSONObject("account")

    // Another phone of the same account saves these groups.
    private fun pushFromElsewhere(token: String, groups: JSONArray) =
        Remote.request("PUT", "nodemores/me", JSONObject().put("device", "other")
            .put("data", JSONObject().put("groups", groups)).put("baseMs", 0), token)

    // The stored form of one group by this name, with no group left on the phone. Made while
    // signed out, so no sync starts.
    private fun groupElsewhere(name: String): JSONArray {
        Groups.create(c, name)
        return JSONArray(Groups.raw(c)).also { Groups.replaceRaw(c, "[]") }
    }

    @Test
    fun pushesGroupsMadeBeforeSignIn() {
        Groups.create(c, "Choir")
        val token = signIn()
        // An edit made while the push is in flight, here as its answer is kept, goes with the next sync.
        val edit = object : SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(p: SharedPreferences, key: String?) {
                if (key != "account_base_ms") return
                p.unregisterOnSharedPreferenceChangeListener(this)
                Groups.replaceRaw(c, Groups.raw(c).replace("Choir", "Choir and band"))
                Account.markChanged(c)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(edit)
        assertFalse(Account.sync(c))
        val groups = server(token).getJSONObject("data").getJSONArray("groups")
        assertEquals("Choir", groups.getJSONObject(0).getString("name"))
        assertTrue(Account.lastSync(c) > 0)
        assertFalse(Account.sync(c))
        assertEquals("Choir and band", server(token).getJSONObject("data").getJSONArray("groups").getJSONObject(0).getString("name"))
    }

    @Test
    fun pullsANewerServerCopy() {
        val band = groupElsewhere("Band")
        val token = signIn()
        pushFromElsewhere(token, band)
        assertTrue(Account.sync(c))
        assertEquals(listOf("Band"), Groups.load(c).map { it.name })
    }

    @Test
    fun adoptsTheServerCopyOn409() {
        val band = groupElsewhere("Band")
        Groups.create(c, "Choir")
        val token = signIn()
        val saved = pushFromElsewhere(token, band).getJSONObject("account").getLong("updatedMs")
        // A baseline the server doesn't hold: the phone pushes, and the server refuses it.
        prefs.edit().putLong("account_base_ms", saved + 1).commit()
        assertTrue(Account.sync(c))
        assertEquals(listOf("Band"), Groups.load(c).map { it.name })
        assertEquals(saved, server(token).getLong("updatedMs"))
    }

    @Test
    fun signsOutWhenTheTokenWasRevoked() {
        val token = signIn()
        Remote.request("DELETE", "auth/token", null, token)
        assertFalse(Account.sync(c))
        assertFalse(Account.signedIn(c))
    }
}
