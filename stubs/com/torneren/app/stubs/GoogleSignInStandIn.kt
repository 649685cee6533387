package com.torneren.app.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialManagerImpl
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google's sign-in on the phone (Credential Manager): a Robolectric shadow of
 * CredentialManagerImpl, registered in robolectric.properties, that answers a "Sign in with Google"
 * request at once with a Google ID-token credential for the phone's one Google account, [EMAIL].
 * The token is an unsigned JWT whose claims name the e-mail, as verified, and the client id the
 * request asked for, as the account server's stand-in reads it. Other requests find no credential.
 */
@Implements(CredentialManagerImpl::class)
class GoogleSignInStandIn {
    @Implementation
    fun getCredentialAsync(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException("No Google account offers this credential")) }
            return
        }
        val claims = JSONObject().put("aud", option.serverClientId).put("email", EMAIL).put("email_verified", true)
        fun part(json: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
        val idToken = part(JSONObject().put("alg", "none")) + "." + part(claims) + "."
        val credential = GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(idToken).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    companion object {
        const val EMAIL = "ann@example.com"
    }
}
