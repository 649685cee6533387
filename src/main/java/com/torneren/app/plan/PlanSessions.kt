package com.torneren.app.plan

import com.torneren.app.Tr
import com.torneren.app.data.Completion
import com.torneren.app.data.Profile
import com.torneren.app.data.RideRecord
import com.torneren.app.data.bestCompletion
import com.torneren.app.data.bestRunCompletion
import com.torneren.app.workout.RunWorkout
import com.torneren.app.workout.RunWorkouts
import com.torneren.app.workout.Workout
import java.time.LocalDate

const val RIDE_ICON = "🚴"
const val RUN_ICON = "🏃"

fun sportIcon(sport: String) = if (sport == "run") RUN_ICON else RIDE_ICON

/** Both workouts in a week-day column, top slot first. */
fun PlanWeek.sessionsOf(day: Int): List<PlanSession> {
    // An empty top slot yields no sessions, even if the second slot holds an id.
    val top = days[day] ?: return emptyList()
    val out = mutableListOf(PlanSession(top, sport(day), false))
    // The second slot always takes the sport opposite the top slot, so a day never holds two rides
    // or two runs.
    days2[day]?.let { out.add(PlanSession(it, secondSport(day), true)) }
    return out
}

/** A workout's human title no matter which sport or language. */
fun PlanSession.title(): String = if (sport == "run")
    RunWorkouts.find(name)?.let { if (Tr.polish) it.namePl else it.name } ?: name
else name

/** Icon + title. */
fun PlanSession.labelled() = "${sportIcon(sport)} ${title()}"

/**
 * Total minutes + estimated TSS of a week's run workouts (both slots) against the
 * given running threshold pace.
 */
fun PlanGenerator.runWeekLoad(week: PlanWeek, threshold: Int): Pair<Int, Int> {
    var min = 0
    var tss = 0
    // Ids that aren't known runs, such as ride names and empty slots, are skipped by the continue.
    for (id in week.days + week.days2) {
        val r = RunWorkouts.find(id) ?: continue
        // Minutes are truncated per workout: a 5430-second run adds 90, not 90.5, so the weekly
        // total can fall short of the summed seconds.
        min += r.duration(threshold) / 60
        tss += r.load(threshold)
    }
    return min to tss
}

/** The running threshold pace a plan is built against — the runner's own, else 300. */
fun Profile.planThreshold(): Int = runProfile.thresholdPace?.takeIf { it > 0 } ?: 5 * 60

/** The workout's planned length in minutes, rounded to an even number. */
fun RunWorkout.plannedMinutes(threshold: Int): Int = PlanGenerator.roundEven(duration(threshold) / 60.0)

fun RunWorkout.plannedMinutes(profile: Profile): Int = plannedMinutes(profile.planThreshold())

/**
 * How one plan slot was completed — matched against the rides on its date by the slot's
 * own sport. Null when the slot has no date or workout, or no known workout of that sport.
 */
fun sessionCompletion(
    plan: TrainingPlan,
    week: Int,
    day: Int,
    second: Boolean,
    ridesByDate: Map<LocalDate, List<RideRecord>>,
    ftp: Int,
    profile: Profile,
    find: (String) -> Workout?,
): Completion? {
    // A slot without a date is never scored, even when it holds a workout.
    val date = plan.dateOf(week, day) ?: return null
    val w = plan.weeks[week]
    val id = (if (second) w.days2[day] else w.days[day]) ?: return null
    val rides = ridesByDate[date].orEmpty()
    // The second slot's sport is derived from the top slot's, so the same id is matched as run or
    // ride depending on which slot it sits in.
    return if (w.sport(day).let { if (second) w.secondSport(day) else it } == "run")
        RunWorkouts.find(id)?.let { bestRunCompletion(it, rides, profile) }
    else find(id)?.takeIf { it.sport == "ride" }?.let { bestCompletion(it, rides, ftp) }
}

/** A slot is done when its completion says so OR it was ticked off in the plan's done set. */
fun sessionDone(
    plan: TrainingPlan,
    week: Int,
    day: Int,
    second: Boolean,
    score: Completion?,
): Boolean = score?.done == true || TrainingPlan.key(week, day, second) in plan.done
