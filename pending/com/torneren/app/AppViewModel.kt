package com.torneren.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torneren.app.coach.Coach
import com.torneren.app.coach.decodeNoteSections
import com.torneren.app.data.FeelRepo
import com.torneren.app.data.WellnessRepo
import com.torneren.app.health.HealthConnect
import com.torneren.app.net.AccountClient
import com.torneren.app.net.ItemSync
import com.torneren.app.net.LegacyImportChoice
import com.torneren.app.net.StravaClient
import com.torneren.app.net.UsageJournal
import com.torneren.app.plan.PlanRepo
import com.torneren.app.workout.Workout
import com.torneren.app.workout.WorkoutRepo
import java.time.LocalDate
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class AppViewModel(app: Application, val strava: StravaClient) : AndroidViewModel(app) {
    // Lets the standard AndroidViewModelFactory create this with the app's shared Strava client.
    constructor(app: Application) : this(app, (app as TorneRenApp).strava)
    // The app-scoped singletons live on [TorneRenApp].
    private val core = app as TorneRenApp
    val prefs = core.prefs
    /** The usage journal. */
    internal val events = core.events
    val ble = core.ble
    val engine = core.engine
    internal val runEngine = core.runEngine
    val history = core.history
    var profile by mutableStateOf(prefs.loadProfile()); private set

    private val repo = WorkoutRepo(app)
    var workouts by mutableStateOf(repo.list()); private set
    var selected by mutableStateOf<Workout?>(null)
    private val plans = PlanRepo(app)
    var stravaConnected by mutableStateOf(strava.isConnected); private set
    var stravaBroken by mutableStateOf(strava.isBroken); private set
    var stravaRefreshing by mutableStateOf(false); private set
    var stravaDisconnecting by mutableStateOf(false); private set
    var stravaRefreshResult by mutableStateOf<StravaSyncResult?>(null); private set
    var stravaRefreshError by mutableStateOf<String?>(null); private set
    var autoUploadRuns by mutableStateOf(prefs.stravaRunAutoUpload); private set
    var autoUpload by mutableStateOf(prefs.stravaAutoUpload); private set

    init {
        // A synced account without FTP history gets the current profile saved into it.
        if (prefs.accountSynced && prefs.ftpHistory().isEmpty()) {
            // Seeds the account's FTP history from the loaded profile so it isn't left empty.
            prefs.saveProfile(profile, true)
        }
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
    var sendUsageStatistics by mutableStateOf(prefs.sendUsageStatistics); private set
    var autoSendReports by mutableStateOf(prefs.autoSendReports); private set

    init {
        // While account cleanup is pending, a pending crash is neither sent nor announced.
        if (!prefs.accountCleanupPending && AppLog.hasPendingCrash()) {
            if (prefs.autoSendReports) {
                viewModelScope.launch { AppLog.sendPendingCrash() }
            } else {
                crashPending = true
            }
        }
    }

    private val account = AccountClient(prefs, core.workerHttp).also { it.events = events }
    private val wellness = WellnessRepo(app)
    private val health: HealthConnect = core.health
    /** Health Connect availability. */
    var healthStatus by mutableStateOf(health.status); private set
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
     * Incremented when account data is forgotten, alongside the reset of the Health Connect state.
     */
    private var healthGeneration = 0
    private var healthPermissionCallback: ((Set<String>) -> Unit)? = null
    private var healthWritePermissionSession: UsageJournal.Session? = null

    init {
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
    internal var racesVersion by mutableStateOf(0L); private set
    private val feels = FeelRepo(app)
    /**
     * Unsent rides include saves the engine failed to write, not just what ItemSync still holds.
     */
    private val items = ItemSync(app, history, repo, wellness, feels).also { sync ->
        account.unsentRideIds = { sync.unsentRideIds() + engine.failedSaves }
        // A ride or run still being recorded counts as one more unsent ride.
        account.unsentRideCount = {
            account.unsentRideIds().size + if (!engine.hasUnfinishedRide && !runEngine.active) 0 else 1
        }
        account.localData = ::hasLocalData
        account.confirmLegacyImport = ::confirmLegacyImport
        account.hasAccountHistory = sync::hasAccountHistory
        // Losing the session only clears what shows the signed-in state. Local rides, plans and
        // wellness stay, unlike onForget.
        account.onSessionLost = {
            races = emptyList()
            racesVersion = 0L
            accountEmail = ""
            clearSyncStatus()
        }
        // Wipes everything tied to the account. prefs.clearAccountData runs before
        // experimentalTreadmillControl, profile and the Strava auto-upload flags are re-read, so
        // they take the cleared values. clearImported likewise runs before workouts is re-listed.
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
     * Lambdas let the coach read profile, races and the Strava data at call time, so later changes
     * reach it without rebuilding it.
     */
    private val coach = Coach(app, account, plans, history, { profile }, ::applyCoachProfile, wellness,
        { strava.stravaForAi }, feels, ::applyCoachNotes, ::applyCoachNoteSection, prefs::coachProfile,
        { races }, { racesVersion })
    /**
     * A stored email is shown only while signed in. Otherwise it is empty.
     */
    var accountEmail by mutableStateOf(prefs.accountEmail.takeIf { account.isSignedIn } ?: ""); private set
    var accountBusy by mutableStateOf(false); private set
    var syncedAt by mutableStateOf<Long?>(null); private set
    var syncProblem by mutableStateOf<String?>(null); private set
    /**
     * Lets only one sync run at a time, whether from the loop or elsewhere.
     */
    private val syncMutex = Mutex()
    private var syncJob: Job? = null
    var signOutWarning by mutableStateOf<Int?>(null); private set
    /**
     * Completed with the user's answer to the sign-out warning while signOutWarning is shown.
     */
    private var signOutAnswer: CompletableDeferred<Boolean>? = null
    var legacyImport by mutableStateOf<Int?>(null); private set
    /**
     * Completed with the user's legacy-import choice while legacyImport is shown.
     */
    private var legacyImportAnswer: CompletableDeferred<LegacyImportChoice>? = null

    init {
        // This runs after coach and the account fields exist, so the cleanup callbacks can reach
        // them. A failing cleanup shows as a message instead of failing construction.
        runCatching { account.resumeCleanup() }.exceptionOrNull()?.let { message = it.message }
        plans.onChanged = ::onPlansChanged
        // Syncs with the account every minute while the model lives.
        viewModelScope.launch {
            // The first sync runs at once. The loop ends when viewModelScope is cancelled with the
            // model.
            while (true) {
                sync()
                // The wait starts after sync returns, so a 5 s sync gives about 65 s between
                // starts.
                delay(60_000L)
            }
        }
    }

    var aiConnections by mutableStateOf<List<AiConnection>?>(null); private set
    var aiError by mutableStateOf<String?>(null); private set
    private val testNoAccount = prefs.testNoAccount
}
