/*
 * Runs a treadmill workout in one of two modes and records it as a ride. In manual mode only time,
 * distance, incline and heart rate are tracked while the runner works the treadmill panel. In
 * controlled mode each step becomes a speed and incline target that a countdown coroutine sends to
 * the machine, checking fresh readings before every write. A ticker loop calls tick every 250 ms
 * to gather data, advance steps and check the link, and any problem leads to requestStop.
 * requestStop pauses the run and, for controlled runs, repeats a stop command until a standstill
 * reading confirms it; completeStop then saves, discards or leaves the run paused.
 */
package com.torneren.app.workout

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torneren.app.ble.Treadmill
import com.torneren.app.ble.TreadmillCommand
import com.torneren.app.ble.TreadmillCommandResult
import com.torneren.app.ble.TreadmillInterruption
import com.torneren.app.data.Profile
import com.torneren.app.data.RideRecord
import com.torneren.app.data.RunLoad
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Owns live treadmill execution separately from composable lifetime. */
internal class RunEngine(
    private val scope: CoroutineScope,
    private val treadmill: () -> Treadmill?,
    private val strapHr: () -> Int?,
    private val clock: () -> Long,
    private val beep: () -> Boolean,
    private val save: (RideRecord, String) -> Unit,
    private val onSaved: (RideRecord, RunMode) -> Unit,
    private val onError: (RunProblem) -> Unit,
    private val experimentalControlEnabled: () -> Boolean = { false },
    private val alert: () -> Unit = {},
    private val armProtection: suspend (Treadmill) -> Boolean = { true },
    private val protectionActive: () -> Boolean = { true },
    private val releaseProtection: () -> Boolean = { true },
    private val currentProfile: (() -> Profile)? = null,
) {
    /** True when the screen that can show and handle command warnings is present. */
    var runScreenAvailable: () -> Boolean = { false }
    // Holds how stopUntilConfirmed finds the machine to stop on each pass: requestStop pins it to
    // the run's link, while restoreStop matches by address. A non-null latch makes stopping true.
    private class StopLatch(
        val findMachine: () -> Treadmill?,
    )

    // The selected plan; step reads its steps at stepIndex, and null means nothing is selected.
    var workout by mutableStateOf<RunWorkout?>(null)
        private set
    // READY before start, COUNTDOWN while commands are being sent, RUNNING, PAUSED after any stop
    // request, and FINISHED once a finish request completes; only READY and FINISHED count as
    // inactive.
    var state by mutableStateOf(RunState.READY)
        private set
    // Set by start; resumeManually switches a controlled run to MANUAL.
    var mode by mutableStateOf(RunMode.MANUAL)
        private set
    var stepIndex by mutableStateOf(0)
        private set
    // Always set to samples.size, so it counts the whole seconds recorded.
    var seconds by mutableStateOf(0)
        private set
    // Whole seconds estimated to be left in the current step, rounded up and never below zero.
    var remaining by mutableStateOf(0)
        private set
    // Counts 3, 2, 1 before controlled commands are sent, and is null otherwise.
    var countdown by mutableStateOf<Int?>(null)
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    // Set once per stop by showStopFailure so its alert fires once; completeStop clears it.
    var stopFailed by mutableStateOf(false)
        private set
    /** The current countdown includes an incline change. */
    var countdownIncludesIncline by mutableStateOf(false)
        private set
    // The saved record of the finished run; while it is non-null, saveFinishedRun does nothing.
    var lastRide by mutableStateOf<RideRecord?>(null)
        private set
    // Non-null only while a controlled stop, or a restored stop, is being confirmed.
    private var stopLatch by mutableStateOf<StopLatch?>(null)
    /** Manual mode has no safe belt command, so stay paused until it stands still. */
    private var waitingForManualStop by mutableStateOf(false)

    // The profile passed to start; the threshold pace always comes from here.
    private var profile = Profile()
    // The machine bound when the run starts; live data and commands use only this one while the
    // run lasts.
    private var link: Treadmill? = null
    // Snapshots taken in begin; a changed connectionCount or stopCount on the machine signals a
    // reconnect or a stop from the machine.
    private var connection = 0
    private var stopCount = 0
    // The previous distance counter reading, so each tick adds only the difference.
    private var lastDeviceDistance: Int? = null
    // The last confirmed speed (0.01 km/h) and incline (0.1 %) commands; requestStop clears both
    // so the next start sends them again.
    private var sentSpeed: Int? = null
    private var sentIncline: Int? = null
    private var ticker: Job? = null
    private var commands: Job? = null
    private var stopJob: Job? = null
    // Milliseconds recorded in the run and in the current step.
    private var elapsed = 0L
    private var stepElapsed = 0L
    // Meters covered in the run and in the current step.
    private var distance = 0.0
    private var stepDistance = 0.0
    // Sum of incline times meters and the meters that had an incline reading; their ratio is the
    // average grade.
    private var weightedIncline = 0.0
    private var gradedMeters = 0.0
    // Set on the first tick that records time.
    private var startTime = Instant.EPOCH
    // True once the belt reports speed above zero since the last start; after that, a zero speed
    // counts as the belt stopping.
    private var sawMotion = false
    // Clock time when the start command was confirmed; tick counts time only from here.
    private var beltStartedAt: Long? = null
    // finishRequested saves the run when the stop completes; discardRequested or discardRecording
    // make it reset instead.
    private var finishRequested = false
    private var discardRequested = false
    private var discardRecording = false
    // Record id, built afresh by each start.
    private var id = ""
    // One sample per recorded second, holding heart rate and total distance.
    private val samples = mutableListOf<Sample>()

    // Speed in 0.01 km/h; incline in 0.1 %, or null when the machine gives no incline range.
    private data class Target(val speed: Int, val incline: Int?)

    val step: RunStep?
        get() = workout?.steps?.get(stepIndex)
    // True while a controlled stop is confirming or a manual run waits for the belt to stand
    // still.
    val stopping: Boolean get() = stopLatch != null || waitingForManualStop
    val active: Boolean
        get() = workout != null && state != RunState.READY && state != RunState.FINISHED
    val speed: Double? get() = live?.data?.speed
    val incline: Double? get() = live?.data?.incline
    // A strap heart rate wins over the treadmill's.
    val heartRate: Int? get() = strapHr() ?: live?.data?.heartRate
    // Distance-based steps only get an estimate, since their remaining time depends on speed.
    val estimatedRemaining: Boolean get() = step?.meters?.let { it > 0 } == true
    // Controlled runs show the commanded target in km/h; manual runs show 3600 divided by the step
    // pace, so a pace of 300 s/km gives 12 km/h.
    val targetSpeed: Double?
        get() = step?.let {
            if (mode == RunMode.CONTROLLED) {
                target(it)?.speed?.toDouble()?.div(100.0)
            } else {
                3600.0 / it.pace(threshold)
            }
        }
    // Controlled runs convert the 0.1 % incline target back to percent; manual runs show the step
    // grade.
    val targetIncline: Double? get() = step?.let {
        if (mode == RunMode.CONTROLLED) {
            target(it)?.incline?.div(10.0)
        } else {
            it.grade.toDouble()
        }
    }
    // Before a start this follows whatever machine is connected now; during a run it only reads
    // the bound link.
    private val live: Treadmill?
        get() = if (state == RunState.READY) {
            treadmill()?.takeIf { it.connected }
        } else {
            link?.takeIf { it.connected }
        }
    // Keep the threshold from the profile the run started with; speed and
    // incline limits come from the latest profile.
    private val liveLimits: Profile
        get() {
            // Limits fall back to the starting profile when no current profile is given.
            val latest = currentProfile?.invoke() ?: profile
            return latest.copy(
                runProfile = latest.runProfile.copy(
                    thresholdPace = profile.runProfile.thresholdPace,
                ),
            )
        }
    // start refuses a profile without a threshold, so 300 s/km only applies while no run has
    // started.
    private val threshold: Int get() = profile.runProfile.thresholdPace ?: 300
    // A paused run whose link was replaced or dropped cannot resume; a run with no link passes
    // this check.
    private val pausedOnCurrentLink: Boolean
        get() {
            if (state != RunState.PAUSED || stopping) return false
            link?.let { active -> if (treadmill() !== active || !active.connected) return false }
            return true
        }
    // Manual runs resume whenever paused on the current link; controlled runs also need the
    // experimental switch, a machine that can be controlled and a safe incline.
    val canResume: Boolean
        get() {
            if (!pausedOnCurrentLink) return false
            if (mode != RunMode.MANUAL) {
                if (!experimentalControlEnabled()) return false
                val active = link
                if (active == null || !active.canControl || !safeUncontrolledIncline(active)) return false
            }
            return true
        }
    /** Lets the runner keep control after current limits reject the plan. */
    val canResumeManually: Boolean
        get() = pausedOnCurrentLink && mode == RunMode.CONTROLLED &&
            link?.let { active ->
                !safeUncontrolledIncline(active) ||
                    (step?.let { targetWithinLiveLimits(it) == null } == true)
            } == true

    // Ignored during a run or a pending stop; clear resets all run data before the new plan is
    // set.
    fun select(value: RunWorkout) {
        if (!active && !stopping) {
            clear()
            workout = value
        }
    }

    // Every step of the plan must give a target on the current machine within the given profile.
    fun canControl(profile: Profile): Boolean {
        if (stopping || !experimentalControlEnabled()) return false
        val current = treadmill() ?: return false
        if (!current.connected || !current.canControl ||
            !safeUncontrolledIncline(current, profile)
        ) return false
        return workout?.steps?.all { target(it, profile, current) != null } == true
    }

    // Returns without doing anything while stopping, outside READY, with no plan, no threshold, or
    // when control is not possible.
    fun start(mode: RunMode, profile: Profile) {
        if (stopping || state != RunState.READY || workout == null ||
            profile.runProfile.thresholdPace == null
        ) return
        if (mode == RunMode.CONTROLLED && !canControl(profile)) return
        this.profile = profile
        this.mode = mode
        id = "run-${UUID.randomUUID()}"
        link = treadmill()?.takeIf { it.connected }
        if (mode == RunMode.CONTROLLED && link == null) return
        begin()
    }

    // Drops control but keeps recording, so a run whose plan no longer fits the limits can go on
    // by hand.
    fun resumeManually() {
        if (!canResumeManually) return
        mode = RunMode.MANUAL
        begin()
    }

    // A controlled step that no longer fits the current limits goes through fail and a stop
    // instead of resuming.
    fun resume() {
        if (!canResume) return
        if (mode == RunMode.CONTROLLED) {
            val pending = step
            if (pending != null && targetWithinLiveLimits(pending) == null) {
                fail(RunProblem.COMMAND_REJECTED)
                return
            }
        }
        begin()
    }

    // Shared by start and both resume paths.
    private fun begin() {
        val currentMachine = link
        // Later checks compare against these snapshots to detect a reconnect or a stop from the
        // machine.
        connection = currentMachine?.connectionCount ?: 0
        stopCount = currentMachine?.stopCount ?: 0
        // Do not send a speed/start/incline command until a fresh speed
        // reading has arrived.
        val current = link
        if (mode == RunMode.CONTROLLED &&
            (current == null || !freshSpeed(current, clock()))
        ) {
            // The run stays active but paused, so resume can retry once a reading arrives.
            state = RunState.PAUSED
            notice = "Waiting for a current treadmill speed reading. " +
                "Resume when ready."
            return
        }
        // Restarting from the current counter means distance covered while paused is not counted.
        lastDeviceDistance = link?.data?.distanceMeters
        notice = null
        updateRemaining()
        if (mode == RunMode.MANUAL) {
            state = RunState.RUNNING
        } else {
            // Controlled runs reach RUNNING only when the countdown and commands finish.
            adjustTarget(startBelt = true)
        }
        // Cancelled first so two tickers never run at once.
        ticker?.cancel()
        ticker = scope.launch {
            var previous = clock()
            while (true) {
                // tick measures real elapsed time with the clock, so the delay only sets the
                // sampling rate.
                delay(250)
                val now = clock()
                tick(now, previous)
                previous = now
            }
        }
    }

    // Worked example: a step pace of 300 s/km gives 360000 / 300 = 1200, that is 12.00 km/h, then
    // the machine range and the speed limit cap it; a 2 % grade gives an incline of 20 before the
    // same capping.
    private fun target(
        step: RunStep,
        profile: Profile = this.profile,
        machine: Treadmill? = link,
    ): Target? {
        // An account limit, when present, can only lower the profile maximum.
        val maxSpeed = profile.runProfile.maxTreadmillSpeed.coerceAtMost(profile.accountTreadmillSpeed ?: Int.MAX_VALUE)
        val maxIncline = profile.runProfile.maxTreadmillIncline.coerceAtMost(profile.accountTreadmillIncline ?: Int.MAX_VALUE)
        // Without a threshold or a machine there is no controlled target.
        val threshold = profile.runProfile.thresholdPace ?: return null
        if (machine == null) return null
        // Speed in 0.01 km/h, clamped by the machine's range and the limits.
        val speed = machine.speedRange
            ?.target(360_000 / step.pace(threshold), maxSpeed * 10)
            ?.takeIf { it > 0 }
            ?: return null
        // A flat step may run on a machine without incline targets; any other
        // step needs an incline the machine can reach.
        val incline = machine.inclineRange?.target(step.grade * 10.0, maxIncline * 10)
        // A null incline is accepted only for a flat step on a machine without incline targets.
        if ((step.grade.toDouble() != 0.0 || machine.supportsInclineTarget) && incline == null) {
            return null
        }
        // Rejects a descent steeper than the incline limit.
        if (incline != null && incline < -maxIncline * 10) return null
        return Target(speed, incline)
    }

    // Returns the target for the starting profile only if the latest limits clamp neither speed
    // nor incline further: when the latest limits cap a requested 1200 at 1000, this returns null.
    // canProceed compares the result with equality to detect any change.
    private fun targetWithinLiveLimits(step: RunStep): Target? {
        val requested = target(step) ?: return null
        val latest = target(step, liveLimits) ?: return null
        return requested.takeIf {
            latest.speed >= it.speed && abs(latest.incline ?: 0) >= abs(it.incline ?: 0)
        }
    }

    /** Whether the incline must be lowered before a faster speed is set. */
    private fun shouldLowerInclineFirst(
        startBelt: Boolean,
        target: Target,
        machine: Treadmill,
    ): Boolean {
        // Example: sentSpeed 1000 rising to 1200 while sentIncline 40 drops to 20 gives true; with
        // no sent incline, a reading of 3.0 % against a target of 20 also gives true, since 3.0
        // exceeds 2.0 + 0.5.
        if (startBelt) return false
        val targetIncline = target.incline ?: return false
        val previousSpeed = sentSpeed ?: return false
        if (target.speed <= previousSpeed) return false
        sentIncline?.let { previous ->
            if (targetIncline < previous) return true
        }
        // Otherwise compare the measured incline with the target.
        return machine.data.incline?.let { it > targetIncline / 10.0 + 0.5 } == true
    }

    // Called with startBelt true from begin and false on each step change during a controlled run.
    private fun adjustTarget(startBelt: Boolean) {
        val pending = step ?: return
        // A target that no longer fits the limits stops the run.
        val next = targetWithinLiveLimits(pending) ?: run {
            fail(RunProblem.COMMAND_REJECTED)
            return
        }
        val lowerBeforeSpeed = link?.let {
            shouldLowerInclineFirst(startBelt, next, it)
        } ?: false
        val machine = link ?: run {
            fail(RunProblem.DISCONNECTED)
            return
        }
        // Skip when nothing changed since the last confirmed commands.
        val speedUnchanged = sentSpeed != null && next.speed == sentSpeed
        if (!startBelt && speedUnchanged &&
            next.incline == sentIncline
        ) return
        // Set for the screen before the countdown starts.
        countdownIncludesIncline = next.incline != null
            && (next.incline != sentIncline || lowerBeforeSpeed)
        val expectedSpeed = TreadmillCommand.speed(next.speed)
        // tick keeps recording time in COUNTDOWN but does not advance the step.
        state = RunState.COUNTDOWN
        // requestStop cancels this job, and ensureActive inside send ends it between commands.
        commands = scope.launch {
            var inclineConfirmedAt: Long? = null
            // Sends one command and returns true only when confirmed; every other outcome has
            // already started a stop.
            suspend fun send(
                command: TreadmillCommand,
                rejected: RunProblem,
            ): Boolean {
                ensureActive()
                // Controlled commands need the run screen to show their warnings.
                if (!runScreenAvailable()) {
                    screenUnavailable()
                    return false
                }
                // checkLink may itself trigger the stop.
                if (!checkLink(clock())) return false
                // Rechecked right before the command is written.
                val canProceed = {
                    !stopping &&
                        runScreenAvailable() &&
                        state == RunState.COUNTDOWN &&
                        currentConnection(machine) &&
                        machine.canControl &&
                        freshSpeed(machine, clock()) &&
                        safeForCommand(
                            machine, inclineConfirmedAt, pending, next,
                            lowerBeforeSpeed, expectedSpeed, command,
                        ) &&
                        targetWithinLiveLimits(pending) == next &&
                        machine.stopCount == stopCount &&
                        (!command.movesBelt || protectionActive())
                }
                // The machine evaluates canProceed just before writing, so a stop, lost screen,
                // reconnect or limit change since the countdown cancels the write.
                val outcome = machine.command(command, isCurrent = canProceed)
                // Returns at once if the run stopped while the command was pending.
                ensureActive()
                when (outcome) {
                    TreadmillCommandResult.CONFIRMED -> return true
                    // A cancelled write is traced to the first failed condition: missing screen,
                    // lost link, protection not active for a belt command, unsafe incline, or else
                    // lost control.
                    TreadmillCommandResult.CANCELLED -> {
                        if (!runScreenAvailable()) {
                            screenUnavailable()
                        } else if (checkLink(clock())) {
                            fail(
                                if (command.movesBelt && !protectionActive()) {
                                    RunProblem.SAFETY_SERVICE_FAILED
                                } else if (!safeForCommand(
                                    machine, inclineConfirmedAt, pending, next,
                                    lowerBeforeSpeed, expectedSpeed, command,
                                )) {
                                    RunProblem.INCLINE_UNSAFE
                                } else {
                                    RunProblem.CONTROL_LOST
                                },
                            )
                        }
                        return false
                    }
                    else -> {
                        // Write failures, timeouts and unavailability get their own problems;
                        // others use the given rejection.
                        fail(commandProblem(outcome, rejected))
                        return false
                    }
                }
            }

            // Three beeps one second apart; a silent beep stops the run before any command is
            // sent.
            for (count in 3 downTo 1) {
                countdown = count
                if (!beep()) {
                    fail(RunProblem.BEEP_FAILED)
                    return@launch
                }
                delay(1000)
            }
            countdown = null
            // Protection is armed only when the belt starts, before any command that moves it.
            if (startBelt && !armProtection(machine)) {
                fail(RunProblem.SAFETY_SERVICE_FAILED)
                return@launch
            }

            // Asks for control only when the machine has not granted it already.
            if (startBelt && !machine.hasControl &&
                !send(TreadmillCommand.request, RunProblem.COMMAND_REJECTED)
            ) {
                return@launch
            }

            // When speed rises while the incline drops, the incline is set first and the speed
            // waits for a reading that confirms it.
            if (lowerBeforeSpeed) {
                val requiredIncline = checkNotNull(next.incline)
                if (!send(
                        TreadmillCommand.incline(requiredIncline),
                        RunProblem.COMMAND_REJECTED,
                    )) return@launch
                sentIncline = requiredIncline
                inclineConfirmedAt = clock()
                // Passing expectedSpeed as the command selects the lowered-incline check in
                // safeForCommand; polls every 250 ms for up to 5 s.
                val safe = withTimeoutOrNull(5000) {
                    while (!safeForCommand(
                            machine, inclineConfirmedAt, pending, next,
                            lowerBeforeSpeed, expectedSpeed, expectedSpeed,
                        )) delay(250)
                    true
                }
                if (safe != true) {
                    fail(RunProblem.INCLINE_UNSAFE)
                    return@launch
                }
            }

            // The speed is written on belt start or when it changed.
            if ((startBelt || !speedUnchanged) &&
                !send(expectedSpeed, RunProblem.SPEED_REJECTED)
            ) return@launch
            sentSpeed = next.speed

            // Send the incline only when starting the belt or when it changed.
            val plannedIncline = next.incline
            if (plannedIncline != null &&
                (startBelt || plannedIncline != sentIncline)
            ) {
                if (!send(
                        TreadmillCommand.incline(plannedIncline),
                        RunProblem.COMMAND_REJECTED,
                    )) return@launch
                sentIncline = plannedIncline
                inclineConfirmedAt = clock()
            }
            // During a running run, the new targets are now set.
            if (!startBelt) {
                state = RunState.RUNNING
                return@launch
            }
            // A requested grade must read back before the empty belt starts.
            val safeToStart = withTimeoutOrNull(5000) {
                while (!safeForCommand(
                        machine, inclineConfirmedAt, pending, next,
                        lowerBeforeSpeed, expectedSpeed, TreadmillCommand.start,
                    )) delay(250)
                true
            }
            // The belt start is refused unless a fresh incline reading near the step grade arrived
            // within 5 s.
            if (safeToStart != true) {
                fail(RunProblem.INCLINE_UNSAFE)
                return@launch
            }
            if (!send(TreadmillCommand.start, RunProblem.COMMAND_REJECTED)) {
                return@launch
            }
            // From here tick starts counting time and the 5 s motion check runs.
            beltStartedAt = clock()
            state = RunState.RUNNING
        }
    }

    // Identity with treadmill() and an unchanged connectionCount rule out a replaced or
    // reconnected machine.
    private fun currentConnection(machine: Treadmill): Boolean =
        machine.connected && treadmill() === machine && machine.connectionCount == connection

    /** Whether the current incline allows sending this command. */
    private fun safeForCommand(
        machine: Treadmill,
        inclineConfirmedAt: Long?,
        step: RunStep,
        target: Target,
        lowerBeforeSpeed: Boolean,
        expectedSpeed: TreadmillCommand,
        command: TreadmillCommand,
    ): Boolean = if (command == TreadmillCommand.start) {
        // Belt start needs a reading near the step grade, taken after the last confirmed incline
        // command if one was sent.
        safeMeasuredIncline(
            machine, after = inclineConfirmedAt, targetGrade = step.grade.toDouble(),
        )
    } else if (lowerBeforeSpeed && command == expectedSpeed) {
        // The speed after a lowered incline needs a reading near the new target, taken after its
        // confirmation.
        safeMeasuredIncline(
            machine, after = inclineConfirmedAt,
            targetGrade = checkNotNull(target.incline) / 10.0,
        )
    } else {
        // Other commands only need the incline to be safe without targets.
        safeUncontrolledIncline(machine)
    }

    /** Without an incline range, only a level, current reading on a machine without incline targets is safe. */
    private fun safeUncontrolledIncline(
        machine: Treadmill,
        profile: Profile = liveLimits,
    ): Boolean {
        // Any incline range counts as safe; without one, only a machine without incline targets
        // and a fresh level reading passes.
        machine.inclineRange
            ?: return !machine.supportsInclineTarget &&
                safeMeasuredIncline(machine, profile, targetGrade = 0.0)
        return true
    }

    /** Current slope must match its target before an empty belt may start. */
    private fun safeMeasuredIncline(
        machine: Treadmill,
        profile: Profile = liveLimits,
        after: Long? = null,
        targetGrade: Double,
    ): Boolean {
        // Example: with a 15 % limit, a reading of 2.3 against a target of 2.0 passes, since the
        // gap is 0.3; the reading must also be newer than after and at most 5 s old.
        val maxIncline = minOf(
            profile.runProfile.maxTreadmillIncline,
            profile.accountTreadmillIncline ?: Int.MAX_VALUE,
        ).toDouble()
        val raw = machine.data.incline ?: return false
        if (raw !in -maxIncline..maxIncline ||
            abs(raw - targetGrade) > 0.5
        ) return false
        val measuredAt = machine.inclineAt ?: return false
        if (after != null && measuredAt <= after) return false
        return clock() - measuredAt in 0..5000
    }

    // Returns false after it has started the matching stop; a manual run with no machine always
    // passes.
    private fun checkLink(now: Long): Boolean {
        val current = link ?: return mode == RunMode.MANUAL
        if (!currentConnection(current)) {
            interrupted(current, TreadmillInterruption.DISCONNECTED)
            return false
        }
        // A changed stopCount, or zero speed after the belt has moved, means the belt stopped.
        if (current.stopCount != stopCount ||
            (sawMotion && current.data.speed == 0.0)
        ) {
            interrupted(current, TreadmillInterruption.BELT_STOPPED)
            return false
        }
        // Controlled runs, and any run once the belt moved, need fresh speed data.
        if ((mode == RunMode.CONTROLLED || sawMotion) &&
            !freshSpeed(current, now)
        ) {
            fail(RunProblem.DISCONNECTED)
            return false
        }
        // Stop if the started belt shows no motion within 5 s.
        if ((current.data.speed ?: 0.0) > 0.0) sawMotion = true
        // A started belt that shows no motion within 5 s is stopped.
        if (beltStartedAt?.let { now - it > 5000 } == true && !sawMotion) {
            requestStop()
            return false
        }
        return true
    }

    // Speed must be finite, non-negative and received within the last 5 s; a timestamp in the
    // future fails.
    private fun freshSpeed(machine: Treadmill, now: Long): Boolean {
        val speed = machine.data.speed ?: return false
        if (!speed.isFinite() || speed < 0) return false
        val receivedAt = machine.speedAt ?: return false
        return now - receivedAt in 0..5000
    }

    // Ignored outside a run, for machines other than the link, and while a stop is pending.
    fun interrupted(machine: Treadmill, reason: TreadmillInterruption) {
        if (!active || machine !== link || stopping) return
        when (reason) {
            TreadmillInterruption.DISCONNECTED -> fail(RunProblem.DISCONNECTED)
            TreadmillInterruption.CONTROL_LOST -> {
                if (mode == RunMode.CONTROLLED) fail(RunProblem.CONTROL_LOST)
            }
            // A belt stop in a paused manual run is expected and ignored; otherwise it stops the
            // run.
            TreadmillInterruption.BELT_STOPPED ->
                if (mode != RunMode.CONTROLLED && state == RunState.PAUSED) return
                else requestStop()
        }
    }

    // Called every 250 ms by the ticker.
    private fun tick(now: Long, previous: Long) {
        if (state != RunState.RUNNING && state != RunState.COUNTDOWN) return
        // A controlled run stops once its target no longer fits the current limits.
        if (mode == RunMode.CONTROLLED) {
            val requested = step
            if (requested != null && targetWithinLiveLimits(requested) == null) {
                fail(RunProblem.COMMAND_REJECTED)
                return
            }
        }
        if (!checkLink(now)) return
        // A controlled run records nothing until its belt has started and moved.
        if (mode == RunMode.CONTROLLED &&
            (beltStartedAt == null || !sawMotion)
        ) return
        // Time before the belt started is skipped, and gaps are capped at one second: previous
        // 1000, start 1100 and now 1250 give 150 ms.
        val dt = (now - maxOf(previous, beltStartedAt ?: previous)).coerceIn(0, 1000)
        if (dt == 0L) return
        // Backdated by the first interval and truncated to whole seconds.
        if (elapsed == 0L) startTime = Instant.now().minusMillis(dt).truncatedTo(ChronoUnit.SECONDS)
        // Prefer the device's distance counter; otherwise integrate speed over time.
        val freshData = live?.data
        val deviceMeters = freshData?.distanceMeters
        // A falling counter adds zero; without a counter, 12 km/h over 250 ms adds 12 / 3.6 × 0.25
        // ≈ 0.83 m.
        val delta = if (deviceMeters != null && lastDeviceDistance != null) {
            (deviceMeters - checkNotNull(lastDeviceDistance)).coerceAtLeast(0).toDouble()
        } else {
            (freshData?.speed ?: 0.0) / 3.6 * dt / 1000
        }
        lastDeviceDistance = deviceMeters
        distance += delta
        // Only meters with an incline reading enter the average grade.
        freshData?.incline?.let {
            gradedMeters += delta
            weightedIncline += it * delta
        }
        // One sample per elapsed second.
        elapsed += dt
        // At most one sample per tick: at 2250 ms elapsed with one sample, a second one is added.
        if ((elapsed / 1000).toInt() > samples.size) {
            samples.add(Sample(0, null, heartRate, null, distance))
            seconds = samples.size
        }
        // Countdown time is recorded but does not advance the step.
        if (state == RunState.COUNTDOWN) return
        val current = step ?: return
        stepElapsed += dt
        stepDistance += delta
        updateRemaining()
        // Time steps end on their duration, distance steps with a machine on the meters run, and
        // without a machine when the time-based remaining reaches zero.
        val complete = if (current.meters == 0) {
            stepElapsed >= current.seconds * 1000L
        } else if (link != null) {
            stepDistance >= current.meters
        } else {
            remaining == 0
        }
        if (complete) {
            // The last step finishes the run.
            if (stepIndex + 1 >= checkNotNull(workout).steps.size) {
                finish()
            } else {
                stepIndex++
                stepElapsed = 0L
                stepDistance = 0.0
                updateRemaining()
                // A controlled run sends the next step's targets, starting its countdown.
                if (mode == RunMode.CONTROLLED) adjustTarget(startBelt = false)
            }
        }
    }

    // With a machine, a distance step estimates its time from the meters left and the speed: 1000
    // m at 12 km/h gives 1000 × 3.6 / 12 = 300 s. The speed falls back to the target, then to the
    // step pace.
    private fun updateRemaining() {
        val current = step ?: return
        remaining = ceil(
            if (current.meters != 0 && link != null) {
                ((current.meters - stepDistance) * 3.6) /
                    (speed?.takeIf { it > 0 } ?: targetSpeed ?: (3600 / current.pace(threshold)))
            } else {
                // Otherwise the step duration minus the seconds spent in it.
                current.duration(threshold) - stepElapsed / 1000.0
            }
        ).toInt().coerceAtLeast(0)
    }

    private fun commandProblem(
        outcome: TreadmillCommandResult,
        rejected: RunProblem,
    ): RunProblem = when (outcome) {
        TreadmillCommandResult.WRITE_FAILED -> RunProblem.WRITE_FAILED
        TreadmillCommandResult.NO_RESPONSE -> RunProblem.NO_RESPONSE
        TreadmillCommandResult.UNAVAILABLE -> RunProblem.CONTROL_LOST
        else -> rejected
    }

    // Ignored when no run is active; otherwise shows the notice, alerts, reports and stops.
    private fun fail(problem: RunProblem) {
        if (!active) return
        notice = when (problem) {
            RunProblem.DISCONNECTED -> "Treadmill data lost. Use the treadmill controls to stop the belt."
            RunProblem.CONTROL_LOST -> "Treadmill control lost. Stop the belt on the treadmill panel."
            RunProblem.SPEED_REJECTED -> "The treadmill rejected the speed change."
            RunProblem.WRITE_FAILED -> "Could not write to the treadmill over Bluetooth."
            RunProblem.NO_RESPONSE -> "The treadmill did not answer the control command."
            RunProblem.BEEP_FAILED ->
                "Could not play the treadmill warning. Turn on media sound before resuming."
            RunProblem.SAFETY_SERVICE_FAILED ->
                "Could not start treadmill safety monitoring. Use the treadmill controls to stop the belt."
            RunProblem.INCLINE_UNSAFE ->
                "Controlled mode requires a current incline reading near the target and within your profile limit."
            else -> "The treadmill rejected a control command."
        }
        alert()
        onError(problem)
        requestStop()
    }

    /** Stop only when the performer's screen and its notices are present. */
    fun screenUnavailable() {
        // Manual runs are not affected.
        if (active && mode == RunMode.CONTROLLED) requestStop()
    }

    // The app cannot pause a manual belt, so it shows how to do that by hand.
    fun pause() {
        if (!active || state == RunState.PAUSED) return
        if (mode == RunMode.MANUAL) notice =
            "Use the treadmill controls to pause the belt."
        requestStop()
    }

    // Restarts stop confirmation, outside a run, for the machine matching the given address.
    fun restoreStop(address: String, findMachine: () -> Treadmill?) {
        if (active || stopping) return
        val latch = StopLatch { findMachine()?.takeIf { it.address == address } }
        stopLatch = latch
        stopJob = scope.launch { stopUntilConfirmed(latch) }
    }

    // Pauses the run, ends its jobs and picks how the stop completes.
    private fun requestStop() {
        if (stopping) return
        val active = link
        val pendingCommands = commands
        // Only controlled runs with a link send a stop command.
        val latch = active?.takeIf { mode == RunMode.CONTROLLED }
            ?.let { machine -> StopLatch { machine } }
        stopLatch = latch
        // A manual run waits only when its belt is not already at a fresh standstill.
        waitingForManualStop = latch == null &&
            active?.let { !atStandstill(it, clock()) } == true
        state = RunState.PAUSED
        pendingCommands?.cancel()
        ticker?.cancel()
        countdown = null
        // Cleared so the next begin sends every command again and the motion checks start afresh.
        beltStartedAt = null
        sawMotion = false
        sentSpeed = null
        sentIncline = null
        if (latch != null) {
            stopJob = scope.launch {
                // Let the cancelled commands end before sending the stop.
                pendingCommands?.join()
                stopUntilConfirmed(latch)
            }
        } else if (waitingForManualStop && active != null) {
            stopJob = scope.launch {
                // Manual mode has no stop command; complete only after fresh
                // standstill data, or once the machine has disconnected.
                while (active.connected && !atStandstill(active, clock())) delay(250)
                completeStop()
            }
        } else {
            // Nothing to wait for, so the stop completes now.
            completeStop()
        }
    }

    // Needs the machine to still be the connected one with a fresh zero speed.
    private fun atStandstill(machine: Treadmill, now: Long): Boolean =
        treadmill() === machine && machine.connected &&
            machine.data.speed == 0.0 && freshSpeed(machine, now)

    // Loops every 250 ms until a stop is acknowledged and then confirmed by a later standstill
    // reading; it only ends through completeStop or cancellation.
    private suspend fun stopUntilConfirmed(latch: StopLatch) {
        var nextAttempt = clock()
        var backoff = 250L
        var connection: Int? = null
        var controlObserved = false
        var machine: Treadmill? = null
        var stopAcknowledgedAt: Long? = null
        // Keeps each write or response problem to one report per stop.
        val reportedErrors = mutableSetOf<RunProblem>()

        // Reports each write or response failure once.
        fun logFailure(result: TreadmillCommandResult) {
            val error = when (result) {
                TreadmillCommandResult.WRITE_FAILED -> RunProblem.WRITE_FAILED
                TreadmillCommandResult.NO_RESPONSE -> RunProblem.NO_RESPONSE
                else -> return
            }
            if (reportedErrors.add(error)) onError(error)
        }

        // Repeats the stop until a standstill reading after the acknowledged
        // stop confirms it.
        while (true) {
            val now = clock()
            val discovered = latch.findMachine()
            // Null when the machine is missing, disconnected or no longer the current treadmill.
            val nextConnection = discovered
                ?.takeIf { it.connected && treadmill() === it }
                ?.connectionCount
            val hasControl = nextConnection != null && discovered?.hasControl == true
            // A new connection, or newly gained control, retries at once.
            if (discovered !== machine || nextConnection != connection) {
                stopAcknowledgedAt = null
                nextAttempt = now
                backoff = 250
            } else if (hasControl && !controlObserved) {
                nextAttempt = now
                backoff = 250
            }
            machine = discovered
            connection = nextConnection
            controlObserved = hasControl
            val acknowledged = stopAcknowledgedAt
            // Only a standstill reading received after the acknowledgement confirms the stop.
            if (acknowledged != null &&
                machine?.let { atStandstill(it, now) } == true &&
                machine.speedAt?.let { it > acknowledged } == true) {
                // If protection cannot be released, the warning shows and the check repeats each
                // second.
                if (releaseProtection()) {
                    completeStop()
                    return
                }
                showStopFailure()
                delay(1000)
                continue
            }
            // Keep warning while an acknowledged stop has no standstill reading.
            if (acknowledged != null && now >= acknowledged + 5000) {
                // An acknowledged stop with no standstill after 5 s raises the warning.
                showStopFailure()
            }
            if (nextConnection != null && discovered != null) {
                if (now >= nextAttempt) {
                    // Each attempt prepares, requests control if needed, then writes the stop,
                    // checking the connection between steps.
                    val initialized = discovered.prepareStop()
                    val stopped = if (initialized == TreadmillCommandResult.CONFIRMED &&
                        stillAvailable(discovered, nextConnection)) {
                        if (!hasControl) {
                            logFailure(
                                discovered.command(
                                    TreadmillCommand.request,
                                    isCurrent = { stillAvailable(discovered, nextConnection) },
                                ),
                            )
                        }
                        controlObserved = discovered.hasControl
                        if (stillAvailable(discovered, nextConnection)) {
                            discovered.command(
                                TreadmillCommand.stop,
                                isCurrent = { stillAvailable(discovered, nextConnection) },
                            )
                        } else TreadmillCommandResult.UNAVAILABLE
                    } else if (!stillAvailable(discovered, nextConnection)) {
                        TreadmillCommandResult.UNAVAILABLE
                    } else {
                        initialized
                    }
                    val attemptCompletedAt = clock()
                    if (stopped == TreadmillCommandResult.CONFIRMED &&
                        stillAvailable(discovered, nextConnection)) {
                        // Only the first acknowledgement counts, so later ones do not move the
                        // time a standstill must follow.
                        if (stopAcknowledgedAt == null) {
                            stopAcknowledgedAt = attemptCompletedAt
                        }
                        // Once acknowledged, the stop is repeated every 5 s until confirmed.
                        nextAttempt = attemptCompletedAt + 5000
                        backoff = 250
                    } else {
                        showStopFailure()
                        logFailure(stopped)
                        // Failed attempts wait 250, 500, 1000, then 2000 ms at most.
                        nextAttempt = attemptCompletedAt + backoff
                        backoff = (backoff * 2).coerceAtMost(2000)
                    }
                }
            } else showStopFailure()
            delay(250)
        }
    }

    // Same as currentConnection but against the connection seen in this pass, where null fails.
    private fun stillAvailable(machine: Treadmill, connection: Int?): Boolean =
        treadmill() === machine && machine.connected &&
            connection != null && machine.connectionCount == connection

    /** Warns once that the belt stop is not yet confirmed. */
    private fun showStopFailure() {
        // Only the first failure in a stop alerts and reports.
        if (stopFailed) return
        stopFailed = true
        alert()
        onError(RunProblem.STOP_UNCONFIRMED)
    }

    /** Leaves the stopping state, then finishes, saves or discards the run. */
    private fun completeStop() {
        stopLatch = null
        waitingForManualStop = false
        stopFailed = false
        // Discarding wins: a clear, or a finish after forgetRecording, resets instead of saving; a
        // plain pause leaves the run PAUSED.
        if (discardRequested || finishRequested && discardRecording) {
            reset()
        } else if (finishRequested) {
            state = RunState.FINISHED
            if (mode == RunMode.MANUAL) notice =
                "Use the treadmill controls to stop the belt."
            // Saved after the state becomes FINISHED, which saveFinishedRun requires.
            saveFinishedRun()
        }
    }

    // Also reached from tick after the last step.
    fun finish() {
        if (!active) return
        finishRequested = true
        requestStop()
    }

    fun saveFinishedRun() {
        // Saves a finished run once.
        if (state != RunState.FINISHED) return
        // A run with no recorded second is not saved.
        if (lastRide != null || samples.isEmpty()) return
        val heartRates = samples.mapNotNull { it.hr }
        val averageHr = heartRates.takeIf { it.isNotEmpty() }?.average()?.roundToInt()
        // Seconds per kilometer: 1500 s over 5000 m gives 300.
        val pace = if (distance > 0.0) seconds * 1000.0 / distance else null
        val grade = if (gradedMeters > 0.0) weightedIncline / gradedMeters else null
        val load = RunLoad.score(seconds, pace, grade, averageHr, profile)
        val summary = Summary(
            seconds,
            0,
            0,
            0,
            averageHr,
            heartRates.maxOrNull(),
            null,
            0,
            load?.tss ?: 0,
            distance / 1000,
        )
        val record = RideRecord(
            id = id,
            title = checkNotNull(workout).name,
            startEpoch = startTime.epochSecond,
            summary = summary,
            uploaded = false,
            source = "torneren",
            loadFrom = load?.source,
            simulated = link?.simulated == true,
            sport = "run", paceSecondsPerKm = pace, gradePercent = grade,
        )
        // After a failed save lastRide stays null, so a later call can try again.
        try {
            save(record, buildActivityTcx(startTime, samples, distance, 0, "Running"))
        } catch (e: Exception) {
            onError(RunProblem.SAVE_FAILED)
            return
        }
        lastRide = record
        onSaved(record, mode)
    }

    /** Drops the current recording instead of saving it when the run ends. */
    fun forgetRecording() {
        // During a run this only marks the recording for discarding at the stop; while a stop is
        // pending nothing happens.
        if (active) discardRecording = true else if (!stopping) reset()
    }

    // During a run, discards through a stop; while a stop is still confirming, nothing happens.
    fun clear() {
        if (stopping && !active) return
        if (active) {
            discardRequested = true
            requestStop()
        } else reset()
    }

    // Mode, profile and id keep their values until the next start sets them.
    private fun reset() {
        commands?.cancel()
        stopJob?.cancel()
        finishRequested = false; discardRequested = false; discardRecording = false
        ticker?.cancel()
        workout = null; state = RunState.READY; link = null; stepIndex = 0
        seconds = 0; remaining = 0; elapsed = 0
        stepElapsed = 0; distance = 0.0; stepDistance = 0.0
        weightedIncline = 0.0; gradedMeters = 0.0; samples.clear(); notice = null; lastRide = null
    }
}
