package com.torneren.app.net

import android.net.Uri
import com.torneren.app.data.Prefs
import com.torneren.app.t
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The multipart request for a TCX activity upload – runs get
 *  sport_type Run. */
internal fun activityUploadBody(file: File, name: String, sport: String): MultipartBody =
    MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("data_type", "tcx")
        .addFormDataPart("name", name)
        .addFormDataPart("trainer", "1")
        .apply { if (sport == "run") addFormDataPart("sport_type", "Run") }
        .addFormDataPart("file", file.name, file.asRequestBody("application/xml".toMediaType()))
        .build()

/** True when a signed-in user's returned state matches the pending "state|email". */
internal fun matchesStravaAuthorization(pending: String, state: String?, email: String, signedIn: Boolean): Boolean =
    signedIn && !state.isNullOrEmpty() && email.isNotEmpty() && pending == "$state|$email"

/** Statuses 400 and 409 count as a refused old token. */
internal fun oldTokenRefused(code: Int): Boolean = code == 400 || code == 409

/**
 * Strava access through the worker server. Only this account's access token
 * is cached, in memory.
 */
class StravaClient(
    internal val prefs: Prefs,
    private val workerHttp: () -> OkHttpClient,
    private val uploadHttp: () -> OkHttpClient,
) {

    constructor(prefs: Prefs) : this(prefs, OkHttpClient())
    /**
     * The upload client is created once and reused by every upload.
     */
    constructor(prefs: Prefs, http: OkHttpClient) : this(prefs, { http }, OkHttpClient().let { c -> { c } })

    companion object {
        /** Strava redirects here; Android matches the scheme to this app. */
        const val REDIRECT = "torneren://localhost"
    }

    private var access: String = ""
    private var accessExpires: Long = 0

    /** Forget Strava state from the account being left. */
    fun clearAccountData() {
        access = ""; accessExpires = 0
    }

    val isConfigured: Boolean
        get() = "YOUR_STRAVA_CLIENT_ID".isNotEmpty() && "https://torneren-worker.example".isNotEmpty()
    val isConnected: Boolean get() = prefs.stravaConnected && prefs.accountToken.isNotEmpty()

    /** The grant exists but Strava refuses it (revoked/expired) — reconnect needed. */
    val isBroken: Boolean get() = prefs.stravaBroken && isConnected
    val stravaForAi: Boolean get() = prefs.stravaForAi

    /**
     * The state ties the Strava flow we opened to the app account, so only
     * our redirect completes it.
     */
    fun authUri(): Uri {
        val email = prefs.accountEmail
        check(email.isNotBlank() && prefs.accountToken.isNotEmpty())
        val state = UUID.randomUUID().toString()
        // The pending state is stored together with the account email, so the redirect can be
        // matched against the same account.
        prefs.stravaAuthorization = "$state|$email"
        return Uri.parse("https://www.strava.com/oauth/mobile/authorize").buildUpon()
            .appendQueryParameter("state", state)
            .appendQueryParameter("client_id", "YOUR_STRAVA_CLIENT_ID")
            .appendQueryParameter("redirect_uri", REDIRECT)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("approval_prompt", "auto")
            .appendQueryParameter("scope", "activity:write,activity:read")
            .build()
    }

    /**
     * Returns the session token to pass to connect(), or null when the redirect does not match the
     * pending authorization.
     */
    fun acceptRedirect(state: String?): String? {
        val pending = prefs.stravaAuthorization
        val session = prefs.accountToken
        if (!matchesStravaAuthorization(
                pending,
                state,
                prefs.accountEmail,
                session.isNotEmpty(),
            )
        ) return null
        // The pending state is cleared once it matches, so the same redirect cannot complete
        // twice.
        prefs.stravaAuthorization = ""
        return session
    }

    private suspend fun server(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String = prefs.accountToken,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The default token is read when the call is made, so a request issued for a session that
        // has since been signed out fails before any network traffic.
        if (token != prefs.accountToken) throw SignedOutException()
        val req = Request.Builder()
            .url("https://torneren-worker.example$path")
            .header("Authorization", "Bearer $token")
        val json = (body ?: JSONObject()).toString()
            .toRequestBody("application/json".toMediaType())
        when (method) { "GET" -> req.get(); "DELETE" -> req.delete(); else -> req.post(json) }

        try {
            // The token is checked again once the response arrives, so a reply to a signed-out
            // session is never applied to the account that replaced it.
            workerHttp().newCall(req.build()).execute().use { response ->
                if (token != prefs.accountToken) throw SignedOutException()
                val text = response.body?.string().orEmpty()
                // A body that is not JSON is treated as an empty object. A successful reply then
                // yields an empty object, and an error reply falls back to the status-code
                // message.
                val data = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
                if (!response.isSuccessful) {
                    val key = data.optString("error")
                    // A non-empty "error" value is passed to t() as a key. Without one, the
                    // message carries the HTTP status, e.g. "The server answered 503".
                    val msg = if (key.isEmpty()) t("The server answered {0}", response.code) else t(key)
                    throw ServerError(msg, response.code)
                }
                data
            }
        } catch (e: IOException) {
            // Transport failures become an IllegalStateException with a readable message.
            // ServerError is not an IOException, so it passes through unchanged.
            error(t("No connection to the server"))
        }
    }

    private fun applyStatus(j: JSONObject) {
        val status = StravaStatus.fromJson(j)
        prefs.stravaConnected = status.connected
        prefs.stravaBroken = status.broken
        prefs.stravaForAi = status.stravaForAi
    }

    /** Retires any locally stored grant, then reloads the connection status. */
    suspend fun refreshStatus() {
        if (prefs.accountToken.isEmpty()) return

        // Hand a previous local refresh token to the server before dropping it.
        val obsolete = prefs.stravaRefreshToken
        if (obsolete.isNotEmpty()) {
            try {
                server(
                    "POST",
                    "/strava/connect",
                    JSONObject()
                        .put("refresh_token", obsolete)
                        .put("scope", "activity:write"),
                )
            } catch (error: ServerError) {
                // A refused old token still means local cleanup.
                if (!oldTokenRefused(error.code)) throw error
            }
            // The local grant is cleared only after the server accepted it, or refused it with a
            // code that oldTokenRefused accepts. Any other failure leaves it stored for the next
            // refresh.
            prefs.stravaAccessToken = ""
            prefs.stravaRefreshToken = ""
            prefs.stravaExpiresAt = 0
        }
        applyStatus(server("GET", "/strava"))
    }

    suspend fun connect(code: String, scope: String, session: String) {
        val j = server(
            "POST",
            "/strava/connect",
            JSONObject().put("code", code).put("scope", scope),
            token = session,
        )
        // Only the session that is active when the response arrives may
        // inherit the new grant.
        if (session != prefs.accountToken) throw SignedOutException()
        // Keep the short-lived access token in memory only.
        access = j.optString("access_token")
        // A missing expires_at reads as 0, which makes the next accessToken() fetch a fresh token.
        accessExpires = j.optLong("expires_at")
        refreshStatus()
    }

    suspend fun disconnect() {
        applyStatus(server("DELETE", "/strava"))
        // The cached token is dropped only after the server confirms the disconnect.
        access = ""
    }

    /** Asks the server to sync; reports how many activities were added and whether it waited. */
    internal suspend fun syncNow(): StravaSyncResult {
        val j = server("POST", "/strava/sync")
        // "added" must be present, while "waited" defaults to false.
        return StravaSyncResult(j.getInt("added"), j.optBoolean("waited"))
    }

    /** A fresh access token. Cached in memory until two minutes before it expires. */
    private suspend fun accessToken(): String {
        if (!isConnected) error(t("Connect your Strava account in the Profile tab first"))
        // Times are in epoch seconds. With expires_at 10000, the cached token is reused until
        // second 9880.
        if (access.isNotEmpty() &&
            System.currentTimeMillis() / 1000 <= accessExpires - 120
        ) return access

        val j = server("POST", "/strava/access")
        access = j.getString("access_token")
        accessExpires = j.getLong("expires_at")
        return access
    }

    /** Uploads go directly to Strava, then poll until the activity appears. */
    suspend fun upload(file: File, name: String, sport: String = "ride"): UploadResult {
        val http = uploadHttp()
        val token = accessToken()
        return withContext(Dispatchers.IO) {
            val body = activityUploadBody(file, name, sport)
            val req = Request.Builder()
                .url("https://www.strava.com/api/v3/uploads")
                .header("Authorization", "Bearer $token").post(body).build()

            val id = http.newCall(req).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) error(t("Upload failed ({0}): {1}", response.code, text.take(200)))
                // A successful upload reply without "id" throws a JSONException.
                JSONObject(text).getLong("id")
            }

            // This polls up to 8 times, 1.5 s apart, about 12 s in all. After that, the upload is
            // reported without an activity id.
            repeat(8) {
                delay(1500)
                val poll = Request.Builder().url("https://www.strava.com/api/v3/uploads/$id")
                    .header("Authorization", "Bearer $token").build()
                http.newCall(poll).execute().use { r ->
                    val text = r.body?.string().orEmpty()
                    // An empty poll body counts as "still processing" instead of a parse failure.
                    val j = JSONObject(text.ifEmpty { "{}" })
                    if (!j.isNull("error")) error("Strava: ${j.getString("error")}")
                    if (!j.isNull("activity_id")) {
                        return@withContext UploadResult(
                            t("Activity is now on Strava"), j.getLong("activity_id"),
                        )
                    }
                }
            }
            UploadResult(t("File uploaded – Strava is still processing it"), null)
        }
    }

}
