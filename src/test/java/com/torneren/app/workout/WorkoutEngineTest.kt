/*
 * Drives WorkoutEngine end to end under Robolectric, with BleManager talking either to its own
 * simulation or to StandInTrainer and StandInHeartStrap devices. Time passes only when idle
 * advances the main looper, so each idle call lets that many one-second device ticks and engine
 * steps run. Each test starts a ride, waits past its length, then checks the engine state, the
 * writes the trainer received and the ride passed to onRideSaved and stored in HistoryRepo with
 * its TCX file. The assertions assume the default FTP of 200 W, since 0.6 and 0.8 of it give the
 * 120 W and 160 W targets seen.
 */
package com.torneren.app.workout

import android.Manifest
import android.app.Application
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import com.torneren.app.RideService
import com.torneren.app.ble.BleManager
import com.torneren.app.ble.Role
import com.torneren.app.ble.StandInHeartStrap
import com.torneren.app.ble.StandInTrainer
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Prefs
import com.torneren.app.data.RideRecord
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WorkoutEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Dispatchers.Main.immediate runs the engine and BLE coroutines on the looper Robolectric
     * controls, so idle drives them. SupervisorJob keeps one failing child from cancelling the
     * rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = Prefs(app)
    private val ble = BleManager(app, prefs, scope)
    /**
     * The owner is read through a lambda at each use, not fixed when HistoryRepo is built.
     */
    private val history = HistoryRepo(app) { prefs.accountOwner }
    /**
     * Collects every ride the engine hands to onRideSaved. single() later checks that exactly one
     * was saved.
     */
    private val saved = mutableListOf<RideRecord>()
    // Built as TorneRenApp builds it.
    private val engine = WorkoutEngine(
        context = app,
        scope = scope,
        ble = ble,
        history = history,
        prefs = prefs,
        ftp = { prefs.ftp },
        hrRange = { prefs.loadProfile().let { it.maxHr to it.restingHr } },
        autoPause = { prefs.autoRide },
        intervalBeeps = { prefs.intervalBeeps },
        onRideSaved = { saved += it },
    )

    /**
     * Cancels the shared scope so the engine's coroutines stop with the test.
     */
    @After
    fun tearDown() = scope.cancel()

    /**
     * Advances the main looper's clock by the given seconds and runs every task due in that span,
     * including the devices' one-second ticks.
     */
    private fun idle(seconds: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** A stand-in trainer and strap, reconnected from the saved devices as at app start. */
    private fun standInTrainer(): StandInTrainer {
        // Bluetooth scan and connect permissions must be granted before BleManager can reach the
        // devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val trainer = StandInTrainer(app)
        val strap = StandInHeartStrap(app)
        // Saving both devices under their roles first is what lets reconnectSaved find them.
        prefs.saveDevice(Role.TRAINER.key, trainer.address, trainer.name)
        prefs.saveDevice(Role.HR.key, strap.address, strap.name)
        ble.reconnectSaved()
        // Three seconds give time for connection, service discovery and the control handshake,
        // checked by the assertion below.
        idle(3)
        assertTrue(ble.trainer!!.connected && ble.trainer!!.canControl)
        return trainer
    }

    @Test
    fun workoutRideOnSimulatedTrainerEndsInSavedRideWithTcx() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        ble.simulate()
        // Two 60 s steps at 0.6 and 0.8 of FTP make a 120 s ride.
        engine.start(Workout("Tempo", "", listOf(Step(60, 0.6, 0.6), Step(60, 0.8, 0.8))))
        // The ride keeps going in the foreground service.
        val intent = shadowOf(app).nextStartedService
        assertEquals(RideService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(RideService::class.java, intent).create().startCommand(0, 1)
        assertTrue(RideService.isForeground())

        // 125 s covers the 120 s ride with a few seconds of slack for the finish.
        idle(125)
        assertEquals(RideState.FINISHED, engine.state)
        assertEquals(RideService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        val ride = saved.single()
        assertEquals(ride, history.rides.single())
        assertEquals("Tempo", ride.title)
        assertTrue(ride.simulated)
        assertEquals(120, ride.summary.seconds)
        // The expected 140 W is the mean of 120 W and 160 W held for equal times, within 4 W.
        assertEquals(140.0, ride.summary.avgPower.toDouble(), 4.0)
        assertEquals(88.0, ride.summary.avgCadence!!.toDouble(), 3.0)
        val tcx = history.tcxFile(ride.id).readText()
        // One trackpoint per recorded second gives 120.
        assertEquals(120, Regex("<Trackpoint>").findAll(tcx).count())
        assertTrue(tcx.contains("<Activity Sport=\"Biking\">") && tcx.contains("<ns3:Watts>"))
    }

    @Test
    fun ergTargetsReachTheTrainerAsControlPointWrites() {
        val trainer = standInTrainer()
        // The 0.6 step asks for 0.6 × 200 = 120 W.
        engine.start(Workout("Two steps", "", listOf(Step(60, 0.6, 0.6), Step(60, 0.8, 0.8))))
        idle(30)
        // After 30 s the trainer holds the first target, and the power it reports back matches.
        assertEquals(120, trainer.targetPower)
        assertEquals(120, ble.power)
        idle(95)
        assertEquals(RideState.FINISHED, engine.state)
        // Request control, 120 W, 160 W, then reset when the ride ends.
        assertEquals(
            listOf(listOf(0), listOf(5, 120, 0), listOf(5, 160, 0), listOf(1)),
            trainer.controlWrites.map { w -> w.map { it.toInt() and 0xFF } },
        )
        // The final reset write clears hasControl on the trainer.
        assertFalse(trainer.hasControl)
        val ride = saved.single()
        assertFalse(ride.simulated)
        // 128 bpm is the heart-strap's default, so the average must equal it exactly.
        assertEquals(128, ride.summary.avgHr)
        assertTrue(history.tcxFile(ride.id).readText().contains("<HeartRateBpm><Value>128</Value></HeartRateBpm>"))
    }

    @Test
    fun rideAutoPausesWhenPedallingStopsAndResumesWhenItStarts() {
        val trainer = standInTrainer()
        engine.start(null)
        idle(5)
        // Zero cadence also drops the trainer's power to zero on its next tick.
        trainer.riderCadence = 0
        idle(5)
        assertEquals(RideState.PAUSED, engine.state)
        assertTrue(engine.autoPaused)
        val recorded = engine.elapsed
        idle(10)
        // While paused, elapsed time must not grow.
        assertEquals(recorded, engine.elapsed)
        trainer.riderCadence = 85
        // Four seconds of pedalling at 85 rpm are enough to resume.
        idle(4)
        assertEquals(RideState.RUNNING, engine.state)
        assertFalse(engine.autoPaused)
        engine.finish()
        // A ride started with no workout is titled "Free ride".
        assertEquals("Free ride", saved.single().title)
    }

    @Test
    fun rampTestGivesFtpEstimate() {
        standInTrainer()
        // At FTP 200 the steps ask for 100, 150 and 200 W.
        val ramp = listOf(Step(60, 0.5, 0.5), Step(60, 0.75, 0.75), Step(60, 1.0, 1.0))
        engine.start(Workout("Ramp test", "", ramp, rampTest = true))
        idle(185)
        assertEquals(RideState.FINISHED, engine.state)
        // 75 % of the best minute, which is the last step at 200 W less the trainer settling.
        assertEquals(148.0, engine.ftpEstimate!!.toDouble(), 2.0)
        // A ramp-test summary carries no interval breakdown.
        assertNull(engine.summary!!.intervals)
    }
}
