package com.torneren.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Prefs
import com.torneren.app.data.Profile
import com.torneren.app.data.WellnessRepo
import com.torneren.app.net.AccountClient
import com.torneren.app.net.LocalAccountData
import com.torneren.app.net.UsageJournal
import com.torneren.app.plan.PlanRepo
import com.torneren.app.workout.WorkoutRepo
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs: Prefs
    private val events: UsageJournal
    private val history: HistoryRepo
    private val repo: WorkoutRepo
    private val plans: PlanRepo
    private val wellness: WellnessRepo
    private val account: AccountClient

    /** Turns off the sign-in requirement in tests. */
    private val testNoAccount: Boolean

    /** Sign-in is required unless the test flag turns it off. */
    val needsSignIn: Boolean get() = accountEmail.isEmpty() && !testNoAccount

    /** Signs in with Google through Credential Manager, falling back to the browser sign-in page. */
    fun signInWithGoogle(context: Context) {
        // Ignored while another account operation runs or once signed in, so a second tap cannot
        // start a parallel sign-in.
        if (accountBusy || account.isSignedIn()) return
        viewModelScope.launch {
            accountBusy = true
            try {
                // An interrupted account cleanup is resumed before any new sign-in starts.
                account.resumeCleanup()
                val clientId = account.googleClientId()
                val idToken = try {
                    val option = GetSignInWithGoogleOption.Builder(clientId).build()
                    val request = GetCredentialRequest.Builder()
                        .addCredentialOption(option)
                        .build()
                    val credential = CredentialManager.create(context).getCredential(context, request).credential
                    // Only a Google ID token credential yields a token; any other credential type
                    // gives null and leads to the browser fallback.
                    if (credential is CustomCredential &&
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) GoogleIdTokenCredential.createFrom(credential.data).idToken else null
                } catch (_: GetCredentialCancellationException) {
                    message = t("Sign-in was cancelled")
                    return@launch
                } catch (_: Exception) {
                    // Any other Credential Manager failure falls back to the browser sign-in page.
                    null
                }
                if (idToken != null) {
                    if (account.signInWithIdToken(idToken) { _, _ -> localAccountData() }) publishSignIn()
                } else {
                    // No Google ID token: fall back to the browser sign-in page.
                    try {
                        // Failing to start the activity, for example when no app handles the link,
                        // only shows a message.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, account.signInUri()),
                        )
                    } catch (_: Throwable) {
                        message = t("Cannot open the sign-in page")
                    }
                }
            } catch (e: Exception) {
                message = e.message
            } finally {
                accountBusy = false
            }
        }
    }

    /** Handles the sign-in callback: exchanges the one-time grant or reports the error. */
    private fun finishSignIn(uri: Uri) {
        // Without a grant the callback only carries an error code; an unknown or absent code gets
        // the generic message.
        if (accountBusy || account.isSignedIn()) return
        val grant = uri.getQueryParameter("grant")
        if (grant == null) {
            message = when (uri.getQueryParameter("error")) {
                "email" -> t("Google did not confirm an e-mail address for this account")
                "cancelled" -> t("Sign-in was cancelled")
                else -> t("Google sign-in failed \u2013 try again")
            }
            return
        }
        viewModelScope.launch {
            accountBusy = true
            try {
                if (account.finish(grant) { _, _ -> localAccountData() }) publishSignIn()
            } catch (e: Exception) {
                message = e.message
            } finally {
                accountBusy = false
            }
        }
    }

    private suspend fun publishSignIn() {
        // needsSignIn turns false once accountEmail is non-empty.
        accountEmail = prefs.accountEmail
        message = t("Signed in")
        sync()
    }

    /** Summary of the local data that belongs to the account. */
    fun localAccountData() = LocalAccountData(
        history.getTrainingRides().size,
        plans.plans.size,
        repo.importedFiles().size,
        profile != Profile() || prefs.profileUpdated != 0L,
        wellness.days.isNotEmpty(),
    )

    /** True when there is local account data or a pending cleanup to delete. */
    val canDeleteDeviceData: Boolean get() =
        prefs.accountCleanupPending || prefs.accountOwner.isNotEmpty() ||
            localAccountData().any || history.hasKeptFiles()

    /** Continues an interrupted account deletion cleanup. */
    fun resumeAccountCleanup() {
        // Skipped while a sign-in is running, so both never run together.
        if (accountBusy || !prefs.accountCleanupPending) return
        try {
            account.resumeCleanup()
        } catch (e: Throwable) {
            message = e.message
        }
    }
}
