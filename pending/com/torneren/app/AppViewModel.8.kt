package com.torneren.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.torneren.app.coach.profilePatch
import com.torneren.app.net.SignedOutException
import com.torneren.app.net.UsageJournal
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val core = app as TorneRenApp
    private val strava = core.stravaClient
    val prefs = core.prefs
    private val repo = core.workoutRepo
    private val plans = core.planRepo
    private val account = core.accountClient
    private val wellness = core.wellnessRepo
    private val items = core.itemSync

    // Serializes sync() calls.
    private val syncMutex = Mutex()

    // Account sync: pulls remote data on the first sync, pushes local profile, plans,
    // run profile and notes, syncs items, then refreshes Strava status.
    private suspend fun sync(forSignOut: Boolean = false, session: UsageJournal.Session) = syncMutex.withLock {
        // Syncs from an ended session are dropped. While sign-out is being prepared, only the
        // sign-out sync may run.
        if (!events.isCurrent(session) || !account.isSignedIn() || (account.preparingSignOut && !forSignOut)) return@withLock
        if (!forSignOut) core.healthRideExport.retryPending()
        try {
            // The first sync, or a missing profile base, pulls remote state before pushing, so the
            // patch below is computed against what the server holds.
            if (!prefs.accountSynced || prefs.profileBase == null) {
                val result = account.pull()
                if (!events.isCurrent(session)) return@withLock
                applyRaces(result)
                if (!prefs.accountSynced) {
                    val remote = result.optJSONObject("plans")
                    if (remote != null) {
                        plans.importSync(remote.getJSONObject("data"), remote.optLong("updated"), true)
                    } else plans.save()
                }
                result.optJSONObject("profile")?.let { applyProfile(it.getJSONObject("data"), it.optLong("updated")) }
                    ?: run {
                        prefs.saveProfile(profile, true)
                        // With no remote profile, the local profile is saved and an empty base is
                        // recorded, so the patch is computed against an empty object.
                        prefs.profileBase = "{}"
                    }
                result.optJSONObject("notes")?.let {
                    // Remote notes replace local ones only when strictly newer.
                    if (it.optLong("updated") > prefs.coachNotesUpdated) applyCoachNotes(it)
                }
                prefs.accountSynced = true
            }
            val base = JSONObject(prefs.profileBase ?: "{}")
            val localProfile = profileJson()
            val patch = profilePatch(localProfile, base)
            val plansUpdated = plans.updated
            val plansBase = plans.baseVersion
            val push = JSONObject()
            if (patch.length() > 0) {
                push.put("profile", JSONObject().put("data", patch).put("previous", base)
                    .put("base", prefs.profileBaseVersion).put("updated", prefs.profileUpdated))
            }
            // Plans are pushed if they were never based on a server version (0) or changed since
            // that base.
            if (plansBase == 0L || plansUpdated != plansBase) push.put("plans", JSONObject()
                .put("data", plans.exportSync()).put("updated", plansUpdated)
                .put("base", plansBase).put("previous", plans.baseData))
            if (prefs.runProfileUpdated != 0L) push.put("runProfile", JSONObject()
                .put("updated", prefs.runProfileUpdated)
                .put("data", JSONObject()
                    .put("thresholdPace", profile.runProfile.thresholdPace ?: JSONObject.NULL)
                    .put("lthr", profile.runProfile.lthr ?: JSONObject.NULL)))
            if (prefs.coachNotesUpdated != 0L && prefs.coachNoteSections.isBlank())
                push.put("notes", JSONObject()
                    .put("data", JSONObject().put("text", prefs.coachNotes))
                    .put("updated", prefs.coachNotesUpdated))
            val response = account.push(push)
            // Profile edits made locally while the push was in flight; they are kept
            // when the server already holds a newer profile version.
            val edits = profilePatch(profileJson(), localProfile)
            val remoteUpdated = response.optJSONObject("profile")?.optLong("updated") ?: 0L
            val keepEdits = remoteUpdated > prefs.profileBaseVersion && edits.length() > 0
            if (!events.isCurrent(session)) return@withLock
            applyCoachDocs(response)
            if (keepEdits) {
                profile = profile.copy(
                    name = edits.optString("name", profile.name),
                    ftp = edits.optInt("ftp", profile.ftp),
                    weightKg = edits.optDouble("weightKg", profile.weightKg),
                    maxHr = edits.optInt("maxHr", profile.maxHr),
                    restingHr = edits.optInt("restingHr", profile.restingHr)
                )
                prefs.saveProfile(profile, true)
                // The new timestamp makes the re-applied edits count as newer, so a later sync
                // pushes them again.
                prefs.profileUpdated = System.currentTimeMillis()
            }
            response.optJSONObject("plans")?.let { remote ->
                val updated = remote.optLong("updated")
                // Remote plans are imported only if no local plan edit happened during the push
                // (plans.updated unchanged) and the server version or local state differs from the
                // base. Otherwise newer local edits would be overwritten.
                if (events.isCurrent(session) && plans.updated == plansUpdated &&
                    (updated != plansBase || plansUpdated != plansBase)
                ) {
                    plans.importSync(remote.getJSONObject("data"), updated, false)
                }
            }
            val wellnessBefore = wellness.remote.hashCode()
            val beforeItems = items.run { payload ->
                if (!events.isCurrent(session)) throw CancellationException()
                account.items(payload)
            }
            if (beforeItems) workouts = repo.list()
            // Item sync may change remote wellness data; bump the version so the UI refreshes.
            if (wellness.remote.hashCode() != wellnessBefore) wellnessVersion++
            if (!events.isCurrent(session)) return@withLock
            // A Strava refresh failure is reported but does not fail the sync. syncedAt is still
            // updated.
            runCatching { strava.refreshStatus() }.onFailure {
                events.error("strava", it, session)
            }
            if (events.isCurrent(session)) {
                updateStravaStatus()
                syncedAt = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                syncProblem = null
            }
        } catch (e: SignedOutException) {
            // During sign-out preparation, the error goes to syncProblem instead of the
            // user-facing message.
            if (account.preparingSignOut) {
                syncProblem = e.message
            } else {
                message = e.message
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (events.isCurrent(session)) {
                events.error("sync", e, session)
                AppLog.error("Account sync failed", e)
                syncProblem = e.message.toString()
            }
        } finally {
            // Usage events are flushed only after normal syncs of the current session.
            if (events.isCurrent(session) && !forSignOut && !account.preparingSignOut)
                events.flushInBackground()
        }
    }
}
