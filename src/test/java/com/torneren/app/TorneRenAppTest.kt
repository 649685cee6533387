/*
 * Exercises the app object's background jobs under Robolectric: reminder alarms and notifications,
 * arming a treadmill stop and driving it again after a restart, and the automatic Strava upload
 * after a finished activity. Each test works through the real TorneRenApp, whose HTTP clients
 * point at a StubServer made per test instance and closed in tearDown. Main-looper work advances
 * with idle in simulated time, while until polls in real time for OkHttp callbacks that post back
 * to the main looper. Bluetooth permissions are granted before any device is saved or reconnected.
 */
package com.torneren.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.torneren.app.ble.Role
import com.torneren.app.ble.StandInTrainer
import com.torneren.app.ble.StandInTreadmill
import com.torneren.app.net.AccountClient
import com.torneren.app.plan.PlanRepo
import com.torneren.app.plan.PlanWeek
import com.torneren.app.plan.TrainingPlan
import com.torneren.app.stubs.StubServer
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The app's own jobs: reminders, the treadmill safety and the automatic Strava upload. */
@RunWith(RobolectricTestRunner::class)
class TorneRenAppTest {
    private val app = ApplicationProvider.getApplicationContext<TorneRenApp>()
    /**
     * Both HTTP clients are replaced as the instance is built, so they point at this server before
     * any test body runs; JUnit makes a new instance, and so a new server, for each test method.
     */
    private val server = StubServer().also {
        app.workerHttp = it.client()
        app.stravaHttp = it.client()
    }
    /**
     * The tests read the "stop_address" key of this file to see whether a treadmill stop target is
     * still pending.
     */
    private val safety = app.getSharedPreferences("treadmill_safety", Context.MODE_PRIVATE)

    @After
    fun tearDown() = server.close()

    /**
     * Advances the main looper's clock by the given seconds and runs delayed tasks as they fall
     * due, so reconnect delays and timeouts pass without real waiting.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Waits, in real time, for work on OkHttp's threads whose results come back on the main looper. */
    private fun until(condition: () -> Boolean) {
        // 300 rounds with a 50 ms sleep give the 15 s in the failure message; each round drains
        // the main looper first, so callbacks posted from network threads run before the check.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("Condition still not met after 15 s")
    }

    private fun bluetooth() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    @Test
    fun remindersAreScheduledAtTheSetHourAndShownNow() {
        val vm = AppViewModel(app)
        // No plan is active yet, so the preview reports the message and posts nothing.
        vm.previewReminders()
        assertEquals("No session to remind of today (rest day, already ridden or no active plan).", vm.message)

        val today = LocalDate.now()
        val plan = TrainingPlan(name = "Base", weeks = mutableListOf(PlanWeek("Base 1")))
        // setRide takes a zero-based day index, while DayOfWeek.value runs from 1 for Monday to 7
        // for Sunday; Wednesday (3) becomes index 2.
        plan.weeks[0].setRide(today.dayOfWeek.value - 1, "Sweet Spot 3x10")
        vm.plans.add(plan)
        vm.plans.activate(plan, PlanRepo.mondayOf(today))
        vm.updateReminders(hour = 6)
        // Maps each scheduled alarm's "kind" extra to its local trigger time; associate keeps one
        // alarm per kind, and the key-set check requires exactly kinds 11 and 12.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .associate { shadowOf(it.operation).savedIntent.getIntExtra("kind", 0) to
                Instant.ofEpochMilli(it.triggerAtMs).atZone(ZoneId.systemDefault()).toLocalDateTime() }
        assertEquals(setOf(11, 12), alarms.keys)
        assertEquals(6 to 0, alarms.getValue(11).let { it.hour to it.minute })
        // The 6:00 alarm falls today or tomorrow, depending on whether 6:00 has already passed, so
        // it must come before the day after tomorrow begins.
        assertTrue(alarms.getValue(11).isBefore(today.plusDays(2).atStartOfDay()))
        assertEquals(DayOfWeek.SUNDAY, alarms.getValue(12).dayOfWeek)
        assertEquals(18, alarms.getValue(12).hour)

        // The message is cleared so the null check below shows that the second preview posted
        // notifications instead of setting a message.
        vm.message = null
        vm.previewReminders()
        assertNull(vm.message)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertTrue(posted.toString(), "Today in your plan: Sweet Spot 3x10" in posted)
        // The other posted text reports zero rides against one planned session.
        assertTrue(posted.toString(), posted.any { it.startsWith("0 rides · ") && it.contains("plan: 0 of 1") })
    }

    @Test
    fun treadmillProtectionArmsThroughTreadmillService() {
        bluetooth()
        val treadmill = StandInTreadmill(app)
        app.prefs.saveDevice(Role.TREADMILL.key, treadmill.address, treadmill.name)
        // The device is saved before reconnectSaved so the manager finds it; idle(3) lets the
        // connection settle on the looper.
        app.ble.reconnectSaved()
        idle(3)
        var armed: Boolean? = null
        // protectTreadmill suspends until the service reports back, so it runs in the app scope
        // while the test starts the service by hand, because Robolectric only records startService
        // requests.
        app.scope.launch { armed = app.protectTreadmill(app.ble.treadmill!!) }
        // The foreground service the app asked for starts and reports back.
        val intent = shadowOf(app).nextStartedService
        assertEquals("com.torneren.app.treadmill.ARM", intent.action)
        // startCommand(0, 1) delivers the recorded ARM intent with flags 0 and start id 1, as the
        // system would.
        val service = Robolectric.buildService(TreadmillService::class.java, intent).create().startCommand(0, 1)
        idle(1)
        assertEquals(true, armed)
        assertEquals(treadmill.address, safety.getString("stop_address", null))
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Stop treadmill", notification.actions.single().title)
    }

    @Test
    fun stopLeftPendingIsDrivenAgainAfterRestart() {
        bluetooth()
        val treadmill = StandInTreadmill(app)
        // The belt is started from its own panel, and idle(10) gives the speed time to reach 8.0.
        treadmill.panelStart(8.0)
        idle(10)
        assertEquals(8.0, treadmill.speed, 0.0)
        // commit writes synchronously, so the new app instance created below reads the pending
        // stop.
        safety.edit().putString("stop_address", treadmill.address).commit()

        // The process starts again over the same files and preferences.
        val restarted = TorneRenApp()
        // The hidden attach method gives the second TorneRenApp the first one's base context, so
        // it shares the same files and preferences; onCreate then runs its startup.
        ReflectionHelpers.callInstanceMethod<Unit>(restarted, "attach", ClassParameter.from(Context::class.java, app.baseContext))
        restarted.onCreate()
        idle(15)
        // Counts control writes equal to the two bytes 8, 1, which the assertion message counts as
        // stops sent.
        val stops = treadmill.controlWrites.count { w -> w.map { it.toInt() } == listOf(8, 1) }
        assertTrue("stop sent $stops times", stops >= 1)
        assertEquals(0.0, treadmill.speed, 0.0)
        // Once the belt stands still the stop target is released.
        assertNull(safety.getString("stop_address", null))
    }

    @Test
    fun finishedActivityGoesToStravaOnlyWhenItsSettingAllowsAndItLastedAMinute() {
        runBlocking {
            val account = AccountClient(app.prefs, app.workerHttp)
            val page = account.signInUri().buildUpon().appendQueryParameter("email", "ann@example.com").build()
            // Opening the sign-in page on the stub server ends at a URI whose "grant" parameter
            // finish exchanges; finish must return true for the account to be signed in.
            assertTrue(account.finish(Uri.parse(server.open(page.toString())).getQueryParameter("grant")!!) { false })
        }
        val vm = AppViewModel(app)
        val strava = app.strava.authUri().buildUpon().appendQueryParameter("athlete", "ann").build()
        // The Strava token exchange runs on network threads, so until waits for isConnected.
        vm.handleRedirect(Uri.parse(server.open(strava.toString())))
        until { app.strava.isConnected }

        bluetooth()
        val trainer = StandInTrainer(app)
        app.prefs.saveDevice(Role.TRAINER.key, trainer.address, trainer.name)
        app.ble.reconnectSaved()
        idle(3)
        app.engine.start(null)
        // 61 s of looper time is meant to exceed MIN_AUTO_UPLOAD_SECONDS, which the assertion on
        // the saved ride checks.
        idle(61)
        app.engine.finish()
        // The upload runs after finish and off the main thread, so the test polls until the single
        // stored ride is marked uploaded.
        until { app.history.rides.singleOrNull()?.uploaded == true }
        val ride = app.history.rides.single()
        assertTrue(ride.stravaActivityId != null && ride.summary.seconds >= TorneRenApp.MIN_AUTO_UPLOAD_SECONDS)

        // Rides follow the ride setting, runs the run setting, and neither goes up under a minute.
        val run = ride.copy(sport = "run")
        // One second under the threshold, the boundary case that must not upload even with both
        // settings on.
        val short = ride.copy(summary = ride.summary.copy(seconds = TorneRenApp.MIN_AUTO_UPLOAD_SECONDS - 1))
        assertTrue(shouldAutoUpload(ride, rides = true, runs = false))
        assertFalse(shouldAutoUpload(ride, rides = false, runs = true))
        assertTrue(shouldAutoUpload(run, rides = false, runs = true))
        assertFalse(shouldAutoUpload(run, rides = true, runs = false))
        assertFalse(shouldAutoUpload(short, rides = true, runs = true))
    }
}
