/*
 * Tests HealthConnect reading and HealthRideExport writing against Health Connect's testing
 * clients. The read test fills a FakeHealthConnectClient with wellness, ride, power and weight
 * records from one app, plus a session from HealthConnect.STRAVA_APP, then checks read, readRides
 * and readWeight and how WellnessRepo keeps a weight when later signals arrive. The export test
 * runs HealthRideExport in a child scope and joins that scope's children after each call, so every
 * launched export or delete has finished before an assertion. Permissions start revoked, to show
 * that an export waits for write access and a retry succeeds once it is granted.
 */
package com.torneren.app.health

import android.app.Application
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Power
import androidx.test.core.app.ApplicationProvider
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Prefs
import com.torneren.app.data.RideRecord
import com.torneren.app.data.WellnessRepo
import com.torneren.app.net.UsageJournal
import com.torneren.app.stubs.HealthConnectByType
import com.torneren.app.workout.Sample
import com.torneren.app.workout.Summary
import com.torneren.app.workout.buildActivityTcx
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HealthConnectTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val utc = ZoneOffset.UTC
    /**
     * Truncated to milliseconds; every record time here is an offset from this instant, and the
     * reads filter on times before it.
     */
    private val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    private fun ago(hours: Long): Instant = now.minus(Duration.ofHours(hours))
    /**
     * Every record gets manual-entry metadata.
     */
    private fun meta() = Metadata.manualEntry()

    @Test
    fun readsWellnessRidesAndWeight() = runBlocking {
        // Records inserted through this client carry the package name given here as their origin,
        // which readRides turns into the app label asserted on the ride.
        val garmin = FakeHealthConnectClient("com.garmin.android.apps.connectmobile")
        garmin.insertRecords(listOf(
            HeartRateVariabilityRmssdRecord(ago(2), utc, 55.0, meta()),
            RestingHeartRateRecord(ago(2), utc, 48, meta()),
            SleepSessionRecord(ago(11), utc, ago(3), utc, meta(), stages = listOf(
                SleepSessionRecord.Stage(ago(11), ago(11).plusSeconds(1800), SleepSessionRecord.STAGE_TYPE_AWAKE))),
            ExerciseSessionRecord(ago(30), utc, ago(29), utc, meta(), ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY, "Trainer", exerciseRoute = null),
            PowerRecord(ago(30), utc, ago(30).plusSeconds(120), utc, listOf(PowerRecord.Sample(ago(30), Power.watts(210.0)),
                PowerRecord.Sample(ago(30).plusSeconds(60), Power.watts(230.0))), meta()),
            WeightRecord(ago(48), utc, Mass.kilograms(71.5), meta()),
        ))
        // Strava's own copies are left to Strava.
        garmin.setPackageName(HealthConnect.STRAVA_APP)
        // Inserted after the package switch, so only this session has that origin; readRides
        // returning a single ride shows it was skipped.
        garmin.insertRecords(listOf(ExerciseSessionRecord(ago(20), utc, ago(19), utc, meta(), ExerciseSessionRecord.EXERCISE_TYPE_BIKING, exerciseRoute = null)))
        val health = HealthConnect(app, garmin)

        val days = health.read()
        assertTrue(days.any { it.hrv == 55.0 && it.restingHr == 48 })
        // The sleep lasts from 11 h to 3 h ago, 8 h, less the 30 min awake stage: 28800 − 1800 =
        // 27000 s.
        assertTrue(days.any { it.sleepSecs == 8 * 3600 - 1800 })
        val ride = health.readRides().single()
        assertEquals(listOf("ride", "Garmin Connect", "Trainer"), listOf(ride.sport, ride.app, ride.title))
        // Both PowerRecord samples fall inside the session's hour and are attached to it in order.
        assertEquals(listOf(210.0, 230.0), ride.power.map { it.second })
        assertEquals(71.5, health.readWeight()?.first)
        // A day's signals read later keep the weigh-in stored for that day.
        val wellness = WellnessRepo(Files.createTempDirectory("wellness").toFile())
        // The weight is stored first and the day's signals afterwards for the same date, and the
        // weight must survive.
        wellness.putWeight(days[0].date, 71.5)
        wellness.putOwn(days)
        assertEquals(71.5, wellness.own[days[0].date]?.weightKg)
        // A signal whose permission is taken back is left out; the rest is still read.
        (garmin.permissionController as FakePermissionController).revokePermission(HealthConnect.HRV)
        // read runs twice here: one result must carry no HRV anywhere, while the other still has
        // the resting heart rate.
        assertTrue(health.read().none { it.hrv != null } && health.read().any { it.restingHr == 48 })
    }

    @Test
    fun exportsARideAndDeletesIt() = runBlocking<Unit> {
        val client = HealthConnectByType(app.packageName)
        val permissions = client.permissionController
        // With no permissions at all, the first export has to fail with the write-permission
        // message.
        permissions.revokeAllPermissions()
        val prefs = Prefs(app)
        prefs.saveAccountSession("token", "ann@example.com", false)
        prefs.healthRideExport = true
        // History is tied to the account owner through the lambda, which reads the session saved
        // just above.
        val history = HistoryRepo(app) { prefs.accountOwner }
        val events = UsageJournal(this, { prefs.accountToken }, { false }, { "" }, {}, { _, _ -> 200 })
        val messages = mutableListOf<String>()
        // The Job is a child of runBlocking's job, and runBlocking waits for it, so
        // work.complete() at the end is needed for the test to return.
        val work = Job(coroutineContext.job)
        val scope = CoroutineScope(coroutineContext + work)
        // Built and hooked up as TorneRenApp does.
        val export = HealthRideExport(app, prefs, history, events, scope, { client }, { messages += it })
        // Deleting a ride from history also deletes its exported records, which the final checks
        // confirm.
        history.onRideDeleted = export::delete
        val start = ago(5)
        val ride = RideRecord("r1", "Sweet spot", start.epochSecond, Summary(60, 200, 205, 240, 140, 150, 90, 12, 5, 0.5), uploaded = false)
        history.save(ride)
        // 60 samples, one per second at 200 W, with distance growing 8 m a second to the 480 m
        // passed as the total.
        history.saveTcx("r1", buildActivityTcx(start, List(60) { Sample(it, 200, 140, 90, it * 8.0) }, 480.0, 12))
        // Exports and deletes run as coroutines launched in the scope, so this joins every child
        // started so far.
        suspend fun settle() = scope.coroutineContext.job.children.forEach { it.join() }
        suspend fun sessions() = client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.before(now))).records

        // Without write permission nothing is written and the rider is told; a retry writes it once granted.
        export.export(ride)
        settle()
        assertEquals(listOf("Health Connect: write permissions are required"), messages)
        // Read and write permissions are both granted; retryPending handles the export that
        // failed, and the later export must not add a second session, since only one is found.
        permissions.grantPermissions(HealthConnect.WRITE_PERMISSIONS + HealthConnect.PERMISSIONS)
        export.retryPending()
        settle()
        export.export(ride)
        settle()
        assertEquals(1, sessions().size)
        // The 60 samples from the TCX end up in a single PowerRecord.
        assertEquals(60, client.readRecords(ReadRecordsRequest(PowerRecord::class, TimeRangeFilter.before(now))).records.single().samples.size)

        history.delete(history.rides.single())
        settle()
        assertTrue(sessions().isEmpty())
        assertTrue(client.readRecords(ReadRecordsRequest(PowerRecord::class, TimeRangeFilter.before(now))).records.isEmpty())
        work.complete()
    }
}
