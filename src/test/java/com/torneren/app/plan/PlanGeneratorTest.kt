/*
 * Checks that generated and library plans use only workouts the app can find, and that event and
 * race plans get the expected week layout. allSessions flattens the sessions of days 0 to 6 of
 * every week. Run sessions are looked up in RunWorkouts and all others in WorkoutLibrary.
 */
package com.torneren.app.plan

import com.torneren.app.workout.RunWorkouts
import com.torneren.app.workout.WorkoutLibrary
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlanGeneratorTest {
    /**
     * sessionsOf is read for each of the seven day indexes of every week, and the results are
     * joined into one list.
     */
    private fun TrainingPlan.allSessions() = weeks.flatMap { w -> (0..6).flatMap { w.sessionsOf(it) } }

    @Test
    fun everyPlanIsBuiltFromTheBuiltInWorkouts() {
        // Each library template's plan must carry the template's name, and every session must
        // resolve to a built-in workout.
        for (template in PlanLibrary.all) {
            val plan = template.plan
            assertEquals(template.name, plan.name)
            for (s in plan.allSessions()) assertNotNull(s.name, WorkoutLibrary.find(s.name))
        }
        // Every combination of run and both with each goal and level, with the event on day 6,
        // must end in an Event week.
        for (sport in listOf("run", "both")) for (goal in RunGoal.entries) for (level in Level.entries) {
            val plan = PlanGenerator.generate(
                PlanRequest(sport = sport, runGoal = goal, runLevel = level, level = level, eventDay = 6, eventLabel = "Race"),
            )
            assertEquals("Event week", plan.weeks.last().label)
            for (s in plan.allSessions())
                assertNotNull(s.name, if (s.sport == "run") RunWorkouts.find(s.name) else WorkoutLibrary.find(s.name))
        }
    }

    @Test
    fun weeksOfAnEventPlanAndOfARaceSeason() {
        // Eight weeks give the eight labels below, ending with Taper and then Event week.
        val plan = PlanGenerator.generate(PlanRequest(weeks = 8, eventDay = 6, eventLabel = "Gran Fondo"))
        assertEquals("Event on Gran Fondo – 8 weeks", plan.name)
        assertEquals(
            listOf("Base 1", "Base 2", "Base 3", "Recovery", "Build 1", "Peak 1", "Taper", "Event week"),
            plan.weeks.map { it.label },
        )
        // The ramp test opens the plan; the day before the event is a spin and the event day stays free.
        assertEquals("Ramp Test", plan.weeks[0].days[1])
        // Index 5 of the last week is the Saturday before the Sunday event.
        assertEquals("recovery", WorkoutLibrary.find(plan.weeks[7].days[5]!!)!!.family)
        assertNull(plan.weeks[7].days[6])

        // An A race on Saturday of week 6: race week and its neighbours are eased, the race days cleared.
        val start = LocalDate.of(2030, 1, 7)
        // Start plus 40 days is 5 × 7 + 5, which is Saturday of week index 5, the sixth week.
        val race = Race("a", "Spring Classic", start.plusDays(40), "ride", "road", 120.0, "A")
        val season = PlanGenerator.generate(PlanRequest(weeks = 10, rampTest = false, startDate = start, races = listOf(race)))
        assertEquals("Event week", season.weeks[5].label)
        assertEquals("Recovery", season.weeks[6].label)
        // Friday to Sunday of race week and the following Monday are all empty.
        assertTrue((4..6).all { season.weeks[5].days[it] == null } && season.weeks[6].days[0] == null)
        val eased = (0..3).map { season.weeks[5].days[it] } + (1..3).map { season.weeks[6].days[it] }
        // The remaining days of both weeks are empty or Recovery Spin 20, and at least one holds
        // the spin.
        assertTrue(eased.toString(), eased.all { it == null || it == "Recovery Spin 20" } && eased.any { it != null })
    }
}
