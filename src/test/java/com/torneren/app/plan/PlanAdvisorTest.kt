/*
 * Tests PlanAdvisor.suggestions on a generated plan whose start is Monday 7 January 2030. Each
 * suggestion's apply() changes the plan object in place, so the tests inspect the plan after
 * applying it. advise supplies fixed arguments and looks up workouts through WorkoutLibrary.
 */
package com.torneren.app.plan

import com.torneren.app.data.Recovery
import com.torneren.app.data.WellnessDay
import com.torneren.app.workout.WorkoutLibrary
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlanAdvisorTest {
    /**
     * 7 January 2030 is a Monday, so days[0] to days[6] of each week are Monday to Sunday.
     */
    private val monday = LocalDate.of(2030, 1, 7)

    /** Tuesday, Thursday and Saturday rides, the first two hard. */
    private fun plan() = PlanGenerator.generate(PlanRequest(rampTest = false)).apply { start = monday.toString() }

    /**
     * advise passes the fixed value 250 and an empty map, and resolves a name to a workout, or to
     * null when there is no name.
     */
    private fun advise(plan: TrainingPlan, today: LocalDate, recovery: Recovery? = null, dismissed: List<String> = emptyList()) =
        PlanAdvisor.suggestions(plan, today, 250, emptyMap(), recovery, dismissed) { it?.let(WorkoutLibrary::find) }

    @Test
    fun lowRecoverySwapsTodaysHardRideForAnEasierOne() {
        val plan = plan()
        val tuesday = monday.plusDays(1)
        // Index 1 is Tuesday of the first week.
        val planned = plan.weeks[0].days[1]!!
        // HRV 40 against a normal of 60 produces the low-recovery advice, whose text quotes both
        // numbers.
        val low = Recovery(tuesday, WellnessDay(tuesday.toString(), hrv = 40.0), 60.0, null, null)
        val advice = advise(plan, tuesday, low).single()
        assertEquals("Recovery is low today", advice.title)
        assertTrue(advice.text, advice.text.contains("HRV 40 (normal 60)"))
        advice.apply()
        assertEquals(PlanGenerator.easier(WorkoutLibrary.find(planned)!!).name, plan.weeks[0].days[1])
        assertNotEquals(planned, plan.weeks[0].days[1])
    }

    @Test
    fun missedSessionsAreMovedOrTheWeekEasedOrRepeated() {
        // Tuesday's hard ride was missed: it moves to the rest day with no hard neighbours, Sunday.
        var plan = plan()
        val missed = plan.weeks[0].days[1]
        // On Wednesday, Monday plus two days, the missed Tuesday yields exactly one suggestion.
        val move = advise(plan, monday.plusDays(2)).single()
        assertEquals("Move to Sunday", move.button)
        move.apply()
        assertEquals(listOf(null, missed), listOf(plan.weeks[0].days[1], plan.weeks[0].days[6]))
        // A dismissed suggestion is not offered again.
        plan = plan()
        // The dismissal key is move, then the plan id, week 0 and day 1, separated by colons.
        assertTrue(advise(plan, monday.plusDays(2), dismissed = listOf("move:${plan.id}:0:1")).isEmpty())

        // The whole first week missed: next Tuesday the rest of the week is eased, or the plan pushed back.
        plan = plan()
        // Monday plus eight days is Tuesday of the second week. The destructuring needs at least
        // two suggestions.
        val (ease, repeat) = advise(plan, monday.plusDays(8))
        assertEquals(listOf("Ease back in", "Repeat week 1"), listOf(ease.title, repeat.title))
        val easierThursday = PlanGenerator.easier(WorkoutLibrary.find(plan.weeks[1].days[3]!!)!!).name
        ease.apply()
        assertEquals(easierThursday, plan.weeks[1].days[3])
        // Repeating week 1 pushes the start back one week, after which that suggestion is no
        // longer offered for the same day.
        repeat.apply()
        assertEquals(monday.plusWeeks(1).toString(), plan.start)
        assertNull(advise(plan, monday.plusDays(8)).firstOrNull { it.title == "Repeat week 1" })
    }
}
