/*
 * Signs in through a credential provider registered for the test against the local test server,
 * waits for the asynchronous callback, then checks that the account email is stored and that the
 * server's account record holds the group created before sign-in and the callingPhone flag.
 */
package group.betterliving.nodemores

import android.app.Activity
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in through the credential sheet (a stand-in here), the token exchange and the first sync. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun signInStoresTheAccountAndSyncs() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StubServer.pointAt(activity)
        StandInGoogleSignIn.register(activity)
        Groups.create(activity, "Choir")
        var result: Result<Boolean>? = null
        Account.signIn(activity) { result = it }
        // Tries up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each
        // time so callbacks posted to it can run.
        for (i in 0 until 200) {
            if (result != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The message is the Result's text, so a failure shows its exception.
        assertTrue(result.toString(), result!!.isSuccess)
        assertEquals(StandInGoogleSignIn.EMAIL, Account.email(activity))
        // The token comes from the same roomphones preferences that pointAt wrote the server
        // address into.
        val token = activity.getSharedPreferences("roomphones", Context.MODE_PRIVATE).getString("account_token", null)
        val account = Remote.request("GET", "nodemores/me?device=${Remote.deviceId(activity)}", null, token)
            .getJSONObject("account")
        // Groups.create ran before signIn, so the test expects sign-in's first sync to have sent
        // the local group to the server.
        assertEquals("Choir", account.getJSONObject("data").getJSONArray("groups").getJSONObject(0).getString("name"))
        assertTrue(account.getBoolean("callingPhone"))
    }
}
