/*
 * Robolectric tests that drive RunEngine against a real BleManager, using the simulated treadmill
 * or a StandInTreadmill, and save finished runs through HistoryRepo. Time moves only when idle
 * advances the paused main looper, which also drives the engine's coroutines on Dispatchers.Main
 * and the SystemClock it reads. The saved and problems lists record what the engine hands to
 * onSaved and onError, and tearDown cancels the scope so no engine work outlives a test.
 */
package com.torneren.app.workout

import android.Manifest
import android.app.Application
import android.os.Looper.getMainLooper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.torneren.app.ble.BleManager
import com.torneren.app.ble.Role
import com.torneren.app.ble.StandInTreadmill
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Prefs
import com.torneren.app.data.Profile
import com.torneren.app.data.RideRecord
import com.torneren.app.data.RunProfile
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RunEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the scope's work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = Prefs(app)
    private val ble = BleManager(app, prefs, scope)
    private val history = HistoryRepo(app) { prefs.accountOwner }
    /**
     * Every run reported through onSaved, with its mode, in order.
     */
    private val saved = mutableListOf<Pair<RideRecord, RunMode>>()
    private val problems = mutableListOf<RunProblem>()
    // Built as TorneRenApp builds it; protection is armed and released at once.
    private val engine = RunEngine(
        scope = scope,
        treadmill = { ble.treadmill },
        strapHr = { ble.heartRate },
        clock = SystemClock::elapsedRealtime,
        beep = { true },
        save = { ride, tcx ->
            history.saveTcx(ride.id, tcx)
            history.save(ride)
        },
        onSaved = { ride, mode -> saved += ride to mode },
        onError = { problems += it },
        experimentalControlEnabled = { prefs.experimentalTreadmillControl },
        currentProfile = prefs::loadProfile,
    ).also {
        it.runScreenAvailable = { true }
        // Treadmill interruptions from BleManager are routed into the engine; the drop-out test
        // depends on this link.
        ble.onTreadmillInterrupted = it::interrupted
    }
    /**
     * 3600 / 360 gives the speed, and run() steps at 100 % target exactly this pace.
     */
    private val profile = Profile(runProfile = RunProfile(thresholdPace = 360))   // 10 km/h

    @After
    fun tearDown() = scope.cancel()

    private fun idle(seconds: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * One step of the given length at 100 % pace and the given grade.
     */
    private fun run(seconds: Int, grade: Int = 0) =
        RunWorkout("r", "run", "Easy", "Easy run", "", "", "", listOf(RunStep(seconds, 0, 100, grade, "steady")))

    @Test
    fun manualAndControlledRunsOnSimulatedTreadmillEndInSavedRuns() {
        ble.simulateTreadmill()
        engine.select(run(30))
        engine.start(RunMode.MANUAL, profile)
        // 32 s covers the 30 s step with room to spare.
        idle(32)
        // The simulated belt never moved, so the run stops at once and is saved.
        assertEquals(RunState.FINISHED, engine.state)
        val (manual, manualMode) = saved.single()
        assertEquals(RunMode.MANUAL, manualMode)
        assertEquals("run", manual.sport)
        assertEquals(30, manual.summary.seconds)

        // Control is switched on first; canControl is checked only after that.
        prefs.experimentalTreadmillControl = true
        engine.select(run(30, grade = 1))
        assertTrue(engine.canControl(profile))
        engine.start(RunMode.CONTROLLED, profile)
        idle(1)
        assertEquals(RunState.COUNTDOWN, engine.state)
        assertEquals(2, engine.countdown)
        idle(42)
        assertEquals(RunState.FINISHED, engine.state)
        val (controlled, controlledMode) = saved.last()
        assertEquals(RunMode.CONTROLLED, controlledMode)
        assertEquals(30, controlled.summary.seconds)
        // 10 km/h for 30 s, at a grade of 1 %.
        assertEquals(0.083, controlled.summary.distanceKm, 0.003)
        assertEquals(360.0, controlled.paceSecondsPerKm!!, 12.0)
        assertEquals(1.0, controlled.gradePercent!!, 0.01)
        // Both runs are in history, and nothing else is.
        assertEquals(listOf(manual.id, controlled.id).toSet(), history.rides.map { it.id }.toSet())
        assertTrue(history.tcxFile(controlled.id).readText().contains("<Activity Sport=\"Running\">"))
        assertEquals(emptyList<RunProblem>(), problems)
    }

    private fun connectTreadmill(): StandInTreadmill {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val treadmill = StandInTreadmill(app)
        // Saved under the treadmill role so reconnectSaved finds and connects to it.
        prefs.saveDevice(Role.TREADMILL.key, treadmill.address, treadmill.name)
        ble.reconnectSaved()
        idle(3)
        return treadmill
    }

    @Test
    fun stopSends0801UntilTheBeltStandsStill() {
        val treadmill = connectTreadmill()
        prefs.experimentalTreadmillControl = true
        engine.select(run(600))
        engine.start(RunMode.CONTROLLED, profile)
        idle(25)
        assertEquals(RunState.RUNNING, engine.state)
        assertEquals(10.0, treadmill.speed, 0.0)

        val stop = listOf(8, 1)
        // Counts writes equal to the two bytes 8, 1, the stop command.
        fun stops() = treadmill.controlWrites.count { w -> w.map { it.toInt() } == stop }
        engine.pause()
        idle(1)
        assertTrue(engine.stopping)
        assertEquals(1, stops())
        // The belt slows at 1 km/h per second; the stop is sent again until it stands still.
        idle(12)
        assertFalse(engine.stopping)
        assertEquals(RunState.PAUSED, engine.state)
        assertEquals(0.0, treadmill.speed, 0.0)
        val sent = stops()
        assertTrue("stop sent $sent times", sent >= 2)
        idle(10)
        // Once the belt stands still, no further stop is sent.
        assertEquals(sent, stops())
        // Control first, then target speed 10 km/h, incline 0 and start.
        assertEquals(
            listOf(listOf(0), listOf(2, 0xE8, 3), listOf(3, 0, 0), listOf(7), stop),
            treadmill.controlWrites.take(5).map { w -> w.map { it.toInt() and 0xFF } },
        )
    }

    @Test
    fun aManualRunWhoseTreadmillDropsOutCanBeClosed() {
        val treadmill = connectTreadmill()
        engine.select(run(600))
        engine.start(RunMode.MANUAL, profile)
        // A manual run waits for the belt to be started from the panel; this starts it at 10 km/h.
        treadmill.panelStart(10.0)
        idle(15)
        assertEquals(RunState.RUNNING, engine.state)
        shadowOf(treadmill.device).bluetoothGatts.forEach { shadowOf(it).notifyDisconnection(treadmill.address) }
        idle(1)
        // The drop-out is reported once, as DISCONNECTED.
        assertEquals(listOf(RunProblem.DISCONNECTED), problems)
        assertFalse(engine.stopping)
        // Even after the drop-out, clear still removes the selected workout.
        engine.clear()
        assertEquals(null, engine.workout)
    }
}
