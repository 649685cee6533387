/*
 * Turns wellness data, completed rides and the training plan into optional Advice items for the
 * day the plan places today in. suggestions resolves each day's ride workout once, then checks
 * three cases in order: low recovery today, a key session missed earlier this week, and a run of
 * recent misses. Each Advice carries a key built from the plan id and the day or week, plus a
 * lambda that edits the plan only when invoked. Shared helpers decide what counts as key or
 * missed, and advice whose key is in dismissed is dropped at the end.
 */
package com.torneren.app.plan

import com.torneren.app.Tr
import com.torneren.app.data.MIN_RIDE_SECONDS
import com.torneren.app.data.Profile
import com.torneren.app.data.Recovery
import com.torneren.app.data.RideRecord
import com.torneren.app.t
import com.torneren.app.workout.Workout
import java.time.LocalDate
import kotlin.math.round

/**
 * When the plan should change. Reads wellness, what actually happened and what
 * was planned, and suggests changes. It never changes the plan by itself:
 * every suggestion is returned and applied only when the user accepts it.
 */
object PlanAdvisor {

    fun suggestions(
        plan: TrainingPlan,
        today: LocalDate,
        ftp: Int,
        rides: Map<LocalDate, List<RideRecord>>,
        recovery: Recovery?,
        dismissed: List<String>,
        profile: Profile = Profile(),
        findWorkout: (String?) -> Workout?,
    ): List<Advice> {
        // Dates outside the plan give no advice; weekIdx and todayIdx index plan.weeks and the
        // week's day slots.
        val (weekIdx, todayIdx) = plan.locate(today) ?: return emptyList()
        val week = plan.weeks[weekIdx]
        // Non-ride days map to null, so runs are never treated as key sessions or eased.
        val workoutOnDay = week.days.mapIndexed { d, name ->
            if (week.sport(d) == "ride") findWorkout(name) else null
        }
        // Only a ride of at least MIN_RIDE_SECONDS counts, so a short spin still lets today's
        // session be swapped or used as a target.
        val ridesToday = rides[today].orEmpty().any { it.sport == "ride" && it.summary.seconds >= MIN_RIDE_SECONDS }

        val out = mutableListOf<Advice>()

        // 1. Your body is not up to a hard load today.
        if (recovery != null && recovery.lowSignal && recovery.date >= today.minusDays(1)) {
            val planned = workoutOnDay[todayIdx]
            // isKey is false for null, so planned is non-null past this check.
            if (isKey(planned) && !ridesToday) {
                val easy = PlanGenerator.easier(planned!!)
                // When easier finds no lighter variant it keeps the name, and no advice is
                // offered.
                if (easy.name != planned.name) {
                    out += Advice(
                        key = "recovery:${plan.id}:$today",
                        title = t("Recovery is low today"),
                        text = t("Your body is not fully recovered ({0}). A hard session on a day like this brings less and tires you more. Ride {1} instead of {2} today.", reasons(recovery), easy.name, planned.name),
                        button = t("Ride {0} today", easy.name),
                    ) { week.days[todayIdx] = easy.name }
                }
            }
        }

        // 2. Missed a key session earlier this week: move it to a free or easier day.
        val missedKeyDay = ((todayIdx - 1) downTo 0).firstOrNull { d ->
            isKey(workoutOnDay[d]) && week.days2[d] == null &&
                missed(plan, today, rides, ftp, profile, findWorkout, weekIdx, d)
        }
        // The search runs downTo 0, so the missed key day closest to today is the one offered;
        // days holding a second session are skipped.
        if (missedKeyDay != null) {
            // Days without a ride workout count as -1, so the hardest ride day wins.
            val hardDay = workoutOnDay.indices.maxBy { workoutOnDay[it]?.total ?: -1 }
            // A day is busy when it holds a run or a second session.
            fun busy(d: Int) = week.days[d] != null && (week.sport(d) == "run" || week.days2[d] != null)
            // Number of key sessions on the days right before and after.
            fun hardNeighbors(day: Int) = listOf(day - 1, day + 1).count { isKey(workoutOnDay.getOrNull(it)) }
            // Candidates run from today to the last day, excluding today once ridden. Rest days
            // sort first, then fewer key neighbours, then the earliest day. Example: with rest
            // days 4 (one key neighbour) and 5 (none), day 5 is chosen.
            val target = ((todayIdx..6).filter { d ->
                (d != todayIdx || !ridesToday) && !busy(d) &&
                    (week.days[d] == null || (!isKey(workoutOnDay[d]) && d != hardDay && workoutOnDay[d]?.rampTest != true))
            }).minWithOrNull(compareBy({ week.days[it] != null }, { hardNeighbors(it) }, { it }))
            if (target != null) {
                // Read before the lambda runs, so the text names the session that will be
                // overwritten.
                val movedOver = week.days[target]
                out += Advice(
                    key = "move:${plan.id}:$weekIdx:$missedKeyDay",
                    title = t("Catch up on {0}", workoutOnDay[missedKeyDay]!!.name),
                    text = t("You missed it on {0}. Move it to {1}", Tr.dayTo(missedKeyDay), Tr.dayTo(target)) +
                        (if (movedOver == null) t(", which is a rest day.") else t(" in place of {0}, which is an easier session.", movedOver)),
                    button = t("Move to {0}", Tr.dayTo(target)),
                ) {
                    week.days[target] = week.days[missedKeyDay]; week.days[missedKeyDay] = null
                    // The moved session must not inherit a done mark left on the target day.
                    plan.done.remove(TrainingPlan.key(weekIdx, target))
                }
            }
        }

        // 3. The week is coming apart: ease the rest of it.
        val recent = (1..7).mapNotNull { back -> plan.locate(today.minusDays(back.toLong())) }
            .filter { (w, d) -> plan.weeks[w].days[d] != null }
        // recent holds up to seven past days inside the plan that had something scheduled.
        val recentMissed = recent.count { (w, d) -> missed(plan, today, rides, ftp, profile, findWorkout, w, d) }
        // At least two misses and at least half of recent; 3 of 6 triggers, 2 of 5 does not.
        if (recentMissed >= 2 && recentMissed * 2 >= recent.size) {
            val changes = (todayIdx..6).mapNotNull { d ->
                val w = workoutOnDay[d] ?: return@mapNotNull null
                // Ramp tests and a session already ridden today keep their full load.
                if (w.rampTest || (d == todayIdx && ridesToday)) return@mapNotNull null
                val easy = PlanGenerator.easier(w)
                if (easy.name == w.name) null else Triple(d, w.name, easy.name)
            }
            if (changes.isNotEmpty()) {
                out += Advice(
                    key = "ease:${plan.id}:$weekIdx",
                    title = t("Ease back in"),
                    text = t("You missed {0} of the last {1} sessions. Jumping straight back to the full load is how people get tired or hurt. Make the rest of this week lighter: {2}.", recentMissed, recent.size, changes.joinToString(", ") { (d, from, to) -> t("{0}: {1} instead of {2}", t(PlanGenerator.longDayNames[d]), to, from) }),
                    button = t("Make this week lighter"),
                ) { for ((d, _, to) in changes) week.days[d] = to }
            }
            // Repeat the week by shifting the plan back, unless the plan ends in an event week.
            val start = plan.startDate()
            // Needs a previous week to repeat and a parseable start date.
            if (weekIdx > 0 && start != null && plan.weeks.last().label != "Event week") {
                out += Advice(
                    key = "repeat:${plan.id}:$weekIdx",
                    title = t("Repeat week {0}", weekIdx),
                    text = t("Push the plan back by one week: this week you ride week {0} again ({1}) and the plan ends a week later.", weekIdx, Tr.weekLabel(plan.weeks[weekIdx - 1].label)),
                    button = t("Push the plan back a week"),
                ) {
                    // Shifting the start one week later makes today fall in week weekIdx - 1
                    // again.
                    plan.start = start.plusWeeks(1).toString()
                    // Done marks of the repeated week are cleared so its sessions can be completed
                    // afresh.
                    plan.done.removeAll { it.startsWith("${weekIdx - 1}:") }
                }
            }
        }

        // Keys embed plan id and day or week, so a dismissal hides only that one occurrence.
        return out.filter { it.key !in dismissed }
    }

    /** True when the day is in the past and has a planned session that was neither marked done nor completed. */
    private fun missed(plan: TrainingPlan, today: LocalDate, rides: Map<LocalDate, List<RideRecord>>, ftp: Int, profile: Profile, findWorkout: (String?) -> Workout?, w: Int, d: Int): Boolean {
        // Days outside the plan, today and later are never counted as missed.
        val date = plan.dateOf(w, d) ?: return false
        if (date >= today) return false
        return plan.weeks[w].sessionsOf(d).any { session ->
            !plan.done.contains(TrainingPlan.key(w, d, session.second)) &&
                sessionCompletion(plan, w, d, session.second, rides, ftp, profile, findWorkout)?.done != true
        }
    }

    /**
     * Null, ramp tests and the Endurance, Recovery and Tests categories are not key.
     */
    private fun isKey(w: Workout?) = w != null && !w.rampTest && w.category !in setOf("Endurance", "Recovery", "Tests")

    /**
     * Lists only the signals past their thresholds: HRV under 90% of normal, resting HR more than
     * 4 above normal, sleep under six hours. Returns an empty string when none apply.
     */
    private fun reasons(r: Recovery): String {
        val s = mutableListOf<String>()
        val d = r.day
        val hrv = d.hrv
        val hrvNormal = r.hrvNormal
        val restingHr = d.restingHr
        val restingNormal = r.restingNormal
        val sleepSecs = d.sleepSecs
        if (hrv != null && hrvNormal != null && hrv < hrvNormal * 0.9) s += t("HRV {0} (normal {1})", round(hrv).toInt(), round(hrvNormal).toInt())
        if (restingHr != null && restingNormal != null && restingHr > restingNormal + 4) s += t("resting HR {0} (normal {1})", restingHr, round(restingNormal).toInt())
        // Sleep shows as h:mm, for example 20100 seconds gives 5:35 h.
        if (sleepSecs != null && sleepSecs < 6 * 3600) s += t("sleep {0}", "${sleepSecs / 3600}:${((sleepSecs % 3600) / 60).toString().padStart(2, '0')} h")
        return s.joinToString(", ")
    }
}
