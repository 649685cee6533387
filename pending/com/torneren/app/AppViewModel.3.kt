package com.torneren.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torneren.app.data.Prefs
import com.torneren.app.data.RideRecord
import com.torneren.app.data.WellnessRepo
import com.torneren.app.health.HealthConnect
import com.torneren.app.net.StravaClient
import com.torneren.app.net.UsageJournal
import com.torneren.app.workout.Beep
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    val strava = StravaClient(app)
    private val prefs = Prefs(app)
    internal val events = UsageJournal(prefs, viewModelScope)
    private val core = TorneRenApp.getInstance(app)

    fun handleRedirect(uri: Uri?) {
        // Only the torneren scheme is handled. The signin host is routed before the localhost
        // check, so it never reaches the Strava path.
        if (uri == null || uri.scheme != "torneren") return
        if (uri.host == "signin") {
            finishSignIn(uri)
            return
        }
        if (uri.host != "localhost") return
        // Without a session from acceptRedirect for this state, the redirect is dropped silently,
        // before the code is even read.
        val session = strava.acceptRedirect(uri.getQueryParameter("state")) ?: return
        val code = uri.getQueryParameter("code")
        if (code == null) {
            message = t("Strava authorization cancelled")
            return
        }
        val grantedScope = uri.getQueryParameter("scope").orEmpty()
        // A grant without activity:write is refused here, before connecting, and the user is told
        // to connect again.
        if (!grantedScope.contains("activity:write")) {
            message = t("Strava: upload permission was not granted – connect again and keep it ticked")
            return
        }
        // The session is captured before launching. Results that arrive after the journal session
        // has changed are ignored, so a stale connect cannot update status or post messages.
        val eventSession = events.captureSession()
        viewModelScope.launch {
            runCatching { strava.connect(code, grantedScope, session) }
                .onSuccess {
                    if (!events.isCurrent(eventSession)) return@launch
                    updateStravaStatus()
                    stravaRefreshError = null
                    stravaRefreshResult = null
                    events.track("strava_connected")
                    message = t("Connected to Strava")
                    sync()
                }
                .onFailure { error ->
                    if (!events.isCurrent(eventSession)) return@launch
                    events.error("strava", error, eventSession)
                    message = error.message ?: t("Strava authorization failed")
                }
        }
    }

    fun disconnectStrava() {
        // A second tap while a Strava operation is busy does nothing.
        if (stravaBusy) return
        stravaDisconnecting = true
        val eventSession = events.captureSession()
        viewModelScope.launch {
            try {
                if (!events.isCurrent(eventSession)) return@launch
                runCatching { strava.disconnect() }
                    .onSuccess {
                        if (!events.isCurrent(eventSession)) return@launch
                        updateStravaStatus()
                        stravaRefreshError = null
                        stravaRefreshResult = null
                        sync()
                    }
                    .onFailure { error ->
                        if (!events.isCurrent(eventSession)) return@onFailure
                        events.error("strava", error, eventSession)
                        message = error.message
                    }
            } finally {
                // This runs even on the early returns and on cancellation, so the busy flag never
                // stays set.
                stravaDisconnecting = false
            }
        }
    }

    // ---- Strava -------------------------------------------------------------

    fun uploadToStrava(ride: RideRecord) {
        core.uploadRide(ride)
    }

    // ---- Reminders ----------------------------------------------------------

    var autoRide by mutableStateOf(prefs.autoRide)
        private set
    var dailyReminder by mutableStateOf(prefs.dailyReminder)
        private set
    var reminderHour by mutableIntStateOf(prefs.reminderHour)
        private set
    var weeklySummary by mutableStateOf(prefs.weeklySummary)
        private set

    fun updateReminders(daily: Boolean? = null, hour: Int? = null, weekly: Boolean? = null) {
        // A null argument leaves that setting untouched. Each given value goes to both the
        // observable state and prefs.
        daily?.let { dailyReminder = it; prefs.dailyReminder = it }
        hour?.let { reminderHour = it; prefs.reminderHour = it }
        weekly?.let { weeklySummary = it; prefs.weeklySummary = it }
        // This reschedules on every call, even when all arguments are null.
        Reminders.schedule(getApplication())
    }

    fun previewReminders() {
        Reminders.preview(getApplication())?.let { message = it }
    }

    fun updateAutoRide(enabled: Boolean) {
        autoRide = enabled
        prefs.autoRide = enabled
    }

    // ---- Interval start cue -------------------------------------------------

    var intervalBeeps by mutableStateOf(prefs.intervalBeeps)
        private set

    fun updateIntervalBeeps(enabled: Boolean) {
        intervalBeeps = enabled
        prefs.intervalBeeps = enabled
    }

    /** Three short beeps a second apart, then a long one. */
    fun tryIntervalBeeps() {
        viewModelScope.launch {
            // Beeps are timed from the start at 0 s, 1 s and 2 s (short), then 3 s (long), because
            // the delay follows each short beep.
            repeat(3) {
                core.beep(Beep.SHORT)
                delay(1_000)
            }
            core.beep(Beep.LONG)
        }
    }

    // ---- Per-sport auto-upload ---------------------------------------------

    fun updateRunAutoUpload(enabled: Boolean) {
        autoUploadRuns = enabled
        prefs.stravaRunAutoUpload = enabled
    }

    // ---- Experimental treadmill control ------------------------------------

    internal var experimentalTreadmillControl by mutableStateOf(prefs.experimentalTreadmillControl)
        private set

    internal fun updateExperimentalTreadmillControl(enabled: Boolean) {
        prefs.experimentalTreadmillControl = enabled
        experimentalTreadmillControl = enabled
    }

    internal val treadmillSafetyAccepted: Boolean
        get() = prefs.treadmillSafetyAccepted

    internal fun acceptTreadmillSafety() {
        // Acceptance is one-way. Nothing here resets it.
        prefs.treadmillSafetyAccepted = true
    }

    // ---- Auto-upload --------------------------------------------------------

    fun updateAutoUpload(enabled: Boolean) {
        autoUpload = enabled
        prefs.stravaAutoUpload = enabled
    }

    // ---- Crash reporting ----------------------------------------------------

    var crashPending by mutableStateOf(AppLog.hasCrashSince(prefs.crashReportSeenMs))
        private set
    var sendUsageStatistics by mutableStateOf(prefs.sendUsageStatistics)
        private set

    fun updateSendUsageStatistics(enabled: Boolean) {
        sendUsageStatistics = enabled
        prefs.sendUsageStatistics = enabled
        // Queued usage data is removed when this is turned off. Turning it back on does not
        // restore it.
        if (!enabled) events.removeUsage()
    }

    var autoSendReports by mutableStateOf(prefs.autoSendReports)
        private set

    fun updateAutoSendReports(enabled: Boolean) {
        autoSendReports = enabled
        prefs.autoSendReports = enabled
    }

    /** Answers the crash-report dialog: send the reports or discard them. */
    fun answerCrashReport(send: Boolean) {
        // The dialog flag is cleared before sending, whatever the send's outcome.
        crashPending = false
        if (send) viewModelScope.launch { sendCrashReport() } else AppLog.discardCrashes()
    }

    // ---- Log send -----------------------------------------------------------

    fun sendLog(onSent: (String) -> Unit) { viewModelScope.launch { uploadLog(onSent, this@AppViewModel) } }

    val wellness = WellnessRepo(app)
    val health = HealthConnect(app)
}
