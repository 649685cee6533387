package com.torneren.app

import android.app.Application
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.VibratorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torneren.app.ble.BleManager
import com.torneren.app.ble.Treadmill
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Prefs
import com.torneren.app.data.RideRecord
import com.torneren.app.health.HealthConnect
import com.torneren.app.health.HealthRideExport
import com.torneren.app.net.StravaClient
import com.torneren.app.net.UsageJournal
import com.torneren.app.workout.Beep
import com.torneren.app.workout.BeepSound
import com.torneren.app.workout.RideState
import com.torneren.app.workout.RunEngine
import com.torneren.app.workout.RunProblem
import com.torneren.app.workout.WorkoutEngine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient

/** Owns the Bluetooth stack, ride engine and persistence for the whole process. */
class TorneRenApp : Application() {

    lateinit var prefs: Prefs
    lateinit var ble: BleManager
    lateinit var history: HistoryRepo
    internal lateinit var health: HealthConnect
    internal lateinit var healthRideExport: HealthRideExport
    lateinit var strava: StravaClient
    lateinit var engine: WorkoutEngine
    internal lateinit var runEngine: RunEngine
    internal lateinit var events: UsageJournal
    internal var workerHttp: OkHttpClient = OkHttpClient()
    internal var stravaHttp: OkHttpClient = OkHttpClient()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Set while the treadmill foreground service runs; [foregroundRequest]
    // carries the outcome of an arm request back to [protectTreadmill].
    private var treadmillForeground = false
    private var foregroundRequest: CompletableDeferred<Boolean>? = null

    // Holds the address of a treadmill that must be stopped. It is written
    // synchronously so it survives process death.
    private val treadmillSafety by lazy {
        getSharedPreferences("treadmill_safety", MODE_PRIVATE)
    }
    private var stopAddress: String? = null
    private var simulatedTreadmillArmed = false

    private var shownMessage: String? by mutableStateOf(null)

    var message: String?
        get() = shownMessage
        set(value) {
            value?.let { AppLog.info("Message shown: $it") }
            shownMessage = value
        }

    var uploadingId: String? by mutableStateOf(null)
        private set

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        prefs = Prefs(this)
        events = UsageJournal(
            scope,
            { if (prefs.accountCleanupPending) "" else prefs.accountToken },
            { prefs.sendUsageStatistics },
            { prefs.usageEventQueue },
            { prefs.usageEventQueue = it },
            { token, body -> UsageJournal.send(workerHttp, token, body) },
        )
        // With statistics off, queued usage is removed at every start.
        if (!prefs.sendUsageStatistics) events.removeUsage()
        // Apply the interface language before any screen reads a label.
        Tr.setLanguage(prefs.language)
        // Restore the persisted treadmill stop target.
        stopAddress = treadmillSafety.getString(STOP_ADDRESS, null)
        // The provider reads stopAddress live, so later arming or release is seen by the BLE
        // layer.
        ble = BleManager(this, prefs, scope).also {
            it.pendingTreadmillStop = { stopAddress }
        }
        history = HistoryRepo(this) { prefs.accountOwner }
        health = HealthConnect(this)
        healthRideExport = HealthRideExport(
            context = this,
            prefs = prefs,
            history = history,
            events = events,
            scope = scope,
            client = health::requireClient,
            showMessage = { message = t(it) },
        )
        // Deleting or clearing history is forwarded to the health export.
        history.onRideDeleted = healthRideExport::delete
        history.onRidesCleared = healthRideExport::clear
        // The clients are passed as providers, so a replaced workerHttp or stravaHttp is picked up
        // on the next call.
        strava = StravaClient(prefs, { workerHttp }, { stravaHttp })

        engine = WorkoutEngine(
            context = this,
            scope = scope,
            ble = ble,
            history = history,
            // Values are read live so changes apply to the next ride.
            prefs = prefs,
            ftp = { prefs.ftp },
            hrRange = { prefs.loadProfile().let { it.maxHr to it.restingHr } },
            autoPause = { prefs.autoRide },
            intervalBeeps = { prefs.intervalBeeps },
            beep = ::beep,
            onRideSaved = { ride -> healthRideExport.export(ride); autoUpload(ride) },
            onRideFinished = { kind, seconds, erg ->
                events.track(
                    "ride_finished",
                    "kind" to kind,
                    "duration" to UsageJournal.rideDuration(seconds),
                    "erg" to erg,
                )
            },
        )
        // A trainer that drops mid-ride is reported as an error event.
        ble.onTrainerDisconnected = {
            if (engine.state == RideState.RUNNING || engine.state == RideState.PAUSED) {
                // A disconnect is reported only during a running or paused ride.
                events.track("error", "where" to "bluetooth", "code" to "trainer_disconnected")
            }
        }
        runEngine = RunEngine(
            scope = scope,
            treadmill = { ble.treadmill },
            strapHr = { ble.heartRate },
            clock = SystemClock::elapsedRealtime,
            beep = { playBeep(Beep.SHORT) },
            save = { ride, tcxSnapshot ->
                // Mark the save as pending before writing so a process loss in
                // between can be detected.
                if (!ride.simulated) prefs.markRideSave(ride.id, saved = false)
                history.saveTcx(ride.id, tcxSnapshot)
                history.save(ride)
                if (!ride.simulated) prefs.markRideSave(ride.id, saved = true)
            },
            onSaved = { ride, mode ->
                events.runFinished(mode, ride.summary.seconds)
                autoUpload(ride)
            },
            onError = events::treadmillError,
            experimentalControlEnabled = { prefs.experimentalTreadmillControl },
            releaseProtection = ::releaseTreadmillProtection,
            armProtection = ::protectTreadmill,
            protectionActive = { treadmillForeground },
            alert = ::treadmillAlert,
            currentProfile = prefs::loadProfile,
        )
        ble.onTreadmillReady = { link ->
            events.treadmillConnected(link.name, link.simulated, link.canControl)
        }
        ble.onTreadmillInterrupted = runEngine::interrupted
        // This runs after runEngine exists, because a stop target that survived process death has
        // to be re-driven through it.
        stopAddress?.let { saved ->
            runEngine.restoreStop(saved) { ble.reconnectForStop(saved) }
        }
        Reminders.schedule(this)
    }

    /**
     * Starts the treadmill foreground service and, once it runs, records the
     * treadmill as protected. Real treadmills have their address persisted as
     * the stop target; simulated ones are only armed in memory. Returns
     * whether the treadmill is now protected.
     */
    internal suspend fun protectTreadmill(machine: Treadmill): Boolean {
        // Protection is refused when a stop target is already persisted, or when a real treadmill
        // has no address to persist.
        if (stopAddress != null || (!machine.simulated && machine.address == null)) return false
        // The deferred is published before the service starts, so treadmillServiceStarted can
        // complete it from the ARM callback.
        val ready = CompletableDeferred<Boolean>().also { foregroundRequest = it }
        return try {
            if (!startTreadmillService("com.torneren.app.treadmill.ARM")) return false
            // Wait at most four seconds for the service to report its start;
            // a timeout counts as not protected.
            val protected = withTimeoutOrNull(4_000) { ready.await() }
            // Both checks are needed: the service can report success and then end during the wait,
            // which clears treadmillForeground.
            if (protected != true || !treadmillForeground) return false
            val address = machine.address
            if (address == null) {
                simulatedTreadmillArmed = true
                true
            } else if (treadmillSafety.edit().putString(STOP_ADDRESS, address).commit()) {
                stopAddress = address
                true
            } else {
                false
            }
        } finally {
            // Clearing the request means a late ARM callback no longer counts as an answer to this
            // call.
            foregroundRequest = null
        }
    }

    /**
     * Clears the persisted stop target and the in-memory arming, restores
     * treadmill movement and stops the foreground service. Returns false when
     * the persisted stop target could not be removed.
     */
    internal fun releaseTreadmillProtection(): Boolean {
        val hadStop = stopAddress != null
        // If the key cannot be removed, nothing else is released and the treadmill stays armed.
        if (hadStop && !treadmillSafety.edit().remove(STOP_ADDRESS).commit()) return false
        stopAddress = null
        simulatedTreadmillArmed = false
        // Movement is restored even when no stop target was held.
        ble.restoreTreadmillMovement()
        if (treadmillForeground) {
            treadmillForeground = false
            stopService(Intent(this, TreadmillService::class.java))
        }
        return true
    }

    /** Restarts the foreground service while a stop target is pending. */
    internal fun resumeTreadmillSafety() {
        // The service is restarted only while a stop is pending and it is not already in the
        // foreground.
        if (stopAddress != null && !treadmillForeground) {
            if (!startTreadmillService("com.torneren.app.treadmill.RECOVER")) {
                events.treadmillError(RunProblem.SAFETY_SERVICE_FAILED)
            }
        }
    }

    /** Tries to launch the treadmill foreground service with [action].
     *  Returns false when the start fails. */
    private fun startTreadmillService(action: String): Boolean {
        return runCatching {
            val service = Intent(this, TreadmillService::class.java).setAction(action)
            // startForegroundService returns null when the service cannot be resolved, and a
            // thrown exception also counts as failure.
            startForegroundService(service) != null
        }.getOrElse { false }
    }

    /** Called by [TreadmillService] with the outcome of its foreground start.
     *  Returns whether the requested transition is now safely live. */
    internal fun treadmillServiceStarted(succeeded: Boolean, action: String): Boolean {
        val wasForegrounded = treadmillForeground
        treadmillForeground = succeeded
        // Losing the foreground after it was held means the run can no longer rely on the screen.
        if (!succeeded && wasForegrounded) runEngine.screenUnavailable()
        // Captured before the branches; an ARM with no waiter counts only when protection was
        // already held.
        val providedProtection = stopAddress != null || simulatedTreadmillArmed
        if (action == "com.torneren.app.treadmill.ARM") {
            val request = foregroundRequest
            request?.complete(succeeded)
            // True when a caller is waiting for this arm, or when an existing protection is being
            // re-armed.
            return succeeded && (request != null || providedProtection)
        }
        // A failed recovery while a stop is still pending is reported, because the treadmill is
        // then unprotected.
        if (!succeeded && stopAddress != null) events.treadmillError(RunProblem.SAFETY_SERVICE_FAILED)
        // A stop from the notification pauses the run.
        if (action == "com.torneren.app.treadmill.STOP" && providedProtection) {
            runEngine.pause()
            events.treadmillNotificationStop()
        }
        return succeeded && providedProtection
    }

    /** Called when [TreadmillService] ends. If it was running in the
     *  foreground, the run engine is told that the screen is unavailable. */
    internal fun treadmillServiceEnded() {
        // Only a foreground loss matters here; an end without foreground is ignored.
        if (!treadmillForeground) return
        treadmillForeground = false
        runEngine.screenUnavailable()
    }

    fun beep(kind: Beep) {
        playBeep(kind)
    }

    // Plays a beep only when the music stream is audible. Returns whether the
    // tone is playing.
    private fun playBeep(kind: Beep): Boolean = runCatching {
        val audio = getSystemService(AudioManager::class.java) ?: return false
        // A muted or zero-volume music stream skips the tone and returns false.
        if (audio.isStreamMute(AudioManager.STREAM_MUSIC) ||
            audio.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) return false
        playTone(BeepSound.durationMs(kind))
    }.getOrDefault(false)

    // Plays one tone on a fresh static track and releases the track after the
    // tone has finished.
    private fun playTone(toneMs: Int): Boolean {
        val samples = BeepSound.samples(toneMs)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(44100)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(samples.size * Short.SIZE_BYTES)
            .build()
        // Short-circuit: write is attempted only on an initialized track, and a partial write
        // counts as failure.
        val written = track.state != AudioTrack.STATE_UNINITIALIZED &&
            track.write(samples, 0, samples.size) == samples.size
        if (!written || track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            return false
        }
        track.play()
        val playing = track.playState == AudioTrack.PLAYSTATE_PLAYING
        // The track is released 500 ms after the tone length; for example, a 300 ms tone is
        // released 800 ms after play.
        mainHandler.postDelayed({ runCatching { track.release() } }, (toneMs + 200 + 300).toLong())
        return playing
    }

    // Alerts the user with a long beep and, where available, a vibration with
    // alarm usage.
    internal fun treadmillAlert() {
        // Each step has its own runCatching, so a failed beep still lets the vibration run.
        runCatching { beep(Beep.LONG) }
        runCatching {
            // Without a VibratorManager or a vibrator, only the beep is given.
            val vibrator = getSystemService(VibratorManager::class.java)?.defaultVibrator
                ?: return@runCatching
            if (!vibrator.hasVibrator()) return@runCatching
            vibrator.vibrate(
                VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE),
                VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM),
            )
        }
    }

    companion object {
        /** Preference key of the persisted treadmill stop target. */
        private const val STOP_ADDRESS = "stop_address"
        const val MIN_AUTO_UPLOAD_SECONDS = 60
    }

    // Uploads a finished activity when Strava is connected and automatic
    // upload is enabled for it.
    private fun autoUpload(ride: RideRecord) {
        // Both the Strava connection and the per-sport auto-upload setting must allow the upload.
        if (!strava.isConnected || !shouldAutoUpload(ride, prefs.stravaAutoUpload, prefs.stravaRunAutoUpload)) {
            return
        }
        uploadRide(ride)
    }

    fun uploadRide(ride: RideRecord) {
        // Simulated activities are never uploaded, and only one upload runs at a time.
        if (ride.simulated || uploadingId != null) return
        val file = history.tcxFile(ride.id)
        // A missing TCX file shows a message and starts no upload.
        if (!file.exists()) {
            message = t("The activity file is missing")
            return
        }
        uploadingId = ride.id
        // The token is captured so a result that arrives after an account change is dropped.
        val owner = prefs.accountToken
        scope.launch {
            runCatching {
                strava.upload(file, Tr.rideTitle(ride.title), ride.sport)
            }.onSuccess { result ->
                if (owner == prefs.accountToken) {
                    history.markUploaded(ride, result.activityId)
                    message = result.message
                }
            }.onFailure { error ->
                if (owner == prefs.accountToken) {
                    events.error("strava", error)
                    message = error.message ?: t("Upload to Strava failed")
                }
            }
            // Reset after success or failure, so the next upload can start.
            uploadingId = null
        }
    }
}

/**
 * Whether a finished activity goes to Strava by itself: the auto-upload setting of its sport
 * allows it, and it lasted at least [TorneRenApp.MIN_AUTO_UPLOAD_SECONDS].
 */
internal fun shouldAutoUpload(ride: RideRecord, rides: Boolean, runs: Boolean): Boolean =
    (if (ride.sport == "run") runs else rides) && ride.summary.seconds >= TorneRenApp.MIN_AUTO_UPLOAD_SECONDS
