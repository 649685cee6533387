package com.torneren.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torneren.app.data.Profile
import com.torneren.app.data.RunProfile
import com.torneren.app.net.StravaSyncResult
import com.torneren.app.workout.Workout
import com.torneren.app.workout.WorkoutLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val core = TorneRenApp.getInstance(application)
    private val prefs = core.prefs
    val strava = core.strava
    internal val events = core.events
    private val repo = core.workouts

    // ───── Settings ─────
    var profile by mutableStateOf(prefs.loadProfile())
        private set
    var workouts by mutableStateOf(repo.list())
        private set
    /**
     * Restores the last selection by name among the loaded workouts; null when no name matches.
     */
    var selected by mutableStateOf<Workout?>(
        workouts.firstOrNull { it.name == prefs.lastWorkout }
    )

    // Looks a workout up by name: first the built-in library, then the loaded workouts.
    fun findWorkout(name: String?): Workout? {
        if (name == null) return null
        return WorkoutLibrary.find(name) ?: workouts.firstOrNull { it.name == name }
    }

    var stravaConnected by mutableStateOf(strava.isConnected())
        private set
    var stravaBroken by mutableStateOf(strava.isBroken())
        private set
    var stravaRefreshing by mutableStateOf(false)
        private set
    private var stravaDisconnecting by mutableStateOf(false)
    val stravaBusy: Boolean get() = stravaRefreshing || stravaDisconnecting
    private var stravaRefreshResult by mutableStateOf<StravaSyncResult?>(null)
    var stravaRefreshError by mutableStateOf<String?>(null)
        private set
    val stravaRefreshStatus: String?
        get() = stravaRefreshResult?.let {
            // waited means the import was skipped because of the five-minute limit, so there is no
            // count to show.
            if (it.waited) t("Strava rides were already read in the last 5 minutes.")
            else t("New rides from Strava: {0}", it.added)
        }
    var autoUploadRuns by mutableStateOf(prefs.autoUploadRuns)
        private set
    var autoUpload by mutableStateOf(prefs.autoUpload)
        private set
    val uploadingId: String? get() = core.uploadingId
    // Active training plans (see [PlanRepo]).
    val plans = core.plans

    var message: String?
        get() = core.message
        set(value) { core.message = value }

    fun saveProfile(p: Profile, ftpSource: String = "manual") {
        // Captured before the replacement below, so both the FTP check and the field diff compare
        // against the old values.
        val prev = profile
        if (prev.ftp != p.ftp) events.track("ftp_changed", "source" to ftpSource)
        // Which bodily-limit values changed (weight / max HR / resting HR) — the
        // field *names* only, never the values — measured against the
        // still-current profile, before it's replaced.
        val set = buildList {
            if (prev.weightKg != p.weightKg) add("weightKg")
            if (prev.maxHr != p.maxHr) add("maxHr")
            if (prev.restingHr != p.restingHr) add("restingHr")
        }
        if (set.isNotEmpty()) events.coachProfileSet(set, "rider")
        profile = p
        prefs.saveProfile(p, true)
        prefs.profileUpdated = System.currentTimeMillis()
        requestSync()
    }

    /**
     * Saves the running profile (threshold pace and LTHR). Unlike [saveProfile]
     * it does not mark the cycling profile updated.
     */
    internal fun saveRunProfile(run: RunProfile) {
        // An identical run profile writes nothing and tracks no event.
        if (run == profile.runProfile) return
        val before = profile.runProfile
        profile = profile.copy(runProfile = run)
        prefs.saveProfile(profile)
        if (run.thresholdPace != before.thresholdPace || run.lthr != before.lthr) {
            // Set only when pace or LTHR actually changed, not on other run-profile edits.
            prefs.runProfileUpdated = System.currentTimeMillis()
            // Recorded as "estimate" only when the pace is unchanged and LTHR becomes null; every
            // other change counts as "manual".
            val source = if (run.thresholdPace == before.thresholdPace && run.lthr == null)
                "estimate" else "manual"
            events.track("run_profile_set", "source" to source)
            // Only the threshold pace is reported; an LTHR change alone records no field.
            if (run.thresholdPace != before.thresholdPace)
                events.coachProfileSet(listOf("thresholdPace"), "rider")
            requestSync()
        }
    }

    // Imports a .zwo file and reports the outcome in [message].
    fun importWorkout(uri: Uri) {
        runCatching { repo.importZwo(uri) }
            .onSuccess { wk ->
                workouts = repo.list()
                selected = wk
                message = t("Workout imported: {0}", wk.name)
                requestSync()
            }
            .onFailure { message = t("Could not read the file: {0}", t(it.message ?: "")) }
    }

    /**
     * Removes an imported workout and updates the library. If it was the
     * selected one, selection is cleared so there's no orphaned reference
     * to the deleted file.
     */
    fun deleteWorkout(w: Workout) {
        repo.delete(w)
        if (selected?.file == w.file) selected = null
        workouts = repo.list()
        requestSync()
    }

    // ───── Strava ─────
    private fun updateStravaStatus() {
        stravaConnected = strava.isConnected()
        stravaBroken = strava.isBroken()
    }

    /**
     * Manual import from Strava. Runs in the view model's scope; results are
     * dropped once the captured event session is no longer current.
     */
    fun refreshStrava() {
        // Also refused while a disconnect is in progress, since stravaBusy covers both operations.
        if (!stravaConnected || stravaBusy) return
        stravaRefreshing = true
        stravaRefreshError = null
        stravaRefreshResult = null
        val eventSession = events.captureSession()
        viewModelScope.launch {
            try {
                // The session is rechecked after every suspension point, so a result from an
                // outdated session never reaches the state or the event log.
                if (!events.isCurrent(eventSession)) return@launch
                val result = try {
                    strava.syncNow()
                } catch (e: CancellationException) {
                    // Coroutine cancellation must propagate; without this rethrow the generic
                    // catch below would swallow it and record it as a Strava error.
                    throw e
                } catch (e: Exception) {
                    if (!events.isCurrent(eventSession)) return@launch
                    events.error("strava", e, eventSession)
                    stravaRefreshError =
                        e.message ?: t("Could not read rides from Strava.")
                    null
                }
                if (!events.isCurrent(eventSession)) return@launch
                // A failed status refresh is only logged; the connection flags are still re-read
                // from strava.
                runCatching { strava.refreshStatus() }
                    .onFailure { events.error("strava", it, eventSession) }
                if (!events.isCurrent(eventSession)) return@launch
                updateStravaStatus()
                // On failure result is null, so no sync runs and the status text stays empty while
                // stravaRefreshError carries the message.
                if (result != null) sync()
                stravaRefreshResult = result
            } finally {
                // Runs on early returns and cancellation too, so the busy flag can't stay stuck
                // and block later refreshes.
                stravaRefreshing = false
            }
        }
    }

}
