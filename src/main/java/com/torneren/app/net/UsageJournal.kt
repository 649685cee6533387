/*
 * Keeps a per-user journal of usage and error events in a single serialized JSON string and
 * uploads it in batches of up to 100. Each event is stamped with a Session (token plus generation
 * counter), and writes and uploads are dropped once the session stops matching the current one.
 * Storage changes run one at a time under the storage mutex on the IO dispatcher, and the sending
 * mutex allows only one flush at a time. Error events are kept and sent even when usage sharing is
 * off, and other events only while it is on.
 */
package com.torneren.app.net

import com.torneren.app.ble.FtmsTreadmill
import com.torneren.app.workout.RunMode
import com.torneren.app.workout.RunProblem
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores usage events locally, keyed by a hash of the signed-in token, and uploads them in batches.
 */
class UsageJournal(
    private val scope: CoroutineScope,
    private val token: () -> String,
    private val enabled: () -> Boolean,
    private val load: () -> String,
    private val save: (String) -> Unit,
    private val upload: suspend (String, JSONObject) -> Int,
) {
    /**
     * Data-class equality compares both token and generation, so a token change or a clear() call
     * makes an earlier captured Session unequal to the current one.
     */
    data class Session(val token: String, val generation: Int)

    private val storage = Mutex()
    private val sending = Mutex()
    /**
     * Only clear() increments this, which invalidates every Session captured before it.
     */
    private val generation = AtomicInteger()

    /**
     * Reads the token lambda on every call, so the result reflects whoever is signed in at that
     * moment.
     */
    fun captureSession(): Session = Session(token(), generation.get())

    fun isCurrent(session: Session) = session == captureSession()

    /** Derives the stored owner id from the session token instead of keeping the token itself. */
    private fun owner(userToken: String): String = MessageDigest.getInstance("SHA-256")
        .digest("ftpb-events:$userToken".toByteArray()).joinToString(".") { it.toString() }

    /**
     * Returns an empty list when the stored string does not parse, belongs to another owner, or
     * lacks entries. It also drops events older than 30 days, measured in epoch seconds, so with
     * now = 3,000,000 the cutoff is 3,000,000 − 2,592,000 = 408,000.
     */
    private fun entries(owner: String): List<JSONObject> = try {
        JSONObject(load()).takeIf { it.optString("owner") == owner }?.getJSONArray("entries")
            ?.let { entries ->
                val cutoff = System.currentTimeMillis() / 1000 - TimeUnit.DAYS.toSeconds(30)
                (0 until entries.length()).map { entries.getJSONObject(it) }
                    .filter { it.getJSONObject("event").optLong("time") >= cutoff }
            }.orEmpty()
    } catch (_: Throwable) {
        emptyList()
    }

    private fun write(owner: String, entries: List<JSONObject>) {
        // An empty list is stored as an empty string rather than as a JSON object with no entries.
        save(if (entries.isEmpty()) "" else JSONObject()
            .put("owner", owner).put("entries", JSONArray(entries)).toString())
    }

    private fun isError(entry: JSONObject) = entry.getJSONObject("event").getString("name") == "error"

    private fun update(action: () -> Unit) {
        // UNDISPATCHED starts the coroutine in the caller's thread right away, up to the first
        // suspension at the mutex. runCatching discards any failure from the action.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            storage.withLock { withContext(Dispatchers.IO) { runCatching(action) } }
        }
    }

    fun track(name: String, vararg fields: Pair<String, Any>) {
        track(captureSession(), name, *fields)
    }
    fun coachNotesUpdated(section: String, who: String) =
        track("coach_notes_updated", "section" to if (section == "health") "private" else section,
            "who" to who)
    fun coachProfileSet(fields: List<String>, who: String) =
        track("profile_set", "fields" to JSONArray(fields), "who" to who)
    /**
     * A null sport omits the field entirely, and "pain" is reported as "other" in both branches.
     */
    fun coachPromptUsed(prompt: String, sport: String?) = sport?.let {
        track("coach_prompt_used", "prompt" to (if (prompt == "pain") "other" else prompt),
            "sport" to it)
    } ?: track("coach_prompt_used",
        "prompt" to (if (prompt == "pain") "other" else prompt))
    fun raceAdded(sport: String, priority: String, kind: String, who: String) =
        track("event_added", "sport" to sport, "priority" to priority, "kind" to kind,
            "who" to who)
    fun coachChangeRejected() = track("error", "where" to "coach", "code" to "change_rejected")
    fun runWorkoutOpened() = track("workout_opened", "sport" to "run")
    fun runWorkoutExported(session: Session, format: String) =
        track(session, "workout_exported", "sport" to "run", "format" to format)
    /**
     * Passes session and fields by name order into error(), so the export failure is recorded
     * against the session captured when the export began.
     */
    fun runWorkoutExportFailed(session: Session, format: String, error: Throwable) = error(
        "export", error, session, "sport" to "run", "format" to format,
    )
    fun runWorkoutsLoadFailed(session: Session) = track(
        session, "error", "where" to "run_workouts", "code" to "failed", "sport" to "run",
    )
    fun treadmillConnected(name: String, simulated: Boolean, control: Boolean) = track(
        "treadmill_connected", "model" to FtmsTreadmill.model(name, simulated),
        "control" to control,
    )
    fun runFinished(mode: RunMode, seconds: Int) = track(
        "run_finished", "mode" to mode.code, "duration" to rideDuration(seconds),
    )
    fun treadmillNotificationStop() = track("treadmill_notification_stop")
    fun treadmillError(problem: RunProblem) = track("error", "where" to
        if (problem == RunProblem.SAVE_FAILED) "run_recording" else "bluetooth",
        "code" to problem.code)
    private fun track(session: Session, name: String, vararg fields: Pair<String, Any>) {
        // Error events bypass the sharing switch. Empty tokens mean no user, so nothing is
        // recorded.
        if (session.token.isEmpty() || name != "error" && !enabled()) return
        // The timestamp is taken at call time, not when the queued write finally runs.
        val time = System.currentTimeMillis() / 1000
        update {
            // These checks are repeated because sign-out, clear() or disabling sharing may happen
            // while the write waits for the storage mutex.
            if (!isCurrent(session) || name != "error" && !enabled()) return@update
            val owner = owner(session.token)
            val event = JSONObject().put("name", name).put("fields", JSONObject(fields.toMap()))
                .put("time", time)
            val entry = JSONObject().put("id", UUID.randomUUID().toString()).put("event", event)
            // Appends, then keeps only the newest 500 entries.
            write(owner, (entries(owner) + entry).takeLast(500))
        }
    }

    fun error(
        where: String,
        error: Throwable,
        session: Session = captureSession(),
        vararg fields: Pair<String, Any>,
    ) {
        if (!isCurrent(session) || error is CancellationException ||
            error is SignedOutException) return
        // An HTTP status outside 100..599 is ignored, and the exception type is used instead. For
        // example, status 503 gives "http_503", while a SocketTimeoutException with no status
        // gives "timeout".
        val code = (error as? AccountResponseException)?.status
            ?: (error as? ServerError)?.code
        val reported = if (code != null && code in 100..599) "http_$code"
            else when (error) {
                is SecurityException -> "permission_denied"
                is SocketTimeoutException -> "timeout"
                else -> "failed"
            }
        track(session, "error", "where" to where, "code" to reported, *fields)
    }
    fun removeUsage() {
        val userToken = token()
        // Keeps only error entries for the current owner, so pending usage events are discarded
        // but errors still upload.
        update { owner(userToken).let { write(it, entries(it).filter(::isError)) } }
    }

    fun clear() {
        // Incrementing first makes pending track writes and in-flight flush deletions fail their
        // isCurrent check before the storage is wiped.
        generation.incrementAndGet()
        update { save("") }
    }
    fun flushInBackground() {
        val session = captureSession()
        // The session is captured before launching, so a flush scheduled before sign-out or
        // clear() does nothing.
        scope.launch { if (isCurrent(session)) flush() }
    }
    suspend fun flush(drain: Boolean = false) {
        val session = captureSession()
        if (session.token.isEmpty()) return
        // A drain waits up to 5 s for the lock and keeps looping. A normal flush gives up if
        // another flush holds the lock, and sends at most one batch within 1.5 s. On timeout, the
        // cancellation is rethrown below and withTimeoutOrNull returns null.
        withTimeoutOrNull(if (drain) 5000L else 1500L) {
            if (drain) sending.lock() else if (!sending.tryLock()) return@withTimeoutOrNull
            try {
                withContext(Dispatchers.IO) {
                    val owner = owner(session.token)
                    while (true) {
                        // Error events go first; other events only while usage sharing is enabled.
                        val batch = storage.withLock {
                            val all = entries(owner)
                            // When any error entries exist, only they are sent in this round, and
                            // the remaining events wait for later iterations.
                            all.filter(::isError).ifEmpty {
                                if (enabled()) all else emptyList()
                            }.take(100)
                        }
                if (batch.isEmpty() || !isCurrent(session) ||
                            !(enabled() || isError(batch.first()))) break
                        val body = JSONObject().put("app", "android").put("version", "1.0")
                            .put("os", "android").put("events", JSONArray(batch.map {
                                // Copies the stored event so the edits below do not touch the
                                // entry held in the batch.
                                JSONObject(it.getJSONObject("event").toString())
                                    .put("id", it.getString("id")).apply {
                                    val fields = getJSONObject("fields")
                                    // Applies the same "health"→"private" and "pain"→"other"
                                    // mappings as coachNotesUpdated and coachPromptUsed. This
                                    // covers entries that were stored through the public track
                                    // overload.
                                    if (optString("name") == "coach_notes_updated" &&
                                        fields.optString("section") == "health")
                                        fields.put("section", "private")
                                    if (optString("name") == "coach_prompt_used" &&
                                        fields.optString("prompt") == "pain")
                                        fields.put("prompt", "other")
                                }
                            }))
                        val status = upload(session.token, body)
                        // Besides successes, 400, 413 and 429 responses also drop the batch.
                        if (status !in 200..299 && status !in listOf(400, 413, 429)) return@withContext
                        // Deletion is by id, so entries added while the upload was in flight are
                        // not removed.
                        val sent = batch.map { it.getString("id") }.toSet()
                        storage.withLock {
                            if (isCurrent(session))
                                write(owner, entries(owner).filterNot { it.getString("id") in sent })
                        }
                        // Without drain, only one batch is sent per flush.
                        if (!drain || !isCurrent(session)) return@withContext
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation, including the timeout, must propagate. Other exceptions, such as
                // network failures from send, are swallowed, so the entries stay stored.
                throw e
            } catch (_: Exception) {
            } finally {
                // The lock is acquired before try, so finally only releases a lock this flush
                // actually holds.
                sending.unlock()
            }
        }
    }

    companion object {
        /**
         * Buckets seconds into ranges. 2700 s (45 min) gives "30_60", exactly 7200 s gives
         * "60_120", and 7201 s gives "gt120".
         */
        fun rideDuration(seconds: Int) = when {
            seconds < 30 * 60 -> "lt30"
            seconds < 60 * 60 -> "30_60"
            seconds <= 120 * 60 -> "60_120"
            else -> "gt120"
        }

        /**
         * Bridges OkHttp's asynchronous call into a suspend function that returns the HTTP status
         * code or throws the IOException.
         */
        suspend fun send(client: OkHttpClient, token: String, body: JSONObject): Int =
            suspendCancellableCoroutine<Int> { continuation ->
                val request = Request.Builder()
                    .url("https://events.example/events")
                    .header("Authorization", "Bearer $token")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                val call = client.newCall(request)
                // Caps the whole call at 1.5 s, which matches the timeout of a normal flush.
                call.timeout().timeout(1500, TimeUnit.MILLISECONDS)
                // Cancelling the coroutine, for example through flush's timeout, also cancels the
                // network call.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) { continuation.resumeWithException(e) }
                    // use closes the response body after reading the code.
                    override fun onResponse(call: Call, response: Response) { continuation.resume(response.use { it.code }) }
                })
            }
    }
}
