/*
 * Answers every get request at once with a Google id-token credential for a fixed email, showing
 * no sheet; register lets androidx.credentials find it among the package's services.
 */
package group.betterliving.nodemores

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * A stand-in for Google's sign-in sheet: a credential provider that answers with a Google
 * id-token credential for [EMAIL]. Compiled with the tests and registered only by runs and tests here.
 */
class StandInGoogleSignIn(@Suppress("UNUSED_PARAMETER") c: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"email":"$EMAIL"}""".toByteArray())
        // The token's middle part is unsigned base64url JSON holding only the email, with dummy
        // outer parts, unlike a signed Google token.
        val credential = GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken("h.$payload.s").build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        const val EMAIL = "ann@example.org"

        /** Offers this provider to androidx.credentials, as an app's manifest would. */
        fun register(c: Context) {
            // Robolectric's framework credential service never answers; without it,
            // androidx.credentials turns to the providers the package offers, as before Android 14.
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(c.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = c.packageName
                name = StandInGoogleSignIn::class.java.name
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", StandInGoogleSignIn::class.java.name)
                }
            })
        }
    }
}
