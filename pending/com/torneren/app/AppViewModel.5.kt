package com.torneren.app

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torneren.app.coach.Coach
import com.torneren.app.coach.decodeNoteSections
import com.torneren.app.data.FeelRepo
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Prefs
import com.torneren.app.data.RideRecord
import com.torneren.app.net.AccountClient
import com.torneren.app.net.AccountResponseException
import com.torneren.app.net.LocalAccountData
import com.torneren.app.net.UsageJournal
import com.torneren.app.plan.PlanRepo
import com.torneren.app.plan.Race
import com.torneren.app.plan.RaceEditConflict
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val prefs = Prefs(application)
    private val events = UsageJournal(application, viewModelScope)
    private val history = HistoryRepo(application, events)
    private val plans = PlanRepo(application) { expected, actual ->
        events.trainingPlanConflictDiscarded(expected, actual)
    }
    private val account = AccountClient(
        application, history, events, prefs, plans, viewModelScope) { message ->
            message
        }
    /**
     * A stored profile that is not valid JSON gives null instead of throwing.
     */
    private val coachProfileState = mutableStateOf(prefs.coachProfile("")?.let {
        runCatching { JSONObject(it) }.getOrNull()
    })
    internal var coachProfile: JSONObject?
        get() = coachProfileState.value
        private set(value) { coachProfileState.value = value }
    /**
     * Stored races that Race.from rejects are dropped.
     */
    private val racesState = mutableStateOf(prefs.races.mapNotNull { Race.from(it) })
    internal var races: List<Race>
        get() = racesState.value
        private set(value) { racesState.value = value }
    private val racesVersionState = mutableStateOf(prefs.racesUpdated)
    internal var racesVersion: Long
        get() = racesVersionState.value
        private set(value) { racesVersionState.value = value }
    internal val coachNotesVersion: Long
        get() = prefs.coachNotesUpdated
    internal val healthSharingConfirmed: Boolean
        get() = runCatching {
            JSONObject(prefs.coachNoteSections).optBoolean("healthSharingConfirmed")
        }.getOrDefault(false)
    val feels = FeelRepo(application, viewModelScope) { message, conversType ->
        fail(message, conversType)
    }
    val coach = Coach(application, { account.accessToken("").orEmpty() },
        viewModelScope, { message, conversType -> fail(message, conversType) }, events)
    private val accountEmailState = mutableStateOf<String?>(null)
    var accountEmail: String?
        get() = accountEmailState.value
        private set(value) { accountEmailState.value = value }
    private val accountBusyState = mutableStateOf(false)
    var accountBusy: Boolean
        get() = accountBusyState.value
        private set(value) { accountBusyState.value = value }
    private val syncedAtState = mutableStateOf<String?>(null)
    private var syncedAt: String?
        get() = syncedAtState.value
        set(value) { syncedAtState.value = value }
    private val syncProblemState = mutableStateOf<String?>(null)
    private var syncProblem: String?
        get() = syncProblemState.value
        set(value) { syncProblemState.value = value }
    private var syncJob: Job? = null
    val syncStatus: String?
        get() = syncProblem?.let {
            // A sync problem takes precedence over the last sync time.
            t("Sync problem: {0}", it)
        } ?: syncedAt?.let { t("Last synced at {0}", it) }

    private fun clearSyncStatus() {
        syncedAt = null
        syncProblem = null
    }
    private val signOutWarningState = mutableStateOf<Int?>(null)
    var signOutWarning: Int?
        get() = signOutWarningState.value
        private set(value) { signOutWarningState.value = value }
    private val legacyImportState =
        mutableStateOf<Pair<LocalAccountData, String>?>(null)
    internal var legacyImport: Pair<LocalAccountData, String>?
        get() = legacyImportState.value
        private set(value) { legacyImportState.value = value }

    /**
     * Skips when signed out or while sign-out is being prepared. Cancelling the pending job means
     * a burst of edits leads to one sync, 2 s after the last edit. The session is taken at request
     * time, not when the delay ends.
     */
    private fun requestSync() {
        if (!account.isSignedIn || account.preparingSignOut) return
        syncJob?.cancel()
        val session = events.captureSession()
        syncJob = viewModelScope.launch {
            delay(2000)
            sync(session = session)
        }
    }

    /** Saves a race edit against the given base version. On a conflict the account's races are applied
     * and the conflict is handed to [review]. */
    internal suspend fun saveRace(edit: JSONObject, base: Long,
                                  review: (RaceEditConflict) -> Unit): Boolean {
        val session = events.captureSession()
        // CancellationException is rethrown so a cancelled save is not logged or reported as a
        // failed race save.
        return try {
            changeCoachMemory(JSONObject().put("kind", "race").put("edit", edit)
                .put("base", base).put("who", "rider"))
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // A failure from an earlier session is dropped without logging, messaging or syncing.
            if (!events.isCurrent(session)) return false
            events.error("races", e)
            val response = (e as? AccountResponseException)?.conflict
            val conflict = response?.let { RaceEditConflict.from(it) }
            // The account's races are applied only when the error carries a conflict that
            // RaceEditConflict can read. Any other failure shows a message and asks for a sync.
            if (response != null && conflict != null) {
                applyRaces(response.getJSONObject("docs"))
                review(conflict)
            } else {
                setMessage(t("Could not save the race."))
                requestSync()
            }
            false
        }
    }

    internal suspend fun coachChanges(before: Long?): JSONObject = account.coachChanges(before)

    /** Sends one coach memory change to the account. Documents in the response refresh their local copies;
     * only a change the account reports as made is journaled. */
    internal suspend fun changeCoachMemory(change: JSONObject): Boolean {
        val session = events.captureSession()
        // A notes change with no base is stamped with the local notes version.
        if (change.optString("kind") == "notes" && !change.has("base")) change.put("base", prefs.coachNotesUpdated)
        val result = account.changeCoachMemory(change)
        // If the session changed while the request ran, nothing from the response is applied or
        // journaled.
        if (!events.isCurrent(session)) return false
        result.optJSONObject("docs")?.let { docs ->
            applyCoachDocs(docs)
            val remotePlans = docs.optJSONObject("plans")
            // Take the account's plans only when they are newer than the local base
            // and the local copy has no base or is still at it.
            if (remotePlans != null && remotePlans.optLong("updated") > plans.baseVersion &&
                (plans.baseData == null || plans.updated == plans.baseVersion)) {
                plans.importSync(remotePlans.getJSONObject("data"), remotePlans.optLong("updated"), false)
            }
        }
        // An undo is journaled with the kind reported in the account's event, not the kind of this
        // change.
        if (result.optBoolean("changed") && change.optString("kind") == "undo") {
            result.optJSONObject("event")?.optJSONObject("fields")
                ?.let { events.track("change_undone", "kind" to it.getString("kind"), "source" to "app") }
        } else if (result.optBoolean("changed")) {
            // "who" is read only for a change the account reports as made. There it must be
            // present, or getString throws.
            val who = change.getString("who")
            when (change.getString("kind")) {
                "profile" -> {
                    val fields = result.getJSONArray("fields")
                    events.coachProfileSet(List(fields.length(), fields::getString), who)
                }
                "race" -> result.optJSONObject("event")?.optJSONObject("fields")?.let {
                    events.raceAdded(it.getString("sport"), it.getString("priority"),
                        it.getString("kind"), who)
                }
                "notes" -> events.coachNotesUpdated(change.getString("section"), who)
                "plan_edit" -> result.optJSONObject("event")?.let {
                    val fields = it.getJSONObject("fields")
                    val properties = fields.keys().asSequence().map { key ->
                        key to fields.get(key)
                    }.toList().toTypedArray()
                    events.track(it.getString("name"), *properties)
                }
            }
        }
        return true
    }

    fun saveCoachNotes(text: String) {
        // Notes are trimmed and capped at 2000 characters, the same cap applied to notes from the
        // account.
        coachNotes = text.trim().take(2000)
        prefs.coachNotes = coachNotes
        // Versioned by the local clock at save time.
        prefs.coachNotesUpdated = System.currentTimeMillis()
        requestSync()
    }

    /** Deletes one ride and its feel. A simulated ride is kept local only and starts no sync. */
    fun deleteRide(ride: RideRecord) {
        // The local-only mark is set before the ride is deleted and its feel removed.
        if (ride.simulated) feels.markLocalOnly(ride.id)
        history.delete(ride)
        feels.remove(ride.id, ride.simulated)
        if (!ride.simulated) requestSync()
    }

    private fun applyCoachNotes(doc: JSONObject) {
        val data = doc.optJSONObject("data")
        coachNoteSections = decodeNoteSections(data)
        coachNoteMarks = data?.optJSONObject("aiUpdated")
        // With no data, an empty string is stored. Reading it back then fails to parse, so
        // healthSharingConfirmed is false.
        prefs.coachNoteSections = data?.toString() ?: ""
        coachNotes = (data?.optString("text") ?: "").take(2000)
        prefs.coachNotes = coachNotes
        // The version comes from the account's document. It is 0 when "updated" is missing.
        prefs.coachNotesUpdated = doc.optLong("updated")
    }

    fun saveFeel(rideId: String, rpe: Int?, note: String) {
        // A ride id not found in history counts as not simulated, so the feel is synced.
        val simulated = history.rides.any { it.id == rideId && it.simulated }
        feels.set(rideId, rpe, note, simulated)
        events.track("feel_saved")
        setMessage(t("Saved"))
        if (!simulated) requestSync()
    }
}
