package com.torneren.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torneren.app.net.AccountClient
import com.torneren.app.net.LegacyImportChoice
import com.torneren.app.net.LocalAccountData
import com.torneren.app.net.UsageJournal
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val account = AccountClient(application)
    internal val events = UsageJournal(application)

    private var signOutAnswer: CompletableDeferred<Boolean>? = null
    private var legacyImportAnswer: CompletableDeferred<LegacyImportChoice>? = null

    fun deleteDeviceData() {
        // Runs only while signed out and while no other account action is in progress.
        if (!accountBusy && !account.isSignedIn) {
            accountBusy = true
            viewModelScope.launch {
                try {
                    account.deleteDeviceData()
                } catch (failure: IOException) {
                    message = failure.message
                } finally {
                    accountBusy = false
                }
            }
        }
    }

    internal suspend fun confirmLegacyImport(
        data: LocalAccountData,
        email: String,
    ): LegacyImportChoice {
        val answer = CompletableDeferred<LegacyImportChoice>()
        legacyImportAnswer = answer
        legacyImport = data to email
        // The finally clears the prompt even if the waiting coroutine is cancelled, so no stale
        // prompt stays shown.
        return try {
            answer.await()
        } finally {
            legacyImport = null
            legacyImportAnswer = null
        }
    }

    internal fun answerLegacyImport(choice: LegacyImportChoice) {
        // Does nothing when no prompt is pending, and a second answer is ignored because complete
        // only succeeds once.
        legacyImportAnswer?.complete(choice)
    }

    internal suspend fun confirmLoss(count: Int): Boolean {
        val answer = CompletableDeferred<Boolean>()
        signOutAnswer = answer
        signOutWarning = count
        return try {
            answer.await()
        } finally {
            signOutAnswer = null
            signOutWarning = null
        }
    }

    fun answerSignOut(confirm: Boolean) {
        signOutAnswer?.complete(confirm)
    }

    fun signOut() {
        if (!accountBusy && account.isSignedIn) {
            accountBusy = true
            account.preparingSignOut = true
            // Captured before the sync starts, so a session change during the suspending sync
            // makes isCurrent false below.
            val session = events.captureSession()
            viewModelScope.launch {
                try {
                    sync(forSignOut = true, session = session)
                    // While still signed in, a session that is no longer current must not sign anyone out.
                    if (account.isSignedIn && !events.isCurrent(session)) return@launch
                    var confirmed = true
                    val unsent = account.unsentRideCount()
                    // Ask only when rides would be lost or the last sync reported a problem;
                    // otherwise sign out without prompting.
                    if (unsent != 0 || syncProblem != null) {
                        confirmed = confirmLoss(unsent)
                    }
                    // If the sync already left the account signed out, the session check no longer
                    // applies.
                    if (confirmed &&
                        (!account.isSignedIn || events.isCurrent(session))
                    ) {
                        account.signOut()
                    }
                } catch (failure: IOException) {
                    message = failure.message
                } finally {
                    // Runs after the early return and after a failure too, so the busy flags never
                    // stay set.
                    account.preparingSignOut = false
                    accountBusy = false
                }
            }
        }
    }

    fun deleteAccount() {
        viewModelScope.launch {
            runCatching { account.delete() }
                .onSuccess {
                    accountEmail = ""
                    clearSyncStatus()
                    message = t("Account deleted")
                }
                .onFailure { message = it.message }
        }
    }

}
