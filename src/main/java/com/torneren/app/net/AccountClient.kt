package com.torneren.app.net

import android.net.Uri
import android.util.Base64
import com.torneren.app.data.Prefs
import com.torneren.app.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * Client for the account server: Google sign-in, sync, coach and calendar.
 */
class AccountClient(
    private val prefs: Prefs,
    private val http: OkHttpClient = OkHttpClient()
) {
    /** Usage journal, flushed before sign-out and cleared when the session ends. */
    internal var events: UsageJournal? = null

    /** While true, a 401 only drops the session instead of forgetting local data. */
    var preparingSignOut = false

    /** Number of saved rides not yet sent to the server. */
    var unsentRideCount: () -> Int = { 0 }

    /** True when this device holds earlier account data that a fresh sign-in
     *  must clear first. */
    var hasAccountHistory: () -> Boolean = { false }

    /** Summary of local data that a first sign-in may add to the account. */
    internal var localData: () -> LocalAccountData = { LocalAccountData() }

    /** Identifiers of local rides not yet sent, discarded when the account is forgotten. */
    var unsentRideIds: () -> Set<String> = { emptySet() }

    /**
     * Asks whether local data should be added to the newly signed-in account,
     * deleted, or the sign-in cancelled.
     */
    internal var confirmLegacyImport: suspend (LocalAccountData, String) -> LegacyImportChoice =
        { _, _ -> LegacyImportChoice.CANCEL }

    /** Called when the server session ends. */
    var onSessionLost: () -> Unit = {}

    /** Called after local account data was cleared. */
    var onForget: (String, Boolean, Boolean, Set<String>) -> Unit = { _, _, _, _ -> }

    // Longer timeouts for the streamed coach reply.
    private val slow = http.newBuilder()
        .readTimeout(3, TimeUnit.MINUTES)
        .callTimeout(4, TimeUnit.MINUTES)
        .build()

    val isSignedIn get() = prefs.hasActiveAccount

    /**
     * One request to the account server. [token] defaults to the current
     * account token.
     */
    private suspend fun send(
        method: String,
        path: String,
        body: JSONObject?,
        authorized: Boolean,
        token: String = prefs.accountToken
    ): JSONObject {
        val (status, json) = withContext(Dispatchers.IO) {
            val request = Request.Builder().url("https://accounts.example$path")
            val payload = body?.toString()?.toRequestBody("application/json".toMediaType())
            when (method) {
                "GET" -> request.get()
                "PUT" -> request.put(payload ?: "{}".toRequestBody("application/json".toMediaType()))
                "DELETE" -> request.delete()
                else -> request.post(payload ?: "{}".toRequestBody("application/json".toMediaType()))
            }
            // Unauthorized calls such as sign-in send no Authorization header at all.
            if (authorized) request.header("Authorization", "Bearer $token")
            try {
                http.newCall(request.build()).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    // A reply that is not JSON counts as an empty object.
                    val parsed = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                    response.code to parsed
                }
            } catch (e: IOException) {
                // Network failures surface as one readable message.
                throw IllegalStateException(t("No connection to the server").toString())
            }
        }
        // Logout is exempt because revoke() sends a token that is usually no longer current.
        // Checking it would throw SignedOutException, and a 401 would start forget() again.
        if (authorized && path != "/auth/logout") checkSession(token, status)
        if (status !in 200..299) {
            val error = json.optString("error")
            throw AccountResponseException(
                status = status,
                message = if (error.isEmpty()) t("The server answered {0}", status)
                          else t(error),
                conflict = if (status == 409) json else null
            )
        }
        return json
    }

    /**
     * Throws [SignedOutException] when [used] is no longer the current token,
     * and ends the session on a 401.
     */
    private fun checkSession(used: String, status: Int = 200) {
        // A token that changed while the request ran means the user signed out or in meanwhile, so
        // the reply belongs to a dead session and is discarded, whatever the status.
        if (used != prefs.accountToken) throw SignedOutException()
        if (status == 401) {
            // Unsent rides or a running sign-out keep local data: only the session is dropped.
            if (preparingSignOut || unsentRideCount() > 0) {
                prefs.dropAccountSession()
                events?.clear()
                onSessionLost()
            } else {
                forget()
            }
            throw SignedOutException()
        }
    }

    /**
     * URL that starts Google sign-in in the browser. A fresh verifier is kept in
     * [Prefs.signInVerifier]; only its SHA-256 challenge goes into the URL.
     */
    fun signInUri(): Uri {
        // 32 random bytes give a 43-character URL-safe verifier with no padding. The 32-byte
        // SHA-256 digest likewise gives a 43-character challenge.
        val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val verifier = Base64.encodeToString(raw, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
        )
        prefs.signInVerifier = verifier
        return Uri.parse("https://accounts.example/auth/google/start")
            .buildUpon()
            .appendQueryParameter("challenge", challenge)
            .appendQueryParameter("return", "android")
            .build()
    }

    suspend fun googleClientId(): String {
        val json = send("GET", "/auth/google/config", null, false)
        return json.getString("clientId")
    }

    suspend fun signInWithIdToken(idToken: String, confirmLoss: suspend (Int) -> Boolean): Boolean {
        // Finish any pending local cleanup first.
        resumeCleanup()
        return completeSignIn(
            send("POST", "/auth/google/token", JSONObject().put("idToken", idToken), false),
            confirmLoss
        )
    }

    suspend fun finish(grant: String, confirmLoss: suspend (Int) -> Boolean): Boolean {
        // The verifier is cleared before use, so a grant can be finished only once. A second
        // finish(), or one without signInUri(), finds it empty.
        val verifier = prefs.signInVerifier.also { prefs.signInVerifier = "" }
        if (verifier.isEmpty()) throw IllegalStateException(t("Sign-in has expired – try again").toString())
        resumeCleanup()
        val json = send("POST", "/auth/google/finish",
            JSONObject().put("grant", grant).put("verifier", verifier), false)
        return completeSignIn(json, confirmLoss)
    }

    /**
     * Stores the new session after clearing or keeping local data as the user
     * chose. When the user cancels, the new token is revoked and false returned.
     */
    private suspend fun completeSignIn(json: JSONObject, confirmLoss: suspend (Int) -> Boolean): Boolean {
        // Finish any pending local cleanup before a new session is stored.
        resumeCleanup()
        val token = json.getString("token")
        val email = json.getString("email")
        // getString already throws when a field is missing. This also rejects fields that are
        // present but blank.
        if (token.isBlank() || email.isBlank()) {
            throw IllegalArgumentException(t("Google did not confirm an e-mail address for this account").toString())
        }
        val owner = prefs.accountOwner
        val same = owner.equals(email, ignoreCase = true)
        // A different account takes over. Unsent rides would be lost, so the user is asked only
        // when there are some. Declining revokes the new token before anything is stored.
        if (owner.isNotEmpty() && !same) {
            val pending = unsentRideCount()
            if (pending > 0 && !confirmLoss(pending)) {
                revoke(token)
                return false
            }
            forget(discarded = unsentRideIds())
        } else if (owner.isEmpty() && (prefs.accountSynced || prefs.stravaConnected || hasAccountHistory())) {
            forget()
        } else if (owner.isEmpty()) {
            // First sign-in on this device: ask whether existing local data joins the account.
            val local = localData()
            if (local.any) {
                when (confirmLegacyImport(local, email)) {
                    LegacyImportChoice.ADD -> Unit
                    LegacyImportChoice.DELETE -> forget()
                    LegacyImportChoice.CANCEL -> {
                        revoke(token)
                        return false
                    }
                }
            }
        }
        // The synced flag survives only when the same e-mail signs in again. A different or first
        // owner starts unsynced.
        prefs.saveAccountSession(token, email, same && prefs.accountSynced)
        return true
    }

    /** Finishes a local cleanup that was interrupted earlier. */
    fun resumeCleanup() {
        if (prefs.accountCleanupPending) forget()
    }

    private fun forget(
        deleteRideFiles: Boolean = false,
        all: Boolean = false,
        discarded: Set<String> = emptySet()
    ) {
        try {
            events?.clear()
            prefs.dropAccountSession(
                clearing = true,
                deleteRideFiles = deleteRideFiles,
                all = all,
                discarded = discarded
            )
            onSessionLost()
            // The flags come from prefs, not from the parameters, so a resumed cleanup reports
            // what the interrupted one stored.
            onForget(
                prefs.accountOwner,
                prefs.accountCleanupDeletesRideFiles,
                prefs.accountCleanupAll,
                prefs.accountCleanupDiscarded
            )
            // This runs last: if a callback throws, it is skipped and resumeCleanup() retries
            // while accountCleanupPending stays set.
            prefs.finishAccountCleanup()
        } catch (e: Exception) {
            throw IOException(t("Could not clear local account data. Try again."), e)
        }
    }

    suspend fun signOut() {
        val token = prefs.accountToken
        events?.flush(drain = true)
        // If the flush ended or replaced the session, the token has changed and there is nothing
        // left to sign out.
        if (prefs.accountToken != token) return
        forget(discarded = unsentRideIds())
        if (token.isNotEmpty()) revoke(token)
    }

    /** Failures are ignored: the local sign-out has already happened. */
    private suspend fun revoke(token: String) {
        // The token is passed explicitly because by now prefs may hold none or a different one.
        runCatching { send("POST", "/auth/logout", null, true, token) }
    }

    /** Clears all local account data at the user's request. */
    fun deleteDeviceData() {
        forget(all = true)
    }

    suspend fun delete() {
        // send() throws when the server refuses the request or cannot be
        // reached, leaving local data in place.
        send("DELETE", "/account", null, true)
        // The account is gone, so local data is cleared as well.
        forget(deleteRideFiles = true)
    }

    suspend fun items(body: JSONObject): JSONObject {
        return send("POST", "/items", body, true)
    }

    /** Coach memory changes, older than [before] when given. */
    suspend fun coachChanges(before: Long?): JSONObject {
        // With before = null, the newest changes are requested without a query.
        val query = before?.let { "?before=$it" } ?: ""
        return send("GET", "/coach/changes$query", null, true)
    }

    suspend fun changeCoachMemory(body: JSONObject): JSONObject {
        // This mutates the caller's body as well.
        return send("POST", "/coach/change", body.put("confirmed", true), true)
    }

    suspend fun pull(): JSONObject {
        val response = send("GET", "/sync", null, true)
        return response.optJSONObject("docs") ?: JSONObject()
    }

    /** Returns the final JSON object, the `{"t":...}` deltas already delivered. */
    suspend fun coach(body: JSONObject, onText: (String) -> Unit): JSONObject =
        withContext(Dispatchers.IO) {
            val sent = prefs.accountToken
            // This mutates the caller's body. The "stream" flag asks for line-delimited deltas
            // instead of one reply.
            body.put("stream", true)
            val request = Request.Builder()
                .url("https://accounts.example/coach")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer $sent")
                .build()
            try {
                slow.newCall(request).execute().use { response ->
                    // Check the token and status before reading the stream.
                    withContext(Dispatchers.Main) { checkSession(sent, response.code) }
                    val source = response.body?.source() ?: throw IllegalStateException(
                        t("The server answered {0}", response.code).toString()
                    )
                    var terminal: JSONObject? = null
                    while (true) {
                        // readUtf8Line returns null at the end of the stream.
                        val line = source.readUtf8Line() ?: break
                        if (line.isBlank()) continue
                        val message = JSONObject(line)
                        // Only a line whose sole key is "t" is a delta. Every other line replaces
                        // terminal, so the last non-delta line becomes the result.
                        if (message.length() == 1 && message.has("t")) {
                            // Recheck the session before each delta reaches the UI.
                            val delta = message.getString("t")
                            withContext(Dispatchers.Main) {
                                checkSession(sent)
                                onText(delta)
                            }
                        } else {
                            terminal = message
                        }
                    }
                    // The session may have ended after the last delta, so it is checked again
                    // before the result is returned.
                    withContext(Dispatchers.Main) { checkSession(sent) }
                    // A stream without any non-delta line counts as a failed reply.
                    val complete = terminal ?: throw IllegalStateException(
                        t("The server answered {0}", response.code).toString()
                    )
                    if (complete.has("error")) {
                        throw IllegalStateException(t(complete.getString("error")).toString())
                    }
                    complete
                }
            } catch (e: IOException) {
                throw IllegalStateException(t("No connection to the server").toString())
            }
        }

    suspend fun connections(): List<AiConnection> {
        val array = send("GET", "/connections", null, true).getJSONArray("connections")
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            AiConnection(
                id = item.getString("id"),
                name = item.getString("name"),
                created = item.getLong("created"),
                lastUsed = item.getLong("lastUsed")
            )
        }
    }

    suspend fun disconnectAi(id: String) {
        send("DELETE", "/connections/$id", null, true)
    }

    /**
     * Calendar feed URL. With [reset] the request is sent as DELETE instead of POST.
     */
    suspend fun calendarLink(polish: Boolean, reset: Boolean = false): String {
        // With polish = true, "?lang=pl" is appended. Otherwise the server default applies.
        val query = if (polish) "?lang=pl" else ""
        val method = if (reset) "DELETE" else "POST"
        return send(method, "/calendar$query", null, true).getString("url")
    }

    /**
     * Sends a crash report or the log ([kind] "crash" or "log") and returns the reference number
     * the server gave it. A signed-in user's report goes with the account.
     */
    suspend fun sendReport(kind: String, text: String): String =
        send("POST", "/reports", JSONObject().put("kind", kind).put("text", text), isSignedIn)
            .getString("id")

    suspend fun push(docs: JSONObject): JSONObject {
        val response = send("PUT", "/sync", JSONObject().put("docs", docs), true)
        return response.optJSONObject("docs") ?: JSONObject()
    }
}
