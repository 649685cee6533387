package com.torneren.app.workout

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torneren.app.AppLog
import com.torneren.app.RideService
import com.torneren.app.ble.BleManager
import com.torneren.app.ble.SimulatedTrainer
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Prefs
import com.torneren.app.data.RideRecord
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Build a TCX activity from per-second samples; readings with no value are omitted per point. */
fun buildActivityTcx(startTime: Instant, samples: List<Sample>,
                     distance: Double, calories: Int, sport: String = "Biking"): String {
    val iso = DateTimeFormatter.ISO_INSTANT
    val sb = StringBuilder()
    sb.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
    sb.append("""<TrainingCenterDatabase xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2" """)
    sb.append("""xmlns:ns3="http://www.garmin.com/xmlschemas/ActivityExtension/v2">""").append('\n')
    sb.append("<Activities><Activity Sport=\"").append(sport).append("\">\n")
    sb.append("<Id>").append(iso.format(startTime)).append("</Id>\n")
    sb.append("<Lap StartTime=\"").append(iso.format(startTime)).append("\">\n")
    sb.append("<TotalTimeSeconds>").append(samples.size).append("</TotalTimeSeconds>\n")
    sb.append("<DistanceMeters>").append(String.format(Locale.US, "%.1f", distance)).append("</DistanceMeters>\n")
    sb.append("<Calories>").append(calories).append("</Calories>\n")
    sb.append("<Intensity>Active</Intensity><TriggerMethod>Manual</TriggerMethod>\n<Track>\n")
    samples.forEachIndexed { i, s ->
        sb.append("<Trackpoint><Time>").append(iso.format(startTime.plusSeconds((i + 1).toLong()))).append("</Time>")
        sb.append("<DistanceMeters>").append(String.format(Locale.US, "%.1f", s.distance)).append("</DistanceMeters>")
        if (s.hr != null && s.hr > 0) sb.append("<HeartRateBpm><Value>").append(s.hr).append("</Value></HeartRateBpm>")
        if (s.cadence != null) sb.append("<Cadence>").append(s.cadence.coerceIn(0, 254)).append("</Cadence>")
        if (s.power != null) sb.append("<Extensions><ns3:TPX><ns3:Watts>").append(s.power).append("</ns3:Watts></ns3:TPX></Extensions>")
        sb.append("</Trackpoint>\n")
    }
    sb.append("</Track>\n</Lap>\n</Activity></Activities>\n</TrainingCenterDatabase>\n")
    return sb.toString()
}

/**
 * The 1 Hz ride loop: ticks elapsed time, walks the workout's steps, drives ERG targets, samples
 * metrics, tracks intensity, and auto-pauses when the rider stops pedalling. Used by both the real
 * trainer and the demo [com.torneren.app.ble.SimulatedTrainer].
 */
class WorkoutEngine(
    private val context: Context,
    private val scope: CoroutineScope,
    private val ble: BleManager,
    private val history: HistoryRepo,
    private val prefs: Prefs,
    private val ftp: () -> Int,
    private val hrRange: () -> Pair<Int, Int>,
    private val autoPause: () -> Boolean,
    private val intervalBeeps: () -> Boolean = { false },
    private val beep: (Beep) -> Unit = {},
    private val onRideSaved: (RideRecord) -> Unit,
    private val onRideFinished: (source: String, seconds: Int, erg: Boolean) -> Unit = { _, _, _ -> },
) {
    var state by mutableStateOf(RideState.IDLE)
        private set
    var workout by mutableStateOf<Workout?>(null)
        private set
    // position can jump on skipStep(), while elapsed counts recorded samples. The two differ after
    // a skip.
    var position by mutableIntStateOf(0)      // whole seconds — drives step detection
        private set
    var intensity by mutableIntStateOf(100)
        private set
    var target by mutableStateOf<Int?>(null)
        private set
    val samples = mutableStateListOf<Sample>()
    var summary by mutableStateOf<Summary?>(null)
        private set
    var autoPaused by mutableStateOf(false)
        private set
    var ftpEstimate by mutableStateOf<Int?>(null)
        private set
    var lastRide by mutableStateOf<RideRecord?>(null)
        private set
    var title: String = ""
        private set

    // Whether the current ride is simulated; once a ride falls back to the simulated trainer it
    // stays simulated.
    private var simulated = false

    private var job: Job? = null
    private var idleSeconds = 0
    private var activeSeconds = 0
    private var startTime: Instant = Instant.now()
    // True only while this ride is actually in ERG (set once a target is applied).
    private var ergActive = false
    // True once this ride is (or was) in ERG on a controllable trainer. Unlike ergActive it
    // persists through finish(); reset in start().
    private var ergUsed = false
    // Accumulated distance (m) from speed, 1 s per tick.
    private var distance = 0.0

    /** Seconds ridden so far (one sample per second). */
    val elapsed: Int get() = samples.size

    /**
     * Begin a ride. A non-null [workout] drives its ERG steps; `null` starts a free ride.
     * Either way the ride records and analyses identically.
     */
    fun start(workout: Workout?) {
        AppLog.info("Ride started: ${workout?.name ?: "free ride"}")
        // Cancels any previous loop so two loops never tick the same ride.
        job?.cancel()
        this.workout = workout
        ergUsed = false
        // A ride on the simulated trainer is marked so its samples are not saved as a real ride.
        simulated = ble.trainer is SimulatedTrainer
        title = workout?.name ?: "Free ride"
        position = 0; intensity = 100; distance = 0.0
        samples.clear(); summary = null; lastRide = null
        ftpEstimate = null
        autoPaused = false; idleSeconds = 0; activeSeconds = 0
        // Truncated to whole seconds so the record id and epochSecond refer to the same instant.
        startTime = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        state = RideState.RUNNING
        applyTarget()
        startService()
        // Drift-free 1 Hz loop on the monotonic clock: a dropped tick re-anchors instead of
        // bursting extra ticks to "catch up".
        job = scope.launch {
            var next = SystemClock.elapsedRealtime()
            while (isActive) {
                next += 1_000L
                val now = SystemClock.elapsedRealtime()
                // If the loop has fallen more than 2 s behind (for example while the process was
                // suspended), it re-anchors to now, so it resumes at one tick per second instead
                // of running the missed ticks back to back.
                if (now - next > 2_000L) next = now   // >2 s behind: skip, don't burst
                delay((next - now).coerceAtLeast(0))
                when (state) {
                    RideState.RUNNING -> tick()
                    RideState.PAUSED -> watchForResume()
                    else -> {}
                }
            }
        }
    }

    fun pause() {
        if (state != RideState.RUNNING) return
        state = RideState.PAUSED
        autoPaused = false
    }

    fun resume() {
        if (state != RideState.PAUSED) return
        autoPaused = false
        // Both counters restart so stale counts from before the pause can't trigger an immediate
        // re-pause or resume.
        idleSeconds = 0; activeSeconds = 0
        state = RideState.RUNNING
        applyTarget()
    }

    /** Jump to the next step; past the last step the ride ends. */
    fun skipStep() {
        val info = stepInfo ?: return
        // Moves position to the first second of the next step. Skipping the last step reaches the
        // total and ends the ride.
        position += info.remaining
        if (position >= (workout?.total ?: 0)) finish() else applyTarget()
    }

    /** Nudge the ERG scale while riding, clamped to 50–150 %. */
    fun changeIntensity(delta: Int) {
        intensity = (intensity + delta).coerceIn(50, 150)
        applyTarget()
    }

    /** End the ride from RUNNING or PAUSED and save it locally. Only acts from a live state, so a
     *  second call can't re-save the ride. */
    fun finish() {
        AppLog.info("Ride finished after ${samples.size} s")
        if (state == RideState.IDLE || state == RideState.FINISHED) return
        job?.cancel()
        releaseErg()
        target = null
        stopService()
        val recorded = samples.isNotEmpty()
        // Nothing recorded: nothing to summarise or save.
        if (!recorded) { state = RideState.IDLE; return }

        val s = summarize()
        summary = s
        autoPaused = false

        val id = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault())
            .format(startTime)
        // FTP estimate only for a real ramp test.
        ftpEstimate = if (!simulated && workout?.rampTest == true) estimateFtpFromRamp() else null
        // If a save step throws, lastRide stays null and neither callback fires, but the state
        // still becomes FINISHED.
        val saved = runCatching {
            history.saveTcx(id, buildActivityTcx(startTime, samples, distance, s.kj))
            RideRecord(id, title, startTime.epochSecond, s, false, simulated = simulated)
                .also { history.save(it) }
        }
        lastRide = saved.getOrNull()
        // Record whether the local save of a real ride succeeded.
        if (!simulated) prefs.markRideSave(id, saved.isSuccess)
        state = RideState.FINISHED
        saved.getOrNull()?.let {
            onRideFinished(if (workout == null) "free" else "workout", s.seconds, ergUsed)
            onRideSaved(it)
        }
    }

    /** IDs of real rides whose local save failed, as kept by [Prefs]. */
    internal val failedSaves: Set<String> get() = prefs.failedRideIds

    /** A real (never simulated) ride is running or paused with samples recorded. */
    val hasUnfinishedRide: Boolean
        get() = !simulated && (state == RideState.RUNNING || state == RideState.PAUSED) &&
            samples.isNotEmpty()

    /** Drop everything tied to the signed-in account (on logout): the workout, the last ride and
     *  the live ride state. */
    fun clearAccountData() {
        // ERG is released and the service stopped here because reset() does neither.
        releaseErg(); stopService()
        workout = null
        lastRide = null
        reset()
    }

    /** Discard the finished-ride summary and return to a fresh idle ride (keeps the loaded workout). */
    fun reset() {
        job?.cancel()
        state = RideState.IDLE
        samples.clear()
        summary = null
        ftpEstimate = null
        autoPaused = false
        target = null
        position = 0
    }

    // ── internals ─────────────────────────────────────────────────────────

    private fun startService() {
        // Foreground the ride service only when BLE permissions are held; a failed start is
        // ignored so it never throws to the caller.
        if (!ble.hasPermissions()) return
        runCatching {
            context.startForegroundService(Intent(context, RideService::class.java))
        }
    }

    private fun stopService() {
        // Only stop the service if it is running in the foreground.
        if (RideService.isForeground()) context.stopService(Intent(context, RideService::class.java))
    }

    private fun tick() {
        // A ride that fell back to the simulated trainer stays simulated.
        if (ble.trainer is SimulatedTrainer) simulated = true
        // Converting km/h to m/s and adding it once per 1 s tick accumulates metres. At 36 km/h
        // that is 10 m per tick.
        distance += (ble.speedKmh ?: 0.0) / 3.6
        samples.add(Sample(
            position,
            ble.power, ble.heartRate,
            ble.cadence, distance,
        ))

        // Auto-pause when the rider stops pedalling for AUTO_PAUSE_AFTER s.
        if (autoPause() && ble.pedaling == false) {
            if (++idleSeconds >= AUTO_PAUSE_AFTER) {
                idleSeconds = 0; activeSeconds = 0
                autoPaused = true
                state = RideState.PAUSED
                // Returns before advancing position, so this tick's sample is kept but the workout
                // clock stops.
                return
            }
        } else {
            idleSeconds = 0
        }

        // A free ride keeps position at 0 and runs until finish() is called, so every sample is
        // recorded with position 0.
        val w = workout ?: return // free ride: no position to advance, targets, beeps, or end
        position += 1
        if (position >= w.total) { finish(); return }

        applyTarget()
        if (intervalBeeps()) {
            // A failing beep is swallowed so it can't stop the ride loop.
            IntervalBeeps.at(w.steps, position)?.let { b -> runCatching { beep(b) } }
        }
    }

    // While auto-paused, watch for pedalling to resume — never auto-resume from a manual pause.
    private fun watchForResume() {
        if (!autoPaused) return
        // Only an explicit true counts as pedalling. Two consecutive seconds are needed before
        // resume() runs, and resume() reapplies the ERG target.
        if (ble.pedaling == true) {
            if (++activeSeconds >= AUTO_RESUME_AFTER) resume()
        } else {
            activeSeconds = 0
        }
    }

    // 0.75 × the best average power over any 60 s in the ramp test.
    private fun estimateFtpFromRamp(): Int? {
        val power = samples.map { it.power ?: 0 }
        if (power.size < 60) return null
        // Uses the best rolling 60 s average. For example, a best minute of 300 W gives 225. Fewer
        // than 60 samples, or an all-zero result, give null.
        val best = power.windowed(60) { it.average() }.max()
        return (0.75 * best).roundToInt().takeIf { it > 0 }
    }

    private fun applyTarget() {
        val info = stepInfo
        if (info == null || info.step.free) {
            target = null
            releaseErg()
        } else {
            val s = info.step
            val done = s.duration - info.remaining
            // The step's level is interpolated linearly from start to end by the seconds already
            // done in it, so a ramp step raises its target every tick and a flat step keeps it
            // constant.
            val ftpShare = s.start + (s.end - s.start) * done / s.duration
            val watts = (ftp() * ftpShare * intensity / 100.0).roundToInt()
            target = watts
            ble.trainer?.setTargetPower(watts)
            ergActive = true
            // ergUsed is set only when a connected, controllable trainer received the target.
            // ergActive is set regardless, so releaseErg() still runs later.
            if (ble.trainer?.connected == true && ble.trainer?.canControl == true) ergUsed = true
        }
    }

    private fun releaseErg() {
        // Release only if this ride actually put the trainer in ERG.
        if (ergActive) {
            ble.trainer?.release()
            ergActive = false
        }
    }

    private fun summarize(): Summary {
        val power = samples.map { it.power ?: 0 }
        val avg = power.average()
        // Normalised power is the fourth root of the mean fourth power of 30 s rolling averages.
        // Rides shorter than 30 s fall back to the plain average.
        val np = if (power.size >= 30) {
            val rolling = power.windowed(30) { it.average().pow(4) }
            rolling.average().pow(0.25)
        } else avg

        val hr = samples.mapNotNull { it.hr }.filter { it > 0 }
        val cad = samples.mapNotNull { it.cadence }.filter { it > 0 }
        // Clamped to at least 1 so the intensity factor and power zones never divide by zero.
        val ftp = ftp().coerceAtLeast(1)
        val intensity = np / ftp
        val pz = IntArray(Zones.powerNames.size)
        power.forEach { pz[Zones.powerZone(it, ftp)]++ }

        var hrZ: IntArray? = null
        val (maxHr, restingHr) = hrRange()
        // HR zones are computed only when there is heart-rate data and the max exceeds the resting
        // rate. Otherwise hrZones is null.
        if (hr.isNotEmpty() && maxHr > restingHr) {
            val zones = IntArray(Zones.hrNames.size)
            hr.forEach { zones[Zones.hrZone(it, maxHr, restingHr)]++ }
            hrZ = zones
        }

        return Summary(
            seconds = samples.size,
            avgPower = avg.roundToInt(),
            normalizedPower = np.roundToInt(),
            maxPower = power.max(),
            avgHr = if (hr.isNotEmpty()) hr.average().roundToInt() else null,
            maxHr = hr.maxOrNull(),
            avgCadence = if (cad.isNotEmpty()) cad.average().roundToInt() else null,
            kj = (power.sum() / 1000.0).roundToInt(),
            tss = (samples.size * intensity * intensity / 36.0).roundToInt(),
            distanceKm = distance / 1000.0,
            powerZones = pz.toList(),
            hrZones = hrZ?.toList(),
            intervals = workout?.let {
                Intervals.summary(it, power, samples.map { s -> s.hr ?: 0 }, ftp, positions = samples.map { s -> s.pos })
            },
        )
    }

    /** The current step of the workout and the seconds remaining in it. */
    val stepInfo: StepInfo?
        get() {
            val w = workout ?: return null
            var acc = 0
            for ((i, s) in w.steps.withIndex()) {
                // Finds the step containing position. With steps of 60 s and 120 s at position 90,
                // acc is 60 and 90 < 180, so step 1 is returned with 90 s remaining. A position at
                // or past the total returns null.
                if (position < acc + s.duration)
                    return StepInfo(i, w.steps.size, s, acc + s.duration - position)
                acc += s.duration
            }
            return null
        }

    companion object {
        const val AUTO_PAUSE_AFTER = 3   // s of stopped pedalling → pause
        const val AUTO_RESUME_AFTER = 2  // s of pedalling while paused → resume
    }
}
