/*
 * Robolectric tests of Export's writers: an iCalendar file built from a training plan, ZWO files
 * for ride and run workouts read back through parseZwo, and FIT files decoded with the Garmin FIT
 * SDK. The fixed workouts ride, run and run5k feed every test, and the checks compare what is read
 * back with the steps that went in, so a writer and its reader must agree.
 */
package com.torneren.app.workout

import com.garmin.fit.Decode
import com.garmin.fit.Intensity
import com.garmin.fit.MesgNum
import com.garmin.fit.WktStepDuration
import com.garmin.fit.WktStepTarget
import com.garmin.fit.WorkoutMesg
import com.garmin.fit.WorkoutStepMesg
import com.torneren.app.plan.PlanWeek
import com.torneren.app.plan.TrainingPlan
import java.time.Instant
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExportTest {
    /**
     * The steps cover a rising ramp, a steady block, a free step and a falling ramp (0.7 to 0.4),
     * so each writer must keep both the free flag and the ramp's direction.
     */
    private val ride = Workout(
        "Over & under", "Steady, then harder",
        listOf(Step(300, 0.5, 0.75), Step(600, 0.9, 0.9), Step(120, 0.6, 0.8), Step(60, 0.0, 0.0, free = true), Step(240, 0.7, 0.4)),
    )
    private val run = RunWorkout(
        "tempo", "run", "Tempo runs", "Tempo", "Tempo", "Steady tempo", "Równe tempo",
        listOf(RunStep(600, 0, 120, 0, "Warm-up"), RunStep(1200, 0, 95, 1, "Work"), RunStep(300, 0, 125, 0, "Cool-down")),
    )
    /**
     * The second step has no time but a distance of 5000, which the FIT output turns into a
     * DISTANCE step.
     */
    private val run5k = run.copy(steps = listOf(RunStep(600, 0, 120, 0, "Warm-up"), RunStep(0, 5000, 100, 0, "Work")))

    @Test
    fun planSessionsLandOnTheirDates() {
        val week0 = PlanWeek().apply { setRide(0, "Sweet spot 2x20") }
        val week1 = PlanWeek().apply { setRide(2, "Long; easy, ride") }
        // 2025-03-03 is a Monday: week 0 day 0 lands on 20250303, week 1 day 2 on 3 + 7 + 2 =
        // 20250312.
        val plan = TrainingPlan(id = "p1", name = "Base", start = "2025-03-03", weeks = mutableListOf(week0, week1))
        // 100 ASCII characters plus a two-byte "ó" force the description past 75 octets, so it
        // must be folded without splitting a character.
        val long = "x".repeat(100) + "ó"
        val ics = Export.ics(plan, { if (it.startsWith("Long")) long else "2 x 20 min\nat 90%" }, Instant.parse("2025-03-01T10:00:00Z")) { "" }

        assertTrue(ics.endsWith("END:VCALENDAR\r\n"))
        assertTrue(ics.split("\r\n").all { it.toByteArray().size <= 75 })
        val events = ics.replace("\r\n ", "").split("BEGIN:VEVENT").drop(1)
        assertEquals(2, events.size)
        assertTrue(events[0].contains("DTSTART;VALUE=DATE:20250303\r\nDTEND;VALUE=DATE:20250304\r\n"))
        // A newline in the description is written as the two characters \n.
        assertTrue(events[0].contains("SUMMARY:Sweet spot 2x20\r\nDESCRIPTION:2 x 20 min\\nat 90%\r\n"))
        assertTrue(events[0].contains("UID:p1-0-0-0@torneren\r\nDTSTAMP:20250301T100000Z\r\n"))
        assertTrue(events[1].contains("DTSTART;VALUE=DATE:20250312\r\n"))
        // Semicolons and commas in the summary are escaped with a backslash.
        assertTrue(events[1].contains("SUMMARY:Long\\; easy\\, ride\r\nDESCRIPTION:$long\r\n"))

        // At 300 s/km each step runs at pace times its percent: 600 s at 360 s/km is 1.667 km,
        // 1200 s at 285 is 4.211 km, 300 s at 375 is 0.8 km, together 6.68 km over 2100 s, or
        // 35:00.
        assertEquals("Steady tempo\n\n≈ 35:00 · ≈ 6.7 km", Export.runInfo(run, 300))
        assertEquals("Steady tempo", Export.runInfo(run, null))
        // "/" and ":" become "_" and ".ics" is appended.
        assertEquals("a_b_ c.ics", Export.fileName("a/b: c"))
    }

    @Test
    fun cyclingAndRunZwoReadBack() {
        val back = parseZwo(Export.zwo(ride).byteInputStream(), "x")
        assertEquals(ride.name, back.name)
        assertEquals(ride.steps, back.steps)

        val runBack = parseZwo(Export.runZwo(run, null).byteInputStream(), "x")
        // A run step's Power is 100/pacePercent rounded to three decimals: 120 % gives 833.33,
        // which rounds to 833, so 0.833.
        assertEquals(run.steps.map { val p = (100_000.0 / it.pacePercent).roundToInt() / 1000.0; Step(it.seconds, p, p) }, runBack.steps)
        // With a distance step the whole file counts in metres; the warm-up takes 600 s at 360 s/km
        val byDistance = Export.runZwo(run5k, 300)
        assertTrue(byDistance.contains("<durationType>distance</durationType>"))
        // 600 s at 360 s/km is 1666.7 m, written as 1667.
        assertTrue(byDistance.contains("<SteadyState Duration=\"1667\" Power=\"0.833\" pace=\"2\"/>"))
        assertTrue(byDistance.contains("<SteadyState Duration=\"5000\" Power=\"1.0\" pace=\"2\"/>"))
    }

    private fun decode(bytes: ByteArray): Pair<WorkoutMesg, List<WorkoutStepMesg>> {
        var head: WorkoutMesg? = null
        val steps = mutableListOf<WorkoutStepMesg>()
        // read must report success, and head!! below fails if no WORKOUT message was decoded.
        assertTrue(Decode().read(bytes.inputStream()) { m ->
            if (m.num == MesgNum.WORKOUT) head = WorkoutMesg(m)
            if (m.num == MesgNum.WORKOUT_STEP) steps += WorkoutStepMesg(m)
        })
        return head!! to steps
    }

    @Test
    fun fitWorkoutsDecodeIntoTheSameSteps() {
        val (head, steps) = decode(Export.fit(ride))
        assertEquals(ride.name, head.wktName)
        assertEquals(ride.steps.size, head.numValidSteps)
        val back = steps.map {
            // Custom power targets are whole hundredths; dividing by 100 returns the Step
            // fractions.
            val low = (it.customTargetPowerLow ?: 0) / 100.0
            val high = (it.customTargetPowerHigh ?: 0) / 100.0
            when {
                // A free step is written with an OPEN target.
                it.targetType == WktStepTarget.OPEN -> Step(it.durationTime.toInt(), 0.0, 0.0, free = true)
                // A cooldown keeps its range with low and high reversed, so they are swapped back
                // to rebuild Step(240, 0.7, 0.4).
                it.intensity == Intensity.COOLDOWN -> Step(it.durationTime.toInt(), high, low)
                else -> Step(it.durationTime.toInt(), low, high)
            }
        }
        assertEquals(ride.steps, back)

        val (_, runSteps) = decode(Export.runFit(run5k, 300))
        assertEquals(WktStepDuration.TIME, runSteps[0].durationType)
        assertEquals(600f, runSteps[0].durationTime)
        assertEquals(WktStepDuration.DISTANCE, runSteps[1].durationType)
        assertEquals(5000f, runSteps[1].durationDistance)
        // 300 s/km is 3.333 m/s; the range is ±3%
        assertEquals(3.233, runSteps[1].customTargetSpeedLow.toDouble(), 0.002)
        assertEquals(3.433, runSteps[1].customTargetSpeedHigh.toDouble(), 0.002)
        // With no threshold pace there is no speed target, so the distance step is left open.
        assertEquals(WktStepTarget.OPEN, decode(Export.runFit(run5k, null)).second[1].targetType)
    }
}
