/*
 * Holds the app's observable Compose state and forwards user actions to storage, the account
 * service, Strava, Health Connect and the workout engines. Each setting or edit writes prefs,
 * updates the matching state property and usually calls requestSync, which waits two seconds and
 * then runs sync behind a mutex; an init loop also syncs once a minute. Asynchronous work captures
 * an event session, and Health Connect work also captures a generation number. Results are dropped
 * once either is no longer current, so output from a previous account is never applied. The
 * account client is wired with callbacks that read and reset this model's state. Sign-in and
 * sign-out questions suspend on deferred answers that the UI completes.
 */
package com.torneren.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.torneren.app.coach.Coach
import com.torneren.app.coach.MAX_COACH_NOTES
import com.torneren.app.coach.decodeNoteSections
import com.torneren.app.coach.profileFields
import com.torneren.app.coach.profilePatch
import com.torneren.app.data.FeelRepo
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Prefs
import com.torneren.app.data.Profile
import com.torneren.app.data.RideRecord
import com.torneren.app.data.RunProfile
import com.torneren.app.data.WellnessRepo
import com.torneren.app.health.HealthConnect
import com.torneren.app.health.HealthRides
import com.torneren.app.net.AccountClient
import com.torneren.app.net.AccountResponseException
import com.torneren.app.net.AiConnection
import com.torneren.app.net.ItemSync
import com.torneren.app.net.LegacyImportChoice
import com.torneren.app.net.LocalAccountData
import com.torneren.app.net.SignedOutException
import com.torneren.app.net.StravaClient
import com.torneren.app.net.StravaSyncResult
import com.torneren.app.net.UsageJournal
import com.torneren.app.plan.PlanRepo
import com.torneren.app.plan.Race
import com.torneren.app.plan.RaceEditConflict
import com.torneren.app.plan.RaceSchedule
import com.torneren.app.plan.TrainingPlan
import com.torneren.app.ui.formatTime
import com.torneren.app.workout.Beep
import com.torneren.app.workout.Export
import com.torneren.app.workout.RideState
import com.torneren.app.workout.RunEngine
import com.torneren.app.workout.RunWorkout
import com.torneren.app.workout.RunWorkouts
import com.torneren.app.workout.Workout
import com.torneren.app.workout.WorkoutEngine
import com.torneren.app.workout.WorkoutLibrary
import com.torneren.app.workout.WorkoutRepo
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Property initialisers and init blocks run top to bottom. Each init block can therefore only rely
 * on members declared above it, and moving one would expose uninitialised properties. A
 * non-TorneRenApp application makes the secondary constructor's cast throw ClassCastException.
 */
class AppViewModel(app: Application, val strava: StravaClient) : AndroidViewModel(app) {
    // Lets the standard AndroidViewModelFactory create this with the app's shared Strava client.
    constructor(app: Application) : this(app, (app as TorneRenApp).strava)
    // The app-scoped singletons live on [TorneRenApp].
    private val core = app as TorneRenApp
    /**
     * These collaborators are read from the application object once, when the model is
     * constructed.
     */
    val prefs = core.prefs
    /** The usage journal. */
    internal val events = core.events
    val ble = core.ble
    val engine = core.engine
    internal val runEngine = core.runEngine
    val history = core.history
    /**
     * The profile starts from prefs. Every path that replaces it (saveProfile, saveRunProfile,
     * applyProfile, applyCoachDocs, the kept-edits step in sync, onForget) also writes or reloads
     * prefs, so the two stay in step.
     */
    var profile by mutableStateOf(prefs.loadProfile()); private set

    private val repo = WorkoutRepo(app)
    /**
     * This is a snapshot of repo.list(). It is refreshed after an import, a delete, a forget, and
     * an item sync that reports changed workouts.
     */
    var workouts by mutableStateOf(repo.list()); private set
    /**
     * This is the only public mutable state here. deleteWorkout and onForget clear it so it never
     * points at a removed file.
     */
    var selected by mutableStateOf<Workout?>(null)
    val plans = PlanRepo(app)
    /**
     * Connected and broken mirror the Strava client and change only through updateStravaStatus.
     */
    var stravaConnected by mutableStateOf(strava.isConnected); private set
    var stravaBroken by mutableStateOf(strava.isBroken); private set
    var stravaRefreshing by mutableStateOf(false); private set
    var stravaDisconnecting by mutableStateOf(false); private set
    /**
     * The result and the error are both cleared when a refresh starts. The UI therefore shows at
     * most the outcome of the latest refresh.
     */
    var stravaRefreshResult by mutableStateOf<StravaSyncResult?>(null); private set
    var stravaRefreshError by mutableStateOf<String?>(null); private set
    var autoUploadRuns by mutableStateOf(prefs.stravaRunAutoUpload); private set
    var autoUpload by mutableStateOf(prefs.stravaAutoUpload); private set

    init {
        // A synced account without FTP history gets the current profile saved into it.
        if (prefs.accountSynced && prefs.ftpHistory().isEmpty()) {
            // The profile was just loaded from prefs, so this rewrites the same values with the
            // same second argument that saveProfile and applyProfile pass.
            prefs.saveProfile(profile, true)
        }
        // This runs on every creation of this view model, not once per process.
        ble.reconnectSaved()
    }

    var autoRide by mutableStateOf(prefs.autoRide); private set
    var dailyReminder by mutableStateOf(prefs.dailyReminder); private set
    var reminderHour by mutableIntStateOf(prefs.reminderHour); private set
    var weeklySummary by mutableStateOf(prefs.weeklySummary); private set
    var intervalBeeps by mutableStateOf(prefs.intervalBeeps); private set
    var experimentalTreadmillControl by mutableStateOf(prefs.experimentalTreadmillControl); private set
    /** Set when a crash log is pending and reports aren't sent automatically. */
    var crashPending by mutableStateOf(false); private set
    /**
     * Like the other settings, these start from prefs and are changed only by their update
     * functions, which write prefs too.
     */
    var sendUsageStatistics by mutableStateOf(prefs.sendUsageStatistics); private set
    var autoSendReports by mutableStateOf(prefs.autoSendReports); private set

    /**
     * The account client is created before the init blocks and the ItemSync wiring that use it.
     * AppLog.sender is a global hook that is pointed at this instance's sendReport.
     */
    private val account = AccountClient(prefs, core.workerHttp).also {
        it.events = events
        AppLog.sender = it::sendReport
    }

    init {
        // Nothing happens while an account cleanup is pending. Otherwise a pending crash is either
        // sent in the background or raises crashPending, which answerCrashReport later settles.
        if (!prefs.accountCleanupPending && AppLog.hasPendingCrash()) {
            if (prefs.autoSendReports) {
                viewModelScope.launch { AppLog.sendPendingCrash() }
            } else {
                crashPending = true
            }
        }
    }

    internal val wellness = WellnessRepo(app)
    internal val health: HealthConnect = core.health
    /** Health Connect availability. */
    var healthStatus by mutableStateOf(health.getStatus()); private set
    /** The Health Connect permissions granted. */
    var healthGranted by mutableStateOf<Set<String>>(emptySet()); private set
    /** Whether Health Connect is turned on. */
    var healthConnected by mutableStateOf(prefs.healthConnect); private set
    /** Whether finished rides should be mirrored into Health Connect. */
    var healthRideExportEnabled by mutableStateOf(prefs.healthRideExport); private set
    /** A Health Connect write-capability prompt is in flight. */
    var healthWritePermissionPending by mutableStateOf(false); private set
    /** A wellness read is in flight. */
    var healthReading by mutableStateOf(false); private set
    /** Bumped when the local wellness data changes. */
    var wellnessVersion by mutableIntStateOf(0); private set
    /** Latest weight and its date from Health Connect. */
    var healthWeight by mutableStateOf<Pair<Double, LocalDate>?>(null); private set
    // When wellness was last read from Health Connect.
    private var healthReadAt = 0L
    /**
     * healthGeneration is bumped by disconnectHealth and onForget. In-flight reads and the latched
     * permission callback compare it with the value they captured and stop if it moved.
     */
    private var healthGeneration = 0
    /**
     * At most one permission callback is latched. prepareHealthPermissions replaces it, and
     * completeHealthPermissions takes it and clears it.
     */
    private var healthPermissionCallback: ((Set<String>) -> Unit)? = null
    /**
     * A non-null value means a write-permission prompt started under this event session.
     */
    private var healthWritePermissionSession: UsageJournal.Session? = null

    init {
        // healthReadAt starts at 0, so this first call passes the 15-minute throttle whenever the
        // account and connection checks allow a read.
        refreshHealth()
    }

    /** Free-text notes for the coach. */
    var coachNotes by mutableStateOf(prefs.coachNotes); private set
    /** The coach notes split into sections. */
    internal var coachNoteSections by mutableStateOf(decodeNoteSections(
        runCatching { JSONObject(prefs.coachNoteSections) }.getOrNull(), prefs.coachNotes))
        private set
    /** Marks for the sections the AI updated. */
    var coachNoteMarks by mutableStateOf(runCatching { JSONObject(prefs.coachNoteSections).optJSONObject("aiUpdated") }.getOrNull())
        private set
    /** Structured coach profile. */
    internal var coachProfile by mutableStateOf(runCatching { JSONObject(prefs.coachProfile) }.getOrNull()); private set
    /** The athlete's races. */
    internal var races by mutableStateOf<List<Race>>(emptyList()); private set
    /**
     * Races only change through applyRaces, which requires a strictly newer version. Resetting to
     * 0 on session loss or forget lets the next account's races be accepted whatever their
     * version.
     */
    internal var racesVersion by mutableStateOf(0L); private set
    /**
     * feels is shared with ItemSync, HealthRides imports, the coach and deleteRide, so ride
     * feelings removed or added here are seen by all of them.
     */
    val feels = FeelRepo(app)
    /**
     * The account client's hooks are lambdas over this model. Each call reads current state
     * instead of a copy taken at construction.
     */
    private val items = ItemSync(app, history, repo, wellness, feels).also { sync ->
        account.unsentRideIds = { sync.unsentRideIds() + engine.failedSaves }
        // A ride or run still being recorded counts as one more unsent ride.
        account.unsentRideCount = {
            account.unsentRideIds().size + if (!engine.hasUnfinishedRide && !runEngine.active) 0 else 1
        }
        account.localData = ::localAccountData
        account.confirmLegacyImport = ::confirmLegacyImport
        account.hasAccountHistory = sync::hasAccountHistory
        // Losing the session clears only account-facing state (races, email, sync status) and
        // keeps local data.
        account.onSessionLost = {
            races = emptyList()
            racesVersion = 0L
            accountEmail = ""
            clearSyncStatus()
        }
        // Forgetting wipes every account-scoped piece held here and in the repositories.
        // healthGeneration is bumped first so an in-flight Health Connect read stops writing.
        // Values re-read from prefs are read only after prefs.clearAccountData, so they show what
        // is left after clearing.
        account.onForget = { owner, deleteRideFiles, all, discarded ->
            races = emptyList()
            racesVersion = 0L
            engine.clearAccountData()
            runEngine.forgetRecording()
            healthGeneration++
            healthConnected = false
            healthRideExportEnabled = false
            healthWritePermissionSession = null
            healthWritePermissionPending = false
            healthReading = false
            sync.reset()
            prefs.clearAccountData()
            experimentalTreadmillControl = prefs.experimentalTreadmillControl
            history.clear(owner, deleteRideFiles, all, discarded)
            repo.clearImported()
            workouts = repo.list()
            selected = null
            plans.clear()
            wellness.clear()
            wellnessVersion++
            healthGranted = emptySet()
            healthWeight = null
            healthReadAt = 0L
            profile = prefs.loadProfile()
            strava.clearAccountData()
            updateStravaStatus()
            stravaRefreshResult = null
            stravaRefreshError = null
            autoUpload = prefs.stravaAutoUpload
            autoUploadRuns = prefs.stravaRunAutoUpload
            feels.clear()
            coachNotes = ""
            coachNoteSections = decodeNoteSections(null)
            coachProfile = null
            coachNoteMarks = null
            coach.forget()
            accountEmail = ""
            aiConnections = null
            aiError = null
            Reminders.clearPosted(core)
            AppLog.clearAccountData()
            crashPending = false
            clearSyncStatus()
            message = null
        }
    }
    /**
     * The coach gets lambdas and function references rather than values. It therefore sees the
     * current profile, races and racesVersion, and its note and memory writes go through this
     * model's saveCoachNotes and changeCoachMemory.
     */
    val coach = Coach(app, account, plans, history, { profile }, ::findWorkout, wellness,
        { strava.stravaForAi }, feels, ::saveCoachNotes, ::changeCoachMemory, prefs::ftpHistory,
        { races }, { racesVersion })
    /**
     * The stored e-mail is shown only while the account client reports a signed-in session.
     * Otherwise it is empty, which needsSignIn treats as signed out.
     */
    var accountEmail by mutableStateOf(prefs.accountEmail.takeIf { account.isSignedIn } ?: ""); private set
    var accountBusy by mutableStateOf(false); private set
    var syncedAt by mutableStateOf<String?>(null); private set
    var syncProblem by mutableStateOf<String?>(null); private set
    /**
     * The mutex serialises every sync run: the minute loop, debounced requests, syncNow, Strava
     * follow-ups and the sign-out sync.
     */
    private val syncMutex = Mutex()
    /**
     * Holds only the pending debounced request from requestSync. Syncs started directly are not
     * tracked here.
     */
    private var syncJob: Job? = null
    /**
     * A non-null value is the unsent-ride count shown in the loss warning while confirmLoss waits
     * for answerSignOut.
     */
    var signOutWarning by mutableStateOf<Int?>(null); private set
    private var signOutAnswer: CompletableDeferred<Boolean>? = null
    /**
     * A non-null value is the local data summary and e-mail shown while confirmLegacyImport waits
     * for answerLegacyImport.
     */
    var legacyImport by mutableStateOf<Pair<LocalAccountData, String>?>(null); private set
    private var legacyImportAnswer: CompletableDeferred<LegacyImportChoice>? = null

    var aiConnections by mutableStateOf<List<AiConnection>?>(null); private set
    var aiError by mutableStateOf<String?>(null); private set
    /**
     * This is read once at construction and used by needsSignIn. refreshHealth and
     * onHealthPermissions read prefs.testNoAccount directly instead.
     */
    private val testNoAccount = prefs.testNoAccount

    // Looks a workout up by name: first the built-in library, then the loaded workouts.
    fun findWorkout(name: String?): Workout? {
        if (name == null) return null
        return WorkoutLibrary.find(name) ?: workouts.firstOrNull { it.name == name }
    }

    /**
     * True while either a refresh or a disconnect runs. Both Strava actions refuse to start while
     * it is set.
     */
    val stravaBusy: Boolean get() = stravaRefreshing || stravaDisconnecting

    /**
     * The result is null until a refresh succeeds. With waited set the text says rides were read
     * recently; otherwise it reports the count, for example added = 3.
     */
    val stravaRefreshStatus: String?
        get() = stravaRefreshResult?.let {
            if (it.waited) t("Strava rides were already read in the last 5 minutes.")
            else t("New rides from Strava: {0}", it.added)
        }

    val uploadingId: String? get() = core.uploadingId

    /**
     * This reads and writes core.message and keeps no field of its own here.
     */
    var message: String?
        get() = core.message
        set(value) { core.message = value }

    /**
     * Changes are compared against the still-current profile before it is replaced. For example,
     * weight 70 to 72 alone reports ["weightKg"] and no FTP event. profileUpdated is stamped with
     * the current time, and sync later pushes it as the profile's updated value.
     */
    fun saveProfile(p: Profile, ftpSource: String = "manual") {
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
        // An identical run profile returns early, with no write, no event and no sync.
        if (run == profile.runProfile) return
        val before = profile.runProfile
        profile = profile.copy(runProfile = run)
        prefs.saveProfile(profile)
        // Only a change to pace or LTHR stamps runProfileUpdated. That stamp is what makes sync
        // push the run profile.
        if (run.thresholdPace != before.thresholdPace || run.lthr != before.lthr) {
            prefs.runProfileUpdated = System.currentTimeMillis()
            // The source is "estimate" only when the pace is unchanged and LTHR became null, i.e.
            // LTHR was cleared. Every other pace or LTHR change counts as manual.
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
        // Any exception from the import becomes a message. A missing exception message gives an
        // empty detail.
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
        // The file is deleted first. The selection is then compared by file, and the list is
        // re-read from the repository.
        repo.delete(w)
        if (selected?.file == w.file) selected = null
        workouts = repo.list()
        requestSync()
    }

    // ───── Strava ─────
    private fun updateStravaStatus() {
        stravaConnected = strava.isConnected
        stravaBroken = strava.isBroken
    }

    /**
     * Manual import from Strava. Runs in the view model's scope; results are
     * dropped once the captured event session is no longer current.
     */
    fun refreshStrava() {
        // Not connected, or another Strava action in progress: nothing starts and the flags stay
        // as they are.
        if (!stravaConnected || stravaBusy) return
        stravaRefreshing = true
        stravaRefreshError = null
        stravaRefreshResult = null
        // Events and state writes below happen only while this captured session is still current.
        // This keeps a sign-out or account switch mid-refresh from receiving the result.
        val eventSession = events.captureSession()
        viewModelScope.launch {
            try {
                if (!events.isCurrent(eventSession)) return@launch
                // CancellationException is rethrown so the coroutine can be cancelled. Any other
                // failure becomes the shown error and a null result.
                val result = try {
                    strava.syncNow()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (!events.isCurrent(eventSession)) return@launch
                    events.error("strava", e, eventSession)
                    stravaRefreshError =
                        e.message ?: t("Could not read rides from Strava.")
                    null
                }
                if (!events.isCurrent(eventSession)) return@launch
                // Status refresh failures are only logged. The import result is still kept.
                runCatching { strava.refreshStatus() }
                    .onFailure { events.error("strava", it, eventSession) }
                if (!events.isCurrent(eventSession)) return@launch
                updateStravaStatus()
                // Only a successful import triggers an account sync. After a failure the result
                // stays null and the error remains.
                if (result != null) sync()
                stravaRefreshResult = result
            } finally {
                // The finally block clears the busy flag on every exit, including the early
                // returns and cancellation.
                stravaRefreshing = false
            }
        }
    }

    fun handleRedirect(uri: Uri?) {
        // Only the torneren scheme is handled. The signin host is routed before the localhost
        // check, so it never reaches the Strava path.
        if (uri == null || uri.scheme != "torneren") return
        if (uri.host == "signin") {
            finishSignIn(uri)
            return
        }
        if (uri.host != "localhost") return
        // A null from acceptRedirect ends the handling without any message.
        val session = strava.acceptRedirect(uri.getQueryParameter("state")) ?: return
        val code = uri.getQueryParameter("code")
        if (code == null) {
            message = t("Strava authorization cancelled")
            return
        }
        // The granted scope is checked by substring. For example, "read,activity:write" passes,
        // while "read" alone is refused before any connect call.
        val grantedScope = uri.getQueryParameter("scope").orEmpty()
        if (!grantedScope.contains("activity:write")) {
            message = t("Strava: upload permission was not granted – connect again and keep it ticked")
            return
        }
        // The session is captured before the connect call, so a success or failure arriving after
        // a sign-out changes nothing.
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
        if (stravaBusy) return
        // The busy flag is set before launching, so a second tap is refused at once by the
        // stravaBusy check.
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
                stravaDisconnecting = false
            }
        }
    }

    // ---- Strava -------------------------------------------------------------

    fun uploadToStrava(ride: RideRecord) {
        // core.uploadRide does the work, and its progress shows through uploadingId.
        core.uploadRide(ride)
    }

    // ---- Reminders ----------------------------------------------------------

    fun updateReminders(daily: Boolean? = null, hour: Int? = null, weekly: Boolean? = null) {
        daily?.let { dailyReminder = it; prefs.dailyReminder = it }
        hour?.let { reminderHour = it; prefs.reminderHour = it }
        weekly?.let { weeklySummary = it; prefs.weeklySummary = it }
        Reminders.schedule(getApplication())
    }

    fun previewReminders() {
        // The message changes only when the preview returns text.
        Reminders.preview(getApplication())?.let { message = it }
    }

    fun updateAutoRide(enabled: Boolean) {
        autoRide = enabled
        prefs.autoRide = enabled
    }

    // ---- Interval start cue -------------------------------------------------

    fun updateIntervalBeeps(enabled: Boolean) {
        intervalBeeps = enabled
        prefs.intervalBeeps = enabled
    }

    /** Three short beeps a second apart, then a long one. */
    fun tryIntervalBeeps() {
        viewModelScope.launch {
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

    internal fun updateExperimentalTreadmillControl(enabled: Boolean) {
        // Prefs are written before the state, the same order onForget relies on when it reads this
        // value back.
        prefs.experimentalTreadmillControl = enabled
        experimentalTreadmillControl = enabled
    }

    internal val treadmillSafetyAccepted: Boolean
        get() = prefs.treadmillSafetyAccepted

    internal fun acceptTreadmillSafety() {
        // Acceptance is kept only in prefs. treadmillSafetyAccepted reads it live, so no state
        // property needs updating.
        prefs.treadmillSafetyAccepted = true
    }

    // ---- Auto-upload --------------------------------------------------------

    fun updateAutoUpload(enabled: Boolean) {
        autoUpload = enabled
        prefs.stravaAutoUpload = enabled
    }

    // ---- Crash reporting ----------------------------------------------------

    fun updateSendUsageStatistics(enabled: Boolean) {
        sendUsageStatistics = enabled
        prefs.sendUsageStatistics = enabled
        // Turning statistics off also removes the usage already recorded. Turning them on only
        // stores the flag.
        if (!enabled) events.removeUsage()
    }

    fun updateAutoSendReports(enabled: Boolean) {
        autoSendReports = enabled
        prefs.autoSendReports = enabled
    }

    /** Answers the crash-report dialog: send the reports or discard them. */
    fun answerCrashReport(send: Boolean) {
        crashPending = false
        // The dialog flag is cleared first. Sending then runs in the background, while discarding
        // is immediate.
        if (send) viewModelScope.launch { AppLog.sendPendingCrash() } else AppLog.discardCrashes()
    }

    // ---- Log send -----------------------------------------------------------

    fun sendLog(onSent: (String) -> Unit) { viewModelScope.launch { uploadLog(onSent, this@AppViewModel) } }

    /**
     * Starts a write-permission request for ride export. Returns false when
     * export isn't possible, a request is already pending or export is already
     * enabled. The request is bound to the current event session.
     */
    fun prepareHealthWritePermissions(): Boolean {
        // This must run before completeHealthWritePermissions, which does nothing without the
        // session latched here. Returning false tells the caller not to open the prompt.
        if (!prefs.canExportHealthRides || healthWritePermissionPending ||
            healthRideExportEnabled
        ) return false
        healthWritePermissionSession = events.captureSession()
        healthWritePermissionPending = true
        return true
    }

    fun completeHealthWritePermissions(granted: Set<String>) {
        // The latch is cleared before any check, so a repeated or late completion is ignored. A
        // grant arriving after the event session changed is dropped.
        val session = healthWritePermissionSession ?: return
        healthWritePermissionSession = null
        healthWritePermissionPending = false
        if (!events.isCurrent(session) || !prefs.canExportHealthRides) return
        // A partial grant counts as a denial. All WRITE_PERMISSIONS must be present.
        if (granted.containsAll(HealthConnect.WRITE_PERMISSIONS)) {
            setHealthRideExport(true)
            core.healthRideExport.retryPending()
        } else {
            events.track("error", "where" to "healthconnect_export", "code" to "permission_denied")
            message = t("Health Connect: write permissions are required")
        }
        // A sync is requested in both branches, whether export was enabled or refused.
        requestSync()
    }

    fun disableHealthRideExport() {
        setHealthRideExport(false)
        requestSync()
    }

    private fun setHealthRideExport(enabled: Boolean) {
        // An unchanged value returns early, so no event is tracked and prefs are not rewritten.
        if (healthRideExportEnabled == enabled) return
        prefs.healthRideExport = enabled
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
        healthStatus = health.getStatus()
        // Guards run in order: account or test mode, connection, no read in flight, availability,
        // then the throttle. Status is refreshed even when a guard stops the read.
        if (!(account.isSignedIn || prefs.testNoAccount) || !healthConnected || healthReading) return
        if (healthStatus != HealthConnect.Status.AVAILABLE) return
        // For example, with the last read 10 minutes ago a call without force returns, while one
        // 16 minutes later reads.
        if (!force && System.currentTimeMillis() - healthReadAt < 15L * 60 * 1000) return
        healthReading = true
        // After every suspending Health Connect call, the captured generation and session are
        // checked again. A disconnect or account change mid-read stops all later writes.
        val generation = healthGeneration
        val eventSession = events.captureSession()
        viewModelScope.launch {
            try {
                val grantedNow = health.granted()
                if (generation != healthGeneration || !events.isCurrent(eventSession)) return@launch
                healthGranted = grantedNow
                // An empty grant skips all reads and leaves healthReadAt unchanged, so the next
                // call tries again without waiting for the throttle.
                if (grantedNow.isNotEmpty()) {
                    val days = health.read()
                    if (generation != healthGeneration || !events.isCurrent(eventSession)) return@launch
                    wellness.putOwn(days)
                    val healthRides = health.readRides()
                    if (generation != healthGeneration || !events.isCurrent(eventSession)) return@launch
                    // Rides read from Health Connect are merged into history and feels using the
                    // current profile.
                    HealthRides.importInto(healthRides, profile, history, feels)
                    val latestWeight = health.readWeight()
                    if (generation != healthGeneration || !events.isCurrent(eventSession)) return@launch
                    healthWeight = latestWeight
                    // The weight is stored under its date as yyyy-MM-dd, which is what
                    // LocalDate.toString yields.
                    healthWeight?.let { (kg, date) -> wellness.putWeight(date.toString(), kg) }
                    healthReadAt = System.currentTimeMillis()
                    wellnessVersion++
                    requestSync()
                }
            } catch (e: Exception) {
                if (generation == healthGeneration && events.isCurrent(eventSession)) {
                    events.error("healthconnect", e, eventSession)
                    message = t("Could not read Health Connect: {0}", e.message ?: "")
                }
            } finally {
                // healthReading is reset only when the generation is unchanged. A disconnect has
                // already cleared it, and a newer read may now own the flag.
                if (generation == healthGeneration) healthReading = false
            }
        }
    }

    /**
     * Health weights outside 30 to 200 kg are ignored, matching the weight range applyProfile
     * accepts.
     */
    private fun canUseHealthWeight(kg: Double) = kg in 30.0..200.0

    fun useHealthWeight() {
        val (w, _) = healthWeight ?: return
        if (!canUseHealthWeight(w)) return
        // The weight is rounded to one decimal. For example, 72.46 becomes Math.round(724.6) =
        // 725, i.e. 72.5 kg, and saveProfile then stamps and syncs it.
        saveProfile(profile.copy(weightKg = Math.round(10 * w) / 10.0))
    }

    /**
     * Latches the permission callback for the current event session and
     * connection generation.
     */
    internal fun prepareHealthPermissions() {
        // The callback checks the captured session and generation when it fires, so a grant that
        // returns after a sign-out or disconnect is ignored.
        val session = events.captureSession()
        val generation = healthGeneration
        healthPermissionCallback = { granted ->
            if (events.isCurrent(session) && generation == healthGeneration) {
                onHealthPermissions(granted)
            }
        }
    }

    internal fun completeHealthPermissions(granted: Set<String>) {
        // The callback is taken and cleared before it is invoked, so a second result for the same
        // prompt does nothing.
        val callback = healthPermissionCallback
        healthPermissionCallback = null
        callback?.invoke(granted)
    }

    /**
     * This is public and applies grants without the session check in prepareHealthPermissions.
     * Only permissions in HealthConnect.PERMISSIONS are kept, so unrelated grants count as none.
     */
    fun onHealthPermissions(granted: Set<String>) {
        if (!(account.isSignedIn || prefs.testNoAccount)) return
        healthGranted = granted.intersect(HealthConnect.PERMISSIONS)
        if (healthGranted.isEmpty()) {
            events.track("error", "where" to "healthconnect", "code" to "permission_denied")
            message = t("Health Connect: no permission granted")
            return
        }
        healthConnected = true
        prefs.healthConnect = true
        // force skips the 15-minute throttle so the first read happens right after connecting.
        refreshHealth(force = true)
    }

    fun disconnectHealth() {
        // Bumping the generation first makes any in-flight read drop its results. Only this
        // device's own wellness days are cleared; remote wellness stays.
        healthGeneration += 1
        healthReading = false
        healthConnected = false
        prefs.healthConnect = false
        wellness.clearOwn()
        wellnessVersion++
    }

    internal val coachNotesVersion: Long
        get() = prefs.coachNotesUpdated
    /**
     * Blank or malformed stored sections count as not confirmed.
     */
    internal val healthSharingConfirmed: Boolean
        get() = runCatching {
            JSONObject(prefs.coachNoteSections).optBoolean("healthSharingConfirmed")
        }.getOrDefault(false)

    /**
     * A sync problem takes precedence over the last sync time. The value is null before any sync
     * and after clearSyncStatus.
     */
    val syncStatus: String?
        get() = syncProblem?.let {
            t("Sync problem: {0}", it)
        } ?: syncedAt?.let { t("Last synced at {0}", it) }

    private fun clearSyncStatus() {
        syncedAt = null
        syncProblem = null
    }

    /**
     * Each request cancels the pending one, so edits less than two seconds apart produce a single
     * sync. For example, edits at 0 s, 1 s and 1.5 s sync once at 3.5 s. The session captured here
     * makes sync skip if it changed during the wait.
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
        // The return value is true only when changeCoachMemory completes under the same session.
        // Any failure returns false. An account conflict applies the returned races and hands the
        // conflict to review, and other errors show a message and request a sync.
        val session = events.captureSession()
        return try {
            changeCoachMemory(JSONObject().put("kind", "race").put("edit", edit)
                .put("base", base).put("who", "rider"))
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            if (!events.isCurrent(session)) return false
            events.error("races", e)
            val response = (e as? AccountResponseException)?.conflict
            val conflict = response?.let { RaceEditConflict.from(it) }
            if (response != null && conflict != null) {
                applyRaces(response.getJSONObject("docs"))
                review(conflict)
            } else {
                message = t("Could not save the race.")
                requestSync()
            }
            false
        }
    }

    /**
     * This is passed straight to the account client, with no session check or state change.
     */
    internal suspend fun coachChanges(before: Long?): JSONObject = account.coachChanges(before)

    /** Sends one coach memory change to the account. Documents in the response refresh their local copies;
     * only a change the account reports as made is journaled. */
    internal suspend fun changeCoachMemory(change: JSONObject): Boolean {
        val session = events.captureSession()
        // A notes change without a base is sent against the last local notes timestamp.
        if (change.optString("kind") == "notes" && !change.has("base")) change.put("base", prefs.coachNotesUpdated)
        val result = account.changeCoachMemory(change)
        // A response arriving after the session changed is ignored and reported as false.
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
        // An undo is journaled from the event the account returns. Other kinds are journaled only
        // when the account reports changed.
        if (result.optBoolean("changed") && change.optString("kind") == "undo") {
            result.optJSONObject("event")?.optJSONObject("fields")
                ?.let { events.track("change_undone", "kind" to it.getString("kind"), "source" to "app") }
        } else if (result.optBoolean("changed")) {
            val who = change.getString("who")
            when (change.getString("kind")) {
                "profile" -> {
                    val fields = result.getJSONArray("fields")
                    // The changed field names come from the response's fields array, not from the
                    // request.
                    events.coachProfileSet(List(fields.length(), fields::getString), who)
                }
                "race" -> result.optJSONObject("event")?.optJSONObject("fields")?.let {
                    events.raceAdded(it.getString("sport"), it.getString("priority"),
                        it.getString("kind"), who)
                }
                "notes" -> events.coachNotesUpdated(change.getString("section"), who)
                "plan_edit" -> result.optJSONObject("event")?.let {
                    val fields = it.getJSONObject("fields")
                    // Every field of the returned event is forwarded as a tracking property under
                    // the event's own name.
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
        // Text is trimmed and cut to MAX_COACH_NOTES before it is stored. The timestamp is what
        // sync compares and pushes.
        coachNotes = text.trim().take(MAX_COACH_NOTES)
        prefs.coachNotes = coachNotes
        prefs.coachNotesUpdated = System.currentTimeMillis()
        requestSync()
    }

    /** Deletes one ride and its feel. A simulated ride is kept local only and starts no sync. */
    fun deleteRide(ride: RideRecord) {
        // A simulated ride's feel is marked local-only before removal, and no sync is requested
        // for it.
        if (ride.simulated) feels.markLocalOnly(ride.id)
        history.delete(ride)
        feels.remove(ride.id, ride.simulated)
        if (!ride.simulated) requestSync()
    }

    private fun applyCoachNotes(doc: JSONObject) {
        // A missing data object leaves blank sections, null marks and empty notes. Callers apply a
        // document only when its updated value is newer than the stored timestamp.
        val data = doc.optJSONObject("data")
        coachNoteSections = decodeNoteSections(data)
        coachNoteMarks = data?.optJSONObject("aiUpdated")
        prefs.coachNoteSections = data?.toString() ?: ""
        coachNotes = (data?.optString("text") ?: "").take(MAX_COACH_NOTES)
        prefs.coachNotes = coachNotes
        prefs.coachNotesUpdated = doc.optLong("updated")
    }

    fun saveFeel(rideId: String, rpe: Int?, note: String) {
        // Whether the ride is simulated is looked up in history. An unknown id counts as not
        // simulated and requests a sync.
        val simulated = history.rides.any { it.id == rideId && it.simulated }
        feels.set(rideId, rpe, note, simulated)
        events.track("feel_saved")
        message = t("Saved")
        if (!simulated) requestSync()
    }

    fun syncNow() {
        // This goes straight to sync without the two-second wait. The mutex still queues it behind
        // a running sync.
        viewModelScope.launch { sync() }
    }

    fun exportWorkout(uri: Uri, workout: Workout, fit: Boolean) {
        // The account token is the marker here. Tracking happens only when it is unchanged after
        // the write, and the message is shown either way.
        val session = prefs.accountToken
        viewModelScope.launch {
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
        // Any read failure other than cancellation is journaled and turned into null for the
        // caller.
        val session = events.captureSession()
        return try {
            withContext(Dispatchers.IO) { RunWorkouts.all }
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
        // A running or paused ride blocks the selection. The return value checks what the run
        // engine actually holds after select.
        if (engine.state == RideState.RUNNING || engine.state == RideState.PAUSED) {
            message = t("A cycling workout is already running."); return false
        }
        runEngine.select(workout)
        return runEngine.workout == workout
    }

    /** Requests a sync after a finished run. */
    internal fun syncFinishedRun() {
        requestSync()
    }

    fun exportRunWorkout(
        uri: Uri, workout: RunWorkout, threshold: Int?, format: String,
    ) {
        // The run export events receive the captured session and decide for themselves whether to
        // record.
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
                // Each calendar session gets its workout's description and length, and runs get
                // their info from the current threshold pace.
                val calendar = Export.ics(plan, { calendarText(it) }, now) { Export.runInfo(it, profile.runProfile.thresholdPace) }
                withContext(Dispatchers.IO) { saveCalendar(uri, calendar) }
                if (session == prefs.accountToken) events.track("workout_exported", "format" to "ics")
                t("Calendar saved – open the file to add the sessions to your calendar")
            } catch (e: Exception) {
                if (session == prefs.accountToken) events.error("export", e)
                t("Could not save the file: {0}", e.message.orEmpty())
            }
        }
    }

    /** Writes a cycling workout to the picked document, as .fit or .zwo. */
    private fun saveWorkout(uri: Uri, fit: Boolean, workout: Workout) {
        // A null output stream throws FileNotFoundException, which the calling export turns into a
        // message.
        val bytes = if (fit) Export.fit(workout) else Export.zwo(workout).toByteArray()
        getApplication<Application>().contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            ?: throw FileNotFoundException(uri.toString())
    }

    /** Writes a running workout to the picked document; [format] is "fit" or "zwo". */
    private fun saveRunWorkout(format: String, workout: RunWorkout, threshold: Int?, uri: Uri) {
        val bytes = if (format == "fit") Export.runFit(workout, threshold) else Export.runZwo(workout, threshold).toByteArray()
        getApplication<Application>().contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            ?: throw FileNotFoundException(uri.toString())
    }

    /** A ride session's calendar description: the workout's translated description and its length. */
    private fun calendarText(name: String): String =
        findWorkout(name)?.let { "${t(it.description)}\n\n${formatTime(it.total)}" }.orEmpty()

    /** Writes the calendar text to the picked document. */
    private fun saveCalendar(uri: Uri, text: String) {
        getApplication<Application>().contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
            ?: throw FileNotFoundException(uri.toString())
    }

    /** The connector's address. */
    val connectorUrl: String get() = "https://mcp-connector.example/mcp"

    fun loadAiConnections() {
        // Signed out: nothing is loaded and the previous list stays.
        if (!account.isSignedIn) return
        viewModelScope.launch {
            runCatching { account.connections() }
                .onSuccess {
                    aiConnections = it
                    aiError = null
                }
                .onFailure { aiError = it.message }
        }
    }

    fun disconnectAi(connection: AiConnection) {
        viewModelScope.launch {
            runCatching { account.disconnectAi(connection.id) }
                .onSuccess { message = t("{0} disconnected", connection.name) }
                .onFailure { message = it.message }
            // The list is reloaded after both success and failure.
            loadAiConnections()
        }
    }

    /** Null when the request failed or a newer session started meanwhile. */
    suspend fun calendarLink(reset: Boolean = false): String? {
        // A failure is journaled and shown only while the session is current. The caller always
        // gets null on failure.
        val session = events.captureSession()
        return try {
            val link = account.calendarLink(Tr.polish, reset)
            if (!events.isCurrent(session)) null else link
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (events.isCurrent(session)) {
                events.error("export", e, session)
                message = t("Could not get the calendar link: {0}", e.message ?: "")
            }
            null
        }
    }

    /**
     * Only these five fields make up the stored base and the diff that sync pushes. Run and
     * treadmill values travel separately.
     */
    private fun profileJson(): JSONObject = JSONObject().put("name", profile.name).put("ftp", profile.ftp)
        .put("weightKg", profile.weightKg).put("maxHr", profile.maxHr)
        .put("restingHr", profile.restingHr)

    /** Out-of-range FTP and weight keep the current values; other out-of-range fields are cleared. */
    private fun applyProfile(data: JSONObject, updated: Long) {
        // For example, an FTP of 700 keeps the current FTP. A missing lthr reads as 0 and becomes
        // null, and a missing treadmill value reads as -1 and is kept only if its range holds it.
        val name = data.optString("name", profile.name)
        val ftp = data.optInt("ftp", profile.ftp).takeIf { it in 50..600 } ?: profile.ftp
        val weightKg = data.optDouble("weightKg", profile.weightKg).takeIf { it in 30.0..200.0 } ?: profile.weightKg
        val maxHr = data.optInt("maxHr", profile.maxHr)
        val restingHr = data.optInt("restingHr", profile.restingHr)
        val lthr = data.optInt("lthr").takeIf { it in 40..240 }
        val maxTreadmillSpeed = data.optInt("maxTreadmillSpeed", -1)
            .takeIf { it in RunProfile.TREADMILL_SPEED_RANGE }
        val maxTreadmillIncline = data.optInt("maxTreadmillIncline", -1)
            .takeIf { it in RunProfile.TREADMILL_INCLINE_RANGE }
        // The arguments are positional, so they follow the order of Profile's constructor.
        // Reordering that constructor would silently swap same-typed values.
        val p = profile.copy(
            name, ftp, weightKg, maxHr, restingHr, profile.runProfile,
            lthr, maxTreadmillSpeed, maxTreadmillIncline
        )
        profile = p
        prefs.saveProfile(p, true)
        // The base is written from the profile just applied, so the next profilePatch sees no
        // local difference to push.
        prefs.profileUpdated = updated
        prefs.profileBase = profileJson().toString()
        prefs.profileBaseVersion = updated
        val coach = JSONObject()
        if (data.has("coachChangedAt")) {
            coach.put("coachChangedAt", data.getLong("coachChangedAt"))
        }
        // Fields already covered by the base profile or the run profile are not copied.
        for (key in profileFields.keys - setOf("weightKg", "maxHr", "restingHr", "thresholdPace")) {
            if (data.has(key)) {
                coach.put(key, data.get(key))
            }
        }
        coachProfile = coach
        prefs.coachProfile = coachProfile.toString()
    }

    private fun applyRaces(result: JSONObject) {
        // A response without a races document leaves races unchanged.
        val doc = result.optJSONObject("races") ?: return
        val updated = doc.optLong("updated")
        // Only a strictly newer version replaces the list. For example, version 5 against a held 5
        // is ignored.
        if (updated > racesVersion) {
            val data = doc.getJSONObject("data")
            races = RaceSchedule.ordered(data.keys().asSequence().map { Race.from(data.getJSONObject(it)) }.toList())
            racesVersion = updated
        }
    }

    private fun applyCoachDocs(result: JSONObject) {
        applyRaces(result)
        // Each document applies only when its updated value is newer than the local stamp: notes
        // against coachNotesUpdated, the run profile against runProfileUpdated, and the profile
        // against profileBaseVersion.
        val notes = result.optJSONObject("notes")
        if (notes != null && notes.optLong("updated") > prefs.coachNotesUpdated) {
            applyCoachNotes(notes)
        }
        val runDoc = result.optJSONObject("runProfile")
        if (runDoc != null) {
            val updated = runDoc.optLong("updated")
            if (updated > prefs.runProfileUpdated) {
                val data = runDoc.getJSONObject("data")
                // Zero or missing pace and LTHR become null. This matches sync, which sends null
                // for absent values.
                val thresholdPace = data.optInt("thresholdPace").takeIf { it > 0 }
                val lthr = data.optInt("lthr").takeIf { it > 0 }
                profile = profile.copy(runProfile = profile.runProfile.copy(thresholdPace, lthr))
                prefs.saveProfile(profile)
                prefs.runProfileUpdated = updated
            }
        }
        val profileDoc = result.optJSONObject("profile")
        if (profileDoc != null && profileDoc.optLong("updated") > prefs.profileBaseVersion) {
            applyProfile(profileDoc.getJSONObject("data"), profileDoc.optLong("updated"))
        }
    }

    // Account sync: pulls remote data on the first sync, pushes local profile, plans,
    // run profile and notes, syncs items, then refreshes Strava status.
    private suspend fun sync(forSignOut: Boolean = false, session: UsageJournal.Session = events.captureSession()) = syncMutex.withLock {
        // Sync does nothing if the session changed, nobody is signed in, or a sign-out is being
        // prepared, unless this run belongs to that sign-out.
        if (!events.isCurrent(session) || !account.isSignedIn || (account.preparingSignOut && !forSignOut)) return@withLock
        if (!forSignOut) core.healthRideExport.retryPending()
        try {
            // The first sync, or one with no stored profile base, pulls everything before pushing.
            if (!prefs.accountSynced || prefs.profileBase == null) {
                val result = account.pull()
                if (!events.isCurrent(session)) return@withLock
                applyRaces(result)
                if (!prefs.accountSynced) {
                    val remote = result.optJSONObject("plans")
                    if (remote != null) {
                        // The first sync imports remote plans with the last argument set to true.
                        // When the account has none, the local plans are saved instead.
                        plans.importSync(remote.getJSONObject("data"), remote.optLong("updated"), true)
                    } else plans.save()
                }
                result.optJSONObject("profile")?.let { applyProfile(it.getJSONObject("data"), it.optLong("updated")) }
                    ?: run {
                        prefs.saveProfile(profile, true)
                        prefs.profileBase = "{}"
                    }
                result.optJSONObject("notes")?.let {
                    if (it.optLong("updated") > prefs.coachNotesUpdated) applyCoachNotes(it)
                }
                prefs.accountSynced = true
            }
            val base = JSONObject(prefs.profileBase ?: "{}")
            val localProfile = profileJson()
            // Only fields that differ from the base are pushed, together with the previous base
            // and both version stamps.
            val patch = profilePatch(localProfile, base)
            val plansUpdated = plans.updated
            val plansBase = plans.baseVersion
            val push = JSONObject()
            if (patch.length() > 0) {
                push.put("profile", JSONObject().put("data", patch).put("previous", base)
                    .put("base", prefs.profileBaseVersion).put("updated", prefs.profileUpdated))
            }
            // Plans are pushed when they have no base yet (version 0) or were edited since their
            // base.
            if (plansBase == 0L || plansUpdated != plansBase) push.put("plans", JSONObject()
                .put("data", plans.exportSync()).put("updated", plansUpdated)
                .put("base", plansBase).put("previous", plans.baseData))
            // The run profile is pushed once it has ever been stamped, with absent values as JSON
            // null.
            if (prefs.runProfileUpdated != 0L) push.put("runProfile", JSONObject()
                .put("updated", prefs.runProfileUpdated)
                .put("data", JSONObject()
                    .put("thresholdPace", profile.runProfile.thresholdPace ?: JSONObject.NULL)
                    .put("lthr", profile.runProfile.lthr ?: JSONObject.NULL)))
            // Plain notes are pushed only while no sectioned notes are stored.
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
                prefs.profileUpdated = System.currentTimeMillis()
            }
            response.optJSONObject("plans")?.let { remote ->
                val updated = remote.optLong("updated")
                // Remote plans are imported only if the local plans were not edited during the
                // push, and the remote version differs from the base or local changes were pushed.
                if (events.isCurrent(session) && plans.updated == plansUpdated &&
                    (updated != plansBase || plansUpdated != plansBase)
                ) {
                    plans.importSync(remote.getJSONObject("data"), updated, false)
                }
            }
            // Comparing hash codes before and after is a quick check for changed remote wellness.
            val wellnessBefore = wellness.remote.hashCode()
            val workoutsChanged = items.run { payload ->
                if (!events.isCurrent(session)) throw CancellationException()
                account.items(payload)
            }
            if (workoutsChanged) workouts = repo.list()
            // Item sync may change remote wellness data; bump the version so the UI refreshes.
            if (wellness.remote.hashCode() != wellnessBefore) wellnessVersion++
            if (!events.isCurrent(session)) return@withLock
            runCatching { strava.refreshStatus() }.onFailure {
                events.error("strava", it, session)
            }
            if (events.isCurrent(session)) {
                updateStravaStatus()
                // The time is stored as local HH:mm and clears any earlier problem.
                syncedAt = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                syncProblem = null
            }
        } catch (e: SignedOutException) {
            // While signing out, a lost session becomes syncProblem, which makes signOut ask for
            // confirmation. Otherwise it is only shown as a message.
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
            // Queued events are not flushed during a sign-out, or when the session changed.
            if (events.isCurrent(session) && !forSignOut && !account.preparingSignOut)
                events.flushInBackground()
        }
    }

    /** Sign-in is required unless the test flag turns it off. */
    val needsSignIn: Boolean get() = accountEmail.isEmpty() && !testNoAccount

    /** Signs in with Google through Credential Manager, falling back to the browser sign-in page. */
    fun signInWithGoogle(context: Context) {
        // Busy or already signed in: nothing starts. accountBusy is set inside the coroutine and
        // cleared in finally.
        if (accountBusy || account.isSignedIn) return
        viewModelScope.launch {
            accountBusy = true
            try {
                // Any interrupted account cleanup is resumed before a new sign-in.
                account.resumeCleanup()
                val clientId = account.googleClientId()
                val idToken = try {
                    val option = GetSignInWithGoogleOption.Builder(clientId).build()
                    val request = GetCredentialRequest.Builder()
                        .addCredentialOption(option)
                        .build()
                    // Only a Google ID token credential yields a token. Any other credential type,
                    // or a failure other than cancellation, falls through to the browser page.
                    val credential = CredentialManager.create(context).getCredential(context, request).credential
                    if (credential is CustomCredential &&
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) GoogleIdTokenCredential.createFrom(credential.data).idToken else null
                } catch (_: GetCredentialCancellationException) {
                    // A cancelled picker ends the sign-in here, without opening the browser.
                    message = t("Sign-in was cancelled")
                    return@launch
                } catch (_: Exception) {
                    null
                }
                if (idToken != null) {
                    // confirmLoss lets the client ask the user before local data is lost. A false
                    // result publishes nothing.
                    if (account.signInWithIdToken(idToken, ::confirmLoss)) publishSignIn()
                } else {
                    // No Google ID token: fall back to the browser sign-in page.
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, account.signInUri()),
                        )
                    } catch (_: Throwable) {
                        message = t("Cannot open the sign-in page")
                    }
                }
            } catch (e: Exception) {
                message = e.message
            } finally {
                accountBusy = false
            }
        }
    }

    /** Handles the sign-in callback: exchanges the one-time grant or reports the error. */
    private fun finishSignIn(uri: Uri) {
        // The callback is ignored while busy or already signed in, so a repeated redirect does not
        // exchange the grant twice.
        if (accountBusy || account.isSignedIn) return
        val grant = uri.getQueryParameter("grant")
        if (grant == null) {
            // Without a grant, the error parameter picks the message, and an unknown or missing
            // error gives the generic failure.
            message = when (uri.getQueryParameter("error")) {
                "email" -> t("Google did not confirm an e-mail address for this account")
                "cancelled" -> t("Sign-in was cancelled")
                else -> t("Google sign-in failed \u2013 try again")
            }
            return
        }
        viewModelScope.launch {
            accountBusy = true
            try {
                if (account.finish(grant, ::confirmLoss)) publishSignIn()
            } catch (e: Exception) {
                message = e.message
            } finally {
                accountBusy = false
            }
        }
    }

    /**
     * The first sync runs right after the e-mail is published, pulling the account's data.
     */
    private suspend fun publishSignIn() {
        accountEmail = prefs.accountEmail
        message = t("Signed in")
        sync()
    }

    /** Summary of the local data that belongs to the account. */
    fun localAccountData() = LocalAccountData(
        history.trainingRides.size,
        plans.plans.size,
        repo.importedFiles().size,
        profile != Profile() || prefs.profileUpdated != 0L,
        wellness.getDays().isNotEmpty(),
    )

    /** True when there is local account data or a pending cleanup to delete. */
    val canDeleteDeviceData: Boolean get() =
        prefs.accountCleanupPending || prefs.accountOwner.isNotEmpty() ||
            localAccountData().any || history.hasKeptFiles()

    /** Continues an interrupted account deletion cleanup. */
    fun resumeAccountCleanup() {
        // Every Throwable from the cleanup becomes a message instead of propagating.
        if (accountBusy || !prefs.accountCleanupPending) return
        try {
            account.resumeCleanup()
        } catch (e: Throwable) {
            message = e.message
        }
    }

    fun deleteDeviceData() {
        // Device data is deleted only while signed out and idle. Only IOException becomes a
        // message.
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
        // The answer fields hold a single pending question. finally clears them on every exit,
        // including cancellation, so the dialog closes.
        val answer = CompletableDeferred<LegacyImportChoice>()
        legacyImportAnswer = answer
        legacyImport = data to email
        return try {
            answer.await()
        } finally {
            legacyImport = null
            legacyImportAnswer = null
        }
    }

    internal fun answerLegacyImport(choice: LegacyImportChoice) {
        // Without a pending question this does nothing.
        legacyImportAnswer?.complete(choice)
    }

    internal suspend fun confirmLoss(count: Int): Boolean {
        // This suspends until answerSignOut completes the deferred. The warning count is shown
        // only while waiting.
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
        // preparingSignOut is set before launching, so requestSync and ordinary syncs stop while
        // the final sync below runs.
        if (!accountBusy && account.isSignedIn) {
            accountBusy = true
            account.preparingSignOut = true
            val session = events.captureSession()
            viewModelScope.launch {
                try {
                    sync(forSignOut = true, session = session)
                    // While still signed in, a session that is no longer current must not sign anyone out.
                    if (account.isSignedIn && !events.isCurrent(session)) return@launch
                    var confirmed = true
                    val unsent = account.unsentRideCount()
                    // With no unsent rides and no sync problem the user is not asked. For example,
                    // 0 unsent and a clean sync signs out straight away.
                    if (unsent != 0 || syncProblem != null) {
                        confirmed = confirmLoss(unsent)
                    }
                    if (confirmed &&
                        (!account.isSignedIn || events.isCurrent(session))
                    ) {
                        account.signOut()
                    }
                } catch (failure: IOException) {
                    message = failure.message
                } finally {
                    // Both flags are reset on every exit, so ordinary syncing resumes if the
                    // sign-out was declined or failed.
                    account.preparingSignOut = false
                    accountBusy = false
                }
            }
        }
    }

    fun deleteAccount() {
        viewModelScope.launch {
            // Only success clears the shown e-mail and sync status. A failure shows its message.
            runCatching { account.delete() }
                .onSuccess {
                    accountEmail = ""
                    clearSyncStatus()
                    message = t("Account deleted")
                }
                .onFailure { message = it.message }
        }
    }

    init {
        // A failed cleanup resume is shown as a message and does not stop construction.
        runCatching { account.resumeCleanup() }.exceptionOrNull()?.let { message = it.message }
        // Any plan change now goes through the debounced requestSync.
        plans.onChanged = ::requestSync
        // Syncs with the account every minute while the model lives.
        viewModelScope.launch {
            // The first sync runs immediately, then one each minute. The loop ends when the view
            // model scope is cancelled.
            while (true) {
                sync()
                delay(60_000L)
            }
        }
    }
}
