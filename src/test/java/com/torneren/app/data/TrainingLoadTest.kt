package com.torneren.app.data

import com.torneren.app.health.HcSession
import com.torneren.app.health.HealthRides
import com.torneren.app.health.LoadFrom
import com.torneren.app.workout.Summary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrainingLoadTest {
    private val day = LocalDate.of(2030, 3, 4)

    private fun ride(
        id: String, seconds: Int, np: Int, source: String? = null, tss: Int = 0,
        sport: String = "ride", pace: Double? = null, simulated: Boolean = false,
    ) = RideRecord(
        id, id, day.atTime(10, 0).toEpochSecond(ZoneOffset.UTC), Summary(seconds, np, np, np, null, null, null, 0, tss, 0.0),
        false, source = source, date = day.toString(), simulated = simulated, sport = sport, paceSecondsPerKm = pace,
    )

    @Test
    fun trainingLoadAndFitnessSeries() {
        // An hour at NP = FTP is 100; the simulated copy carries no load.
        val rides = listOf(ride("a", 3600, 250), ride("sim", 3600, 250, simulated = true))
        val series = fitnessSeries(rides, 250, day.plusDays(1), 2)
        assertEquals(listOf(100, 0), series.map { it.tss })
        assertEquals(100 / 42.0, series[0].fitness, 1e-9)
        assertEquals(100 / 7.0, series[0].fatigue, 1e-9)
        // Form is the value before the day's own load.
        assertEquals(0.0, series[0].form, 1e-9)
        assertEquals(100 / 42.0 - 100 / 7.0, series[1].form, 1e-9)
    }

    @Test
    fun loadRules() {
        assertEquals(64, ride("np", 3600, 200).tssAt(250))
        // Imports without NP keep their own TSS; the app's own recordings without NP carry none.
        assertEquals(55, ride("s", 3600, 0, source = "strava", tss = 55).tssAt(250))
        assertNull(ride("own", 3600, 0, source = "torneren", tss = 55).tssAt(250))
        assertNull(ride("sim", 3600, 250, simulated = true).tssAt(250))

        // A run scores by pace against the threshold pace; the same run from two sources counts once.
        val profile = Profile(runProfile = RunProfile(thresholdPace = 300))
        val withPace = ride("r1", 3600, 0, "healthconnect", sport = "run", pace = 300.0)
        val copy = ride("r2", 3590, 0, "strava", sport = "run")
        assertEquals(100, withPace.tssAt(0, profile))
        assertEquals(listOf(withPace), distinctRuns(listOf(copy, withPace), profile))

        // A Health Connect session becomes a ride with its title, app, date and elevation in place.
        val start = Instant.parse("2030-03-04T10:00:00Z")
        val session = HcSession(
            "x/1", start, start.plusSeconds(3600), "Hill loop", "com.example.watch",
            power = (0 until 3600).map { start.plusSeconds(it.toLong()) to 200.0 }, elevationM = 412.4,
        )
        val (hc, from) = HealthRides.toRide(session, Profile(ftp = 250), ZoneOffset.UTC)
        assertEquals(LoadFrom.POWER, from)
        assertEquals(listOf("hc-x1", "Hill loop", "com.example.watch", "2030-03-04"), listOf(hc.id, hc.title, hc.app, hc.date))
        assertEquals(412, hc.elevationM)
        assertEquals(64, hc.tssAt(250))
    }
}
