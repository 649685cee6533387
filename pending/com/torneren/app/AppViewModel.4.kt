package com.torneren.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torneren.app.data.Prefs
import com.torneren.app.data.WellnessRepo
import com.torneren.app.health.HealthConnect
import com.torneren.app.health.HealthRides
import com.torneren.app.net.AccountClient
import com.torneren.app.net.UsageJournal
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * App state holder.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val core = app as TorneRenApp
    private val prefs: Prefs = core.prefs
    internal val events: UsageJournal = core.events
    private val account: AccountClient = core.account
    val wellness: WellnessRepo = core.wellness
    val health: HealthConnect = core.health

    var healthStatus: HealthConnect.Status by mutableStateOf(core.health.status)
        private set

    var healthGranted: Set<String> by mutableStateOf(emptySet())
        private set
    var healthConnected by mutableStateOf(prefs.isHealthConnect)
        private set
    var healthRideExportEnabled by mutableStateOf(prefs.isHealthRideExport)
        private set
    var healthWritePermissionPending by mutableStateOf(false)
        private set
    private var healthWritePermissionSession: UsageJournal.Session? = null

    /** True while a Health Connect read is running. */
    var healthReading by mutableStateOf(false)
        private set

    /** Bumped whenever the wellness data changes, so observers redraw. */
    var wellnessVersion by mutableIntStateOf(0)
        private set

    /** Generation of the local Health Connect connection state. */
    private var healthGeneration = 0

    /** Global wall-clock time of the last read, to throttle on re-entry. */
    private var healthReadAt = 0L

    /** Callback of the permission request, latched at launch for its response. */
    private var healthPermissionCallback: ((Set<String>) -> Unit)? = null

    /**
     * Starts a write-permission request for ride export. Returns false when
     * export isn't possible, a request is already pending or export is already
     * enabled. The request is bound to the current event session.
     */
    fun prepareHealthWritePermissions(): Boolean {
        if (!prefs.canExportHealthRides || healthWritePermissionPending ||
            healthRideExportEnabled
        ) return false
        healthWritePermissionSession = events.captureSession()
        healthWritePermissionPending = true
        return true
    }

    fun completeHealthWritePermissions(granted: Set<String>) {
        // The session is consumed here, so a duplicate completion returns at once.
        val session = healthWritePermissionSession ?: return
        healthWritePermissionSession = null
        // Pending is cleared even when the result is dropped below, so a new request can start.
        healthWritePermissionPending = false
        // A result for a session that is no longer current is discarded.
        if (!events.isCurrent(session) || !prefs.canExportHealthRides) return
        if (granted.containsAll(HealthConnect.WRITE_PERMISSIONS)) {
            setHealthRideExport(true)
            core.healthRideExport.retryPending()
        } else {
            events.track("error", "where" to "healthconnect_export", "code" to "permission_denied")
            message = t("Health Connect: write permissions are required")
        }
        // Runs on both the granted and the denied path, but not when the session is stale.
        requestSync()
    }

    fun disableHealthRideExport() {
        setHealthRideExport(false)
        requestSync()
    }

    private fun setHealthRideExport(enabled: Boolean) {
        // Does nothing when unchanged, so no duplicate export event is tracked.
        if (healthRideExportEnabled == enabled) return
        prefs.setHealthRideExport(enabled)
        healthRideExportEnabled = enabled
        events.track(
            "healthconnect_export",
            "action" to (if (enabled) "enabled" else "disabled"),
            "rides" to 0,
        )
    }

    /**
     * Reads granted permissions, wellness days, rides and weight from Health
     * Connect. Needs an account (or test mode) and a connection; throttled to
     * once per 15 minutes unless forced.
     */
    fun refreshHealth(force: Boolean = false) {
        healthStatus = health.status
        // The healthReading guard keeps a second read from starting while one is still running.
        if (!(account.isSignedIn() || prefs.testNoAccount) || !healthConnected || healthReading) return
        if (healthStatus != HealthConnect.Status.AVAILABLE) return
        // 15 min is 900,000 ms. healthReadAt is set only after a full successful read, so failures
        // and empty grants are retried without waiting.
        if (!force && System.currentTimeMillis() - healthReadAt < 15L * 60 * 1000) return
        healthReading = true
        val generation = healthGeneration
        val eventSession = events.captureSession()
        viewModelScope.launch {
            try {
                val grantedNow = health.granted()
                // Re-checked after every suspending read: disconnectHealth bumps the generation,
                // so a read that finishes late must not refill wellness data that was just
                // cleared.
                if (generation != healthGeneration || !events.isCurrent(eventSession)) return@launch
                healthGranted = grantedNow
                if (grantedNow.isNotEmpty()) {
                    val days = health.read()
                    if (generation != healthGeneration || !events.isCurrent(eventSession)) return@launch
                    wellness.putOwn(days)
                    val healthRides = health.readRides()
                    if (generation != healthGeneration || !events.isCurrent(eventSession)) return@launch
                    HealthRides.importInto(healthRides, profile, history, feels)
                    val latestWeight = health.readWeight()
                    if (generation != healthGeneration || !events.isCurrent(eventSession)) return@launch
                    healthWeight = latestWeight
                    // The weight is stored under its date string.
                    healthWeight?.let { (v, it) -> wellness.putWeight(it.toString(), v) }
                    healthReadAt = System.currentTimeMillis()
                    wellnessVersion++
                    requestSync()
                }
            } catch (e: Exception) {
                // Errors from a stale generation or session are neither logged nor shown.
                if (generation == healthGeneration && events.isCurrent(eventSession)) {
                    events.error("healthconnect", e, eventSession)
                    message = t("Could not read Health Connect: {0}", e.message ?: "")
                }
            } finally {
                // Only the read's own generation clears the flag. After a disconnect and
                // reconnect, a newer read may own it, and an older read must not reset it.
                if (generation == healthGeneration) healthReading = false
            }
        }
    }

    /** Latest Health Connect weight from the last read, offered for the profile. */
    var healthWeight: Pair<Double, LocalDate>? by mutableStateOf(null)
        private set

    fun useHealthWeight() {
        val (w, _) = healthWeight ?: return
        if (!canUseHealthWeight(w)) return
        // Rounds to one decimal, e.g. 72.46 gives Math.round(724.6) = 725, which becomes 72.5.
        saveProfile(profile.copy(weightKg = Math.round(10 * w) / 10.0))
    }

    /**
     * Latches the permission callback for the current event session and
     * connection generation.
     */
    internal fun prepareHealthPermissions() {
        val session = events.captureSession()
        val generation = healthGeneration
        healthPermissionCallback = { granted ->
            if (events.isCurrent(session) && generation == healthGeneration) {
                onHealthPermissions(granted)
            }
        }
    }

    internal fun completeHealthPermissions(granted: Set<String>) {
        // Cleared before invoking, so each response is delivered at most once and a late duplicate
        // does nothing.
        val callback = healthPermissionCallback
        healthPermissionCallback = null
        callback?.invoke(granted)
    }

    fun onHealthPermissions(granted: Set<String>) {
        if (!(account.isSignedIn() || prefs.testNoAccount)) return
        // Only permissions in HealthConnect.PERMISSIONS count; unrelated grants are dropped.
        healthGranted = granted.intersect(HealthConnect.PERMISSIONS)
        if (healthGranted.isEmpty()) {
            events.track("error", "where" to "healthconnect", "code" to "permission_denied")
            message = t("Health Connect: no permission granted")
            return
        }
        healthConnected = true
        prefs.setHealthConnect(true)
        refreshHealth(force = true)
    }

    fun disconnectHealth() {
        // Invalidates in-flight reads and any latched permission callback, which both compare
        // against the generation they captured.
        healthGeneration += 1
        healthReading = false
        healthConnected = false
        prefs.setHealthConnect(false)
        wellness.clearOwn()
        wellnessVersion++
    }

    // Coach notes, their sections and marks, and the coach profile.
    var coachNotes: String by mutableStateOf("")
        private set
    internal var coachNoteSections: Map<String, String> by mutableStateOf(emptyMap())
        private set
    internal var coachNoteMarks: JSONObject by mutableStateOf(JSONObject())
        private set
    var coachProfile: JSONObject? by mutableStateOf(null)
        private set

}
