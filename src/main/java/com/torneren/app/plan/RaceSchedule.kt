package com.torneren.app.plan

import java.time.LocalDate

/** Pure logic for multi-race seasons: race order, race windows, and
 *  assembling a whole-season plan from a series of per-span generations. */
object RaceSchedule {

    /** Races ordered by date, then priority, then id. */
    fun ordered(races: Iterable<Race>): List<Race> =
        races.sortedWith(compareBy({ it.date }, { it.priority }, { it.id }))

    /** The A/B races of the plan's sport that fall inside its date span, in order. */
    fun forPlan(r: PlanRequest): List<Race> {
        val start = r.startDate ?: return emptyList()
        return ordered(r.races).filter {
            it.priority in listOf("A", "B") && (r.sport == "both" || it.sport == r.sport)
        }.filter {
            val w = window(it, start)
            // Keeps races whose recovery ends on or after day 0 and whose taper starts before the
            // plan ends, so races just outside the span still count.
            w.day + w.recovery >= 0 && w.day - w.taper < r.weeks * 7
        }
    }

    /** A race as days from the season start, with its taper/recovery reach. */
    private data class Window(val major: Boolean, val day: Int, val taper: Int, val rest: Int, val recovery: Int)

    private fun window(race: Race, start: LocalDate): Window {
        /**
         * Negative for races before the start date.
         */
        val day = (race.date.toEpochDay() - start.toEpochDay()).toInt()
        return when {
            race.priority == "B" -> Window(false, day, 3, 1, 2) // tune-up: brief ease-off
            // Ride races never get these longer windows, whatever their distance.
            race.sport != "ride" && race.distanceKm >= 42 -> Window(true, day, 21, 7, 14)
            race.sport != "ride" && race.distanceKm >= 20 -> Window(true, day, 14, 4, 8)
            else -> Window(true, day, 7, 2, 5)
        }
    }

    /**
     * Builds the whole season: a skeleton plan without races, training blocks
     * regenerated between the major races' tapers and recoveries, then rest and
     * easy days and week labels around every race.
     */
    fun generate(request: PlanRequest, races: List<Race>): TrainingPlan {
        // Throws IllegalStateException when the request has no start date.
        val start = checkNotNull(request.startDate)
        val windows = races.map { window(it, start) }.toMutableList()

        val r = request.copy(races = emptyList())
        // Skeleton generated without races; the race windows are applied below.
        val skeleton = PlanGenerator.generate(r)
        val weeks = skeleton.weeks

        // With major races present, the plan's own event counts as an A race
        // unless one already falls on its day.
        request.eventDay?.let { ev ->
            if (windows.any { it.major }) {
                // The event is day ev of the last week; 12 weeks with ev 5 gives day 82.
                val day = (weeks.size - 1) * 7 + ev
                if (windows.none { it.day == day && it.major }) {
                    val sport = if (request.sport == "ride") "ride" else "run"
                    val dist = when (request.runGoal) {
                        RunGoal.HALF -> 21.1; RunGoal.MARATHON -> 42.195; else -> 10.0
                    }
                    // A synthetic A race, so its distance alone picks the taper and recovery
                    // lengths.
                    windows.add(window(Race("", "", start.plusDays(day.toLong()), sport, "other", dist, "A", null), start))
                }
            }
        }

        // Regenerate the training blocks between major races: each block runs up
        // to a race's taper and the next resumes after its recovery.
        if (windows.any { it.major && it.day >= 0 }) {
            val totalDays = weeks.size * 7
            var cursor = 0
            val crossings = windows.filter { it.major }
                .sortedBy { it.day - it.taper }.iterator()
            fun fill(end: Int, beforeRace: Boolean) {
                if (end <= cursor) return // swallowed by an earlier segment
                val base = cursor / 7
                val race = if (beforeRace) RaceTraining(cursor % 7, end - cursor) else null
                val split = PlanGenerator.generate(
                    r.copy(weeks = ((end + 6) / 7) - base, eventDay = null, eventLabel = ""),
                    race
                )
                // A partial last week can be overwritten again by a later segment starting in the
                // same week.
                split.weeks.forEachIndexed { i, w -> weeks[base + i] = w }
            }
            for (w in crossings) {
                fill(minOf(totalDays, w.day - w.taper), true)
                // maxOf stops the cursor moving back when an earlier race's recovery outlasts a
                // later one's.
                cursor = maxOf(cursor, w.day + w.recovery + 1)
            }
            fill(totalDays, false)
        }

        for ((wi, week) in weeks.withIndex()) {
            var major = false; var minor = false; var taper = false; var build = false; var recov = false
            for (d in 0 until 7) {
                val day = wi * 7 + d
                var reserved = false; var easen = false
                for (w in windows) {
                    val off = day - w.day
                    if (w.major && off == 0) major = true
                    if (!w.major && off == 0) minor = true
                    if (w.major && off in -w.taper..-1) taper = true
                    if (w.major && off in 1..w.recovery) recov = true
                    // Race day through its rest days, plus the day before a major race, are
                    // cleared, taking precedence over easing.
                    if (off in 0..w.rest || (w.major && off == -1)) reserved = true
                    if (off in -w.taper..-1 || off in 1..w.recovery) easen = true
                }
                // A build day keeps a session outside every race window.
                if (week.days[d] != null && !reserved && !easen) build = true
                when {
                    reserved -> week.clear(d)
                    // Taper/recovery days keep only an easy session.
                    easen && week.days[d] != null -> {
                        val s = week.sport(d); week.clear(d)
                        if (s == "ride") week.setRide(d, "Recovery Spin 20")
                        else week.setRun(d, if (r.runLevel == Level.BEGINNER) "run-walk-6x30" else "recovery-15")
                    }
                }
            }
            // Precedence: a major race week, then a taper without build days,
            // then recovery, then a lone tune-up when the plan has no event day.
            when {
                major -> week.label = "Event week"
                taper && !build -> week.label = "Taper"
                recov -> week.label = "Recovery"
                minor && request.eventDay == null -> week.label = "Event week"
            }
        }
        return skeleton
    }

}
