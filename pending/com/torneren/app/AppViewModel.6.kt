package com.torneren.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torneren.app.data.Prefs
import com.torneren.app.net.AiConnection
import com.torneren.app.net.UsageJournal
import com.torneren.app.plan.TrainingPlan
import com.torneren.app.workout.Export
import com.torneren.app.workout.RideState
import com.torneren.app.workout.RunEngine
import com.torneren.app.workout.RunWorkout
import com.torneren.app.workout.Workout
import com.torneren.app.workout.WorkoutEngine
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val prefs = Prefs(application)

    internal val events = UsageJournal(application, prefs::installId, prefs::accountToken)

    private val engine: WorkoutEngine

    private val runEngine: RunEngine

    fun syncNow() {
        viewModelScope.launch { sync() }
    }

    fun exportWorkout(uri: Uri, workout: Workout, fit: Boolean) {
        // Captured before launching, so it can be compared after the save to tell whether the
        // account changed while the file was written.
        val session = prefs.accountToken
        viewModelScope.launch {
            // Both branches yield the text shown, so one assignment covers success and failure.
            message = try {
                withContext(Dispatchers.IO) { saveWorkout(uri, fit, workout) }
                // Only tracked while the account is still the one the export was started under.
                if (session == prefs.accountToken) {
                    events.track("workout_exported", "format" to if (fit) "fit" else "zwo")
                }
                t("Workout saved")
            } catch (e: Exception) {
                if (session == prefs.accountToken) events.error("export", e)
                t("Could not save the file: {0}", e.message.orEmpty())
            }
        }
    }

    /** Reads the running workouts; null when the read failed. */
    suspend fun loadRunWorkouts(): List<RunWorkout>? {
        // Captured before the read, so a failure is reported against the session that started it
        // even if the account changes meanwhile.
        val session = events.captureSession()
        return try {
            withContext(Dispatchers.IO) { readRunWorkouts() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            events.runWorkoutsLoadFailed(session)
            null
        }
    }

    /** Records that a running workout was opened. */
    fun openRunWorkout() {
        events.runWorkoutOpened()
    }

    /**
     * Selects a run unless a cycling workout is running or paused. `true` when
     * the run engine now holds the given workout.
     */
    internal fun selectRun(workout: RunWorkout): Boolean {
        // A paused ride blocks a run just as a running one does.
        if (engine.state == RideState.RUNNING || engine.state == RideState.PAUSED) {
            message = t("A cycling workout is already running."); return false
        }
        runEngine.select(workout)
        // The result is read back from the engine rather than assumed, so a select that leaves
        // another workout in place returns false.
        return runEngine.workout == workout
    }

    /** Requests a sync after a finished run. */
    internal fun syncFinishedRun() {
        requestSync()
    }

    fun exportRunWorkout(
        uri: Uri, workout: RunWorkout, threshold: Int?, format: String,
    ) {
        val session = events.captureSession()
        viewModelScope.launch {
            message = try {
                withContext(Dispatchers.IO) { saveRunWorkout(format, workout, threshold, uri) }
                events.runWorkoutExported(session, format)
                t("Workout saved")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                events.runWorkoutExportFailed(session, format, e)
                t("Could not save the file: {0}", e.message.orEmpty())
            }
        }
    }

    fun exportCalendar(uri: Uri, plan: TrainingPlan) {
        val session = prefs.accountToken
        viewModelScope.launch {
            message = try {
                val now = Instant.now()
                // The calendar text is built before switching dispatchers; only the file write
                // runs on Dispatchers.IO.
                val calendar = Export.ics(plan, { calendarText(it) }, now) { Export.runInfo(it, profile.runProfile.thresholdPace) }
                withContext(Dispatchers.IO) { saveCalendar(uri, calendar) }
                // Tracked only if the account did not change during the save.
                if (session == prefs.accountToken) events.track("workout_exported", "format" to "ics")
                t("Calendar saved – open the file to add the sessions to your calendar")
            } catch (e: Exception) {
                if (session == prefs.accountToken) events.error("export", e)
                t("Could not save the file: {0}", e.message.orEmpty())
            }
        }
    }

    /** The connector's address. */
    val connectorUrl: String get() = "https://mcp-connector.example/mcp"

    /** The state of every AI connection. */
    var aiConnections: List<AiConnection> by mutableStateOf(emptyList())
        private set

    /** Set when the last refresh failed. */
    var aiError: String by mutableStateOf("")
        private set
}
