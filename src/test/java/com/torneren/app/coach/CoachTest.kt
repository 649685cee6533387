/*
 * Tests how Coach turns proposals parsed by proposalFrom into preview lines and decides whether
 * they may be applied: new plans for riding, running or both, day-by-day changes to the active
 * plan, and notes for a memory section. Proposals are built from JSON literals through newPlan and
 * changes, with every new plan starting next Monday so its dates lie ahead. The coach reads races
 * through a lambda over the mutable races field, so a test can set them after construction. The
 * PlanRepo is shared with the coach, so plans added and activated here are the ones it changes.
 */
package com.torneren.app.coach

import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Prefs
import com.torneren.app.data.Profile
import com.torneren.app.data.WellnessRepo
import com.torneren.app.net.AccountClient
import com.torneren.app.plan.PlanGenerator
import com.torneren.app.plan.PlanRepo
import com.torneren.app.plan.PlanRequest
import com.torneren.app.plan.Race
import com.torneren.app.plan.raceDetails
import com.torneren.app.workout.RunWorkouts
import com.torneren.app.workout.WorkoutLibrary
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoachTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val plans = PlanRepo(ctx)
    /**
     * Read through the races lambda, so each describe call sees the list as it is at that moment.
     */
    private var races = emptyList<Race>()
    private val coach = Coach(
        ctx, AccountClient(Prefs(ctx)), plans, HistoryRepo(ctx), { Profile() },
        { it?.let(WorkoutLibrary::find) }, WellnessRepo(ctx), races = { races },
    )
    /**
     * mondayOf gives the Monday of the current week; one week on is the first plan start that lies
     * ahead.
     */
    private val nextMonday = PlanRepo.mondayOf(LocalDate.now()).plusWeeks(1)

    private fun newPlan(plan: String) =
        proposalFrom(JSONObject("""{"kind":"new_plan","title":"x","plan":{"startDate":"$nextMonday",$plan}}"""))!!

    private fun changes(vararg change: String) =
        proposalFrom(JSONObject("""{"kind":"changes","title":"x","changes":[${change.joinToString(",")}]}"""))!!

    @Test
    fun previewsOfProposedPlans() {
        val race = Race("r", "Spring Classic", nextMonday.plusDays(40), "ride", "road", 120.0, "A")
        races = listOf(race)
        // Seven flags from Monday to Sunday, here Tuesday, Thursday and Saturday.
        val rideDays = """"days":[false,true,false,true,false,true,false]"""
        val ride = coach.describe(newPlan("$rideDays,\"weeks\":8"))
        assertEquals("8 weeks, starting ${coach.dayLabel(nextMonday)}", ride[1])
        // Races on the calendar within the plan's dates are part of it.
        assertTrue(ride.contains("Spring Classic · ${raceDetails(race)}"))
        assertEquals("Training days: Tue, Thu, Sat; long ride on Saturday (90 min), other sessions 60 min", ride.last())
        // Start Monday plus 5 weeks and 6 days is the Sunday of the sixth week, so the plan runs 6
        // weeks, as its first line states.
        val event = nextMonday.plusWeeks(5).plusDays(6)
        assertEquals("Event on $event – 6 weeks", coach.describe(newPlan("$rideDays,\"eventDate\":\"$event\"")).first())

        val runDays = """"runDays":[false,true,false,true,false,false,true]"""
        val run = coach.describe(newPlan(""""sport":"run","runGoal":"10k",$runDays"""))
        assertEquals("Run a 10 km – 8 weeks", run.first())
        assertEquals("Running days: Tue, Thu, Sun. Long run on Sunday (75 min), other runs 40 min.", run.last())
        assertTrue(run.none { it.startsWith("Spring Classic") })

        // Two sports: the first week day by day, runs by their names.
        val both = coach.describe(newPlan(""""sport":"both","days":[true,false,true,false,true,false,false],$runDays"""))
        val week = both.takeLast(7)
        assertEquals(coach.dayLabel(nextMonday.plusDays(5)) + ": rest day", week[5])
        // A run day is a line ending in ": " plus a RunWorkouts name; the run days Tuesday,
        // Thursday and Sunday give indices 1, 3 and 6, clear of the Monday, Wednesday and Friday
        // ride days.
        assertEquals(listOf(1, 3, 6), week.indices.filter { d -> RunWorkouts.all.any { week[d].endsWith(": " + it.name) } })
        // Here the ride and run days overlap on Tuesday and Thursday, so the preview holds only
        // the refusal.
        assertEquals(
            listOf("Choose different days for riding and running, or allow two sessions on the same day."),
            coach.describe(newPlan(""""sport":"both",$rideDays,$runDays""")),
        )
        // The same ride days with neither a weeks nor an eventDate field make a proposal that
        // canApply rejects.
        assertFalse(coach.canApply(newPlan(rideDays)))
    }

    @Test
    fun planChangesAreCheckedBeforeTheyApply() {
        val plan = PlanGenerator.generate(PlanRequest(rampTest = false))
        plans.add(plan)
        // Activated from this week's Monday, weeks[1] is the week starting nextMonday, so days[1]
        // is Tuesday's ride.
        plans.activate(plan, PlanRepo.mondayOf(LocalDate.now()))
        val tuesday = nextMonday.plusDays(1)
        val hard = plan.weeks[1].days[1]!!

        val easier = changes("""{"date":"$tuesday","action":"easier"}""")
        val line = coach.describe(easier).single()
        // The line shows the date, the current ride and, after the arrow, the easier ride, which
        // is compared with the plan after apply.
        assertTrue(line, line.startsWith("${coach.dayLabel(tuesday)}: $hard → "))
        assertTrue(coach.canApply(easier))
        // Moving Tuesday's hard ride to Wednesday puts it next to Thursday's: the whole proposal is refused.
        val move = changes("""{"date":"$tuesday","action":"move","toDate":"${tuesday.plusDays(1)}"}""")
        assertFalse(coach.canApply(move))
        // When the proposal is refused, describe shows only the UNSAFE text instead of the
        // changes.
        assertEquals(listOf(UNSAFE), coach.describe(move))
        // Days outside the plan are skipped, so nothing applies.
        assertFalse(coach.canApply(changes("""{"date":"${nextMonday.minusWeeks(2)}","action":"rest"}""")))

        val message = CoachMessage("assistant", "", proposal = easier)
        // apply returns a status text and marks the message as "applied".
        assertEquals("Plan updated", coach.apply(message))
        val lighter = plans.active!!.weeks[1].days[1]!!
        assertEquals(line.substringAfter("→ "), lighter)
        assertTrue(WorkoutLibrary.find(lighter)!!.tss < WorkoutLibrary.find(hard)!!.tss)
        assertEquals("applied", message.status)

        // Notes go only to a known section.
        val notes = """{"kind":"notes","title":"x","notes":"Knee is fine","section":"""
        assertTrue(coach.canApply(proposalFrom(JSONObject(notes + "\"health\"}"))!!))
        assertFalse(coach.canApply(proposalFrom(JSONObject(notes + "\"goals\"}"))!!))
        // A change that doesn't land leaves the card open for another try.
        val health = CoachMessage("assistant", "", proposal = proposalFrom(JSONObject(notes + "\"health\"}")))
        // applyMemory is a suspend function, so it runs inside runBlocking.
        runBlocking { coach.applyMemory(health) }
        assertEquals("", health.status)
    }

    private companion object {
        const val UNSAFE = "Keep hard sessions on separate, non-consecutive days and make second sessions easy and at most 30 minutes."
    }
}
