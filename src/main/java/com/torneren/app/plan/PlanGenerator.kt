package com.torneren.app.plan

import com.torneren.app.Tr
import com.torneren.app.t
import com.torneren.app.workout.Workout
import com.torneren.app.workout.WorkoutLibrary
import java.text.Collator
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/** Generates training plans from a [PlanRequest]. */
object PlanGenerator {
    /**
     * Index 0 is Monday; day numbers across the planner follow this order, so 5 is Saturday.
     */
    val dayNames = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    val longDayNames = listOf(
        "Monday", "Tuesday", "Wednesday", "Thursday",
        "Friday", "Saturday", "Sunday",
    )

    // Tie-breaker for workouts of equal load: their names in English order.
    private val names = Collator.getInstance(Locale.ENGLISH)

    /** Short label for a goal. */
    fun goalName(goal: Goal) = when (goal) {
        Goal.FTP -> "Raise my FTP"
        Goal.BASE -> "Build an endurance base"
        Goal.GRAN_FONDO -> "Long rides and gran fondos"
        Goal.CLIMBING -> "Climb better"
        Goal.RACING -> "Racing and fast group rides"
        Goal.FITNESS -> "General fitness"
    }

    /** What the goal means. */
    fun goalHint(goal: Goal) = when (goal) {
        Goal.FTP ->
            "Sweet spot and threshold work to lift the power you can hold for an hour."
        Goal.BASE -> "Mostly steady aerobic riding with some tempo – the foundation for everything else."
        Goal.GRAN_FONDO ->
            "Long rides that grow week by week, plus tempo and sweet spot for hours in the saddle."
        Goal.CLIMBING ->
            "Long sustained efforts near threshold, the kind a climb demands."
        Goal.RACING ->
            "VO2max, anaerobic efforts and sprints for attacks and accelerations."
        Goal.FITNESS ->
            "A balanced mix that keeps you fit without taking over your week."
    }

    fun levelName(level: Level) = when (level) {
        Level.BEGINNER -> "New to structured training"
        Level.INTERMEDIATE -> "Training regularly"
        Level.ADVANCED -> "Experienced"
    }

    fun levelHint(level: Level) = when (level) {
        Level.BEGINNER -> "Less than a year of regular riding, or coming back after a long break."
        Level.INTERMEDIATE -> "You ride most weeks and have done interval sessions before."
        Level.ADVANCED ->
            "Several seasons of structured training; you handle three hard sessions a week."
    }

    /** The kind of hard work each goal needs in each phase, one per hard day. */
    internal fun keyCategories(goal: Goal, phase: Phase): List<String> {
        val tempo = "Tempo"
        val ss = "Sweet Spot"
        val th = "Threshold"
        val v2 = "VO2max"
        val an = "Anaerobic"
        val sp = "Sprint"
        return when (goal) {
            Goal.FTP -> when (phase) {
                Phase.BASE -> listOf(ss, tempo, ss)
                Phase.BUILD -> listOf(th, ss, v2)
                Phase.PEAK -> listOf(th, v2, ss)
            }
            Goal.BASE -> when (phase) {
                Phase.BASE -> listOf(tempo, tempo, tempo)
                Phase.BUILD -> listOf(ss, tempo, ss)
                Phase.PEAK -> listOf(ss, th, tempo)
            }
            Goal.GRAN_FONDO -> when (phase) {
                Phase.BASE -> listOf(tempo, ss, tempo)
                Phase.BUILD -> listOf(ss, th, tempo)
                Phase.PEAK -> listOf(th, ss, tempo)
            }
            Goal.CLIMBING -> when (phase) {
                Phase.BASE -> listOf(ss, tempo, ss)
                Phase.BUILD -> listOf(th, ss, th)
                Phase.PEAK -> listOf(th, v2, ss)
            }
            Goal.RACING -> when (phase) {
                Phase.BASE -> listOf(ss, tempo, sp)
                Phase.BUILD -> listOf(v2, th, sp)
                Phase.PEAK -> listOf(an, v2, sp)
            }
            Goal.FITNESS -> when (phase) {
                Phase.BASE -> listOf(tempo, ss, tempo)
                Phase.BUILD -> listOf(ss, v2, tempo)
                Phase.PEAK -> listOf(ss, v2, th)
            }
        }
    }

    // Math.rint rounds half to even (10.5 → 10), where
    // roundToInt rounds half away from zero (10.5 → 11).
    internal fun roundEven(x: Double) = Math.rint(x).toInt()

    /**
     * The hard ride of a category that best fits the target time and the
     * rider's difficulty, avoiding the ones in [avoid] where it can.
     */
    fun pick(
        category: String, minutes: Int, difficulty: Double, avoid: Collection<String>,
    ): Workout {
        val options = WorkoutLibrary.all.filter { it.category == category && !it.rampTest }
        // The window is 70% to 110% of the target. Example: 60 minutes accepts 2520 s to 3960 s.
        val cap = minutes * 60 * 1.1
        var ok = options.filter { it.total <= cap && it.total >= minutes * 60 * 0.7 }
        if (ok.isEmpty()) {
            // Nothing near enough (the day is very short): take the longest ones that still fit.
            val shorter = options.filter { it.total <= cap }
            if (shorter.isNotEmpty()) {
                val longest = shorter.maxOf { it.total }
                ok = shorter.filter { it.total >= longest * 0.7 }
            }
        }
        val byTss = ok.sortedWith(compareBy<Workout> { it.tss }.thenComparing { a, b -> names.compare(a.name, b.name) })
        // No ride fits the cap, so the shortest of the category is used. minBy throws when the
        // category has no non-test rides.
        if (byTss.isEmpty()) return options.minBy { it.total }
        // Difficulty picks a rank by TSS. Example: with six rides, 0.5 × 5 = 2.5 rounds to index
        // 2. If every ride is in avoid, the ride at that rank is reused.
        val pos = roundEven(difficulty.coerceIn(0.0, 1.0) * (byTss.size - 1))
        for (dist in 0 until byTss.size) {
            // Move outward from the target on both sides before repeating a ride.
            for (i in listOf(pos + dist, pos - dist)) {
                if (i in byTss.indices && byTss[i].name !in avoid) return byTss[i]
            }
        }
        return byTss[pos]
    }

    /** An easier stand-in for a ride. */
    internal fun easier(workout: Workout): Workout {
        val mins = roundEven(workout.total / 60.0)
        if (workout.category == "Endurance" || workout.category == "Recovery") {
            if (mins <= 30) return workout
            // Example: a 90-minute ride is replaced by one of up to 63 minutes, never less than
            // 30. A ride no shorter than the original is kept as it is.
            val cap = max(30, mins * 7 / 10)
            val alt = pickEndurance(cap, workout.family.ifEmpty { "steady" })
            return if (alt.total < workout.total) alt else workout
        }
        val shorter = WorkoutLibrary.all.asSequence()
            .filter {
                // Same category, at most 80% of the TSS and no longer. The descending comparator
                // makes minWithOrNull return the highest TSS among these.
                it.category == workout.category && !it.rampTest &&
                    it.tss <= workout.tss * 0.8 && it.total <= workout.total
            }
            .minWithOrNull(
                compareByDescending<Workout> { it.tss }.thenComparator { x, y -> names.compare(x.name, y.name) },
            )
        return shorter ?: pickEndurance(minOf(45, mins), "steady")
    }

    /** The longest endurance ride of one type that fits [minutes] (with 2.5 minutes to spare). */
    private fun longestEndurance(minutes: Int, f: String): Workout? = WorkoutLibrary.all
        .filter { it.family == f && it.total <= minutes * 60 + 150 }
        .maxByOrNull { it.total }

    /**
     * An endurance ride of the wanted type near [minutes] long. Falls back
     * to a plain steady ride when the type is much shorter than the day allows.
     */
    internal fun pickEndurance(minutes: Int, family: String): Workout {
        val shaped = longestEndurance(minutes, family)
        val steady = longestEndurance(minutes, "steady")
        // The shaped ride counts only if it reaches 85% of the steady one. Example: against a
        // 60-minute steady ride a 50-minute one loses, since 51 minutes is the bar.
        if (shaped != null && (steady == null || shaped.total >= steady.total * 0.85)) {
            return shaped
        }
        // first throws if no ride has this name.
        return steady ?: WorkoutLibrary.all.first { it.name == "Endurance 30" }
    }

    /**
     * Where the hard days go: the subset of [others] that keeps them and the
     * long ride furthest apart over the week, with as few back-to-back days
     * as possible.
     */
    private fun spreadHardDays(others: List<Int>, longDay: Int, hardCount: Int): List<Int> {
        var best = emptyList<Int>()
        var bestScore = Pair(Int.MIN_VALUE, Int.MIN_VALUE)
        // Every subset of the other days is tried, at most 2^6 = 64 when six other days exist, and
        // only those of exactly hardCount days are scored. hardCount never exceeds others.size, so
        // one always qualifies; with hardCount 0 the empty subset scores (7, 0).
        for (mask in 0 until (1 shl others.size)) {
            val subset = others.filterIndexed { i, _ -> (mask shr i) and 1 == 1 }
            if (subset.size != hardCount) continue
            val all = (subset + longDay).sorted()
            // Gaps wrap round the week, so Sun (6) to Mon (0) is 1. A lone day gives a gap of 0,
            // which is dropped. Example: others [0,2,4], long ride 5, one hard day: {0} has
            // minimum gap 2, {2} has 3 and {4} has 1, so day 2 wins.
            val gaps = all.indices
                .map { (all[(it + 1) % all.size] - all[it] + 7) % 7 }
                .filter { it > 0 }
            val score = Pair(gaps.minOrNull() ?: 7, -gaps.count { it == 1 })
            // Rank by the smallest gap, then by fewer consecutive pairs;
            // ties keep the earliest subset.
            if (score.first >= bestScore.first &&
                (score.first != bestScore.first || score.second > bestScore.second)
            ) {
                bestScore = score
                best = subset
            }
        }
        return best
    }

    fun generate(r: PlanRequest) = generate(r, null)

    /**
     * Builds the plan: a block of work weeks with recovery weeks in it,
     * then a taper week and the event week where they apply.
     */
    internal fun generate(r: PlanRequest, raceTraining: RaceTraining?): TrainingPlan {
        // Races in the request get the dedicated race plan.
        val forRace = RaceSchedule.forPlan(r)
        if (forRace.isNotEmpty()) return RaceSchedule.generate(r, forRace)

        // Other sports go to the sport planner.
        if (r.sport != "ride") return SportPlanner.generate(r, raceTraining)
        val days = (0 until 7).filter { r.days[it] }.ifEmpty { listOf(5) } // Saturday if none
        val longDay = if (r.longDay in days) r.longDay else days.last()
        val others = if (days.size == 1) emptyList() else days - longDay

        // Hard days by the number of other rides and the rider's level.
        val hardCount = when (others.size) {
            0 -> 0
            1 -> 1
            2 -> if (r.level == Level.BEGINNER) 1 else 2
            3 -> 2
            4 -> if (r.level == Level.ADVANCED) 3 else 2
            else -> if (r.level == Level.BEGINNER) 2 else 3
        }

        // With an event the plan lasts at least two weeks and ends in the event week.
        val hasEvent = r.eventDay != null
        val totalWeeks = max(if (hasEvent) 2 else 1, r.weeks)
        val testWeek = if (raceTraining != null || totalWeeks < 6) -1
        // The taper comes right before the event week, or last without an
        // event; plans shorter than six weeks have none.
        else if (hasEvent) totalWeeks - 2 else totalWeeks - 1
        val eventWeek = if (hasEvent) totalWeeks - 1 else -1
        val block = totalWeeks - (if (eventWeek >= 0) 1 else 0) - (if (testWeek >= 0) 1 else 0)
        val recoveryEvery = if (r.level == Level.BEGINNER) 3 else 4
        val baseEnd = if (r.goal == Goal.BASE) 0.6 else 0.4
        // week/block stays below 1, so a BASE-goal plan without race training never reaches PEAK.
        val buildEnd = if (r.goal == Goal.BASE) 1.01 else 0.8
        val (fStart, fEnd) = when (r.level) {
            Level.BEGINNER -> 0.0 to 0.5
            Level.INTERMEDIATE -> 0.2 to 0.8
            Level.ADVANCED -> 0.45 to 1.0
        }
        // A known current load makes the plan start at around it and build
        // from there; without one it starts at full volume.
        val fullWeek = r.weekdayMinutes * others.size + r.longMinutes
        // Current hours get 20% added and are floored at 1.5. Example: 3 h against a 300-minute
        // full week gives 216 / 300 = 0.72.
        val volumeStart = r.currentHours?.let {
            (max(it, 1.5) * 60 * 1.2 / fullWeek).coerceIn(0.5, 1.0)
        } ?: 1.0

        val planTitle = when {
            hasEvent && r.eventLabel.isNotEmpty() ->
                t("Event on {0} – {1}", r.eventLabel, Tr.count(totalWeeks, "week", "weeks"))
            else -> "${t(goalName(r.goal))} – ${Tr.count(totalWeeks, "week", "weeks")}"
        }
        val plan = TrainingPlan(
            name = planTitle,
            description = t("{0}-week plan, {1} a week. ", totalWeeks, Tr.count(days.size, "ride", "rides")) +
                t(goalHint(r.goal)),
        )
        val hardDays = spreadHardDays(others, longDay, hardCount)
        var previous = emptyList<String>()
        val phaseNumber = mutableMapOf<Phase, Int>()
        val enduranceStyles =
            if (r.goal == Goal.RACING) listOf("steady", "sprints", "waves")
            else listOf("steady", "waves", "progressive")

        for (i in 0 until totalWeeks) {
            val week = PlanWeek()
            val isTest = i == testWeek
            val isEvent = i == eventWeek
            // The last block week is never a recovery week. Example: eight weeks with an event
            // gives block 6; with recoveryEvery 4 only week 3 recovers.
            val isRecovery = i < block - 1 && (i + 1) % recoveryEvery == 0
            // Taper and event weeks dial the load right back.
            val recovery = isRecovery || isTest || isEvent
            // A recovery week takes the phase of the week before it, so it never opens a new
            // phase. Taper and event weeks fall past the block and are clamped to its last week.
            val phase = phaseOf(raceTraining, block, baseEnd, buildEnd, (if (isRecovery) i - 1 else i).coerceIn(0, block - 1))
            val inPhase = (0 until block).filter { phaseOf(raceTraining, block, baseEnd, buildEnd, it) == phase }
            val phaseProgress = if (inPhase.size > 1) inPhase.indexOf(min(i, block - 1)).toDouble() / (inPhase.size - 1) else 0.5
            // Recovery, taper and event weeks ignore phaseProgress and sit at fStart. Example:
            // intermediate (0.2 to 0.8), second of three phase weeks: 0.2 + 0.6 × 0.5 = 0.5.
            val difficulty = if (recovery) fStart else fStart + (fEnd - fStart) * phaseProgress
            val blockProgress = if (block > 1) min(i, block - 1).toDouble() / (block - 1) else 1.0
            // Build volume to the full budget by halfway through the block.
            val scale = volumeStart + (1 - volumeStart) * min(1.0, blockProgress / 0.5)
            // Rounded to 5 minutes with a 30-minute floor. Example: 60 × 0.86 = 51.6, 51.6 / 5 =
            // 10.32, giving 50.
            val weekdayMinutes = max(30, roundEven(r.weekdayMinutes * scale / 5.0) * 5)
            val longMinutes = max(weekdayMinutes, roundEven(r.longMinutes * scale / 5.0) * 5)

            week.label = when {
                isEvent -> "Event week"
                isTest -> if (r.rampTest && !hasEvent) "Taper + test" else "Taper"
                isRecovery -> "Recovery"
                else -> {
                    // Only work weeks are counted, so labels run "Build 1", "Build 2" across
                    // recovery weeks.
                    phaseNumber.merge(phase, 1, Int::plus)
                    "${phase.label} ${phaseNumber[phase]}"
                }
            }

            if (isEvent) {
                val evDay = r.eventDay!!
                // Only days before the event get rides. The spin check comes first, so the day
                // before the event is a spin even when it is the first ride.
                for ((n, d) in days.filter { it < evDay }.withIndex()) {
                    week.days[d] = when {
                        d == evDay - 1 -> pickEndurance(30, "recovery").name  // day before: spin
                        n == 0 -> pick(keyCategories(r.goal, phase)[0], min(weekdayMinutes, 45), fStart, previous).name
                        else -> pickEndurance(min(weekdayMinutes, 45), "steady").name
                    }
                }
            } else {
                val key = keyCategories(r.goal, phase)
                // Recovery weeks keep at most one hard day. hardDays follow the order of others,
                // so the earliest chosen day stays hard.
                val hardNow = if (recovery) min(1, hardCount) else hardCount
                val easyDay = if (recovery) max(30, weekdayMinutes * 3 / 4) else weekdayMinutes
                // With two or more easy days and five rides a week, the first
                // easy day is a recovery spin.
                val spin = pickEndurance(min(weekdayMinutes, 45), "recovery")
                var easyIdx = 0
                val pickedNow = mutableListOf<String>()
                for (d in others) {
                    val idx = hardDays.indexOf(d)
                    val w = when {
                        idx in 0 until hardNow ->
                            pick(key[idx], if (isTest) min(weekdayMinutes, 60) else weekdayMinutes, difficulty, previous + pickedNow)
                        else -> {
                            easyIdx++
                            if (others.size - hardNow >= 2 && easyIdx == 1 && days.size >= 5) spin
                            else pickEndurance(easyDay, enduranceStyles[(i + easyIdx) % enduranceStyles.size])
                        }
                    }
                    week.days[d] = w.name
                    pickedNow += w.name
                }

                if (days.size == 1) {
                    // A single ride does both jobs with whatever time there is.
                    week.days[longDay] = pick(key[0], longMinutes, difficulty, previous).name
                } else {
                    // The long ride grows from 65% to its full length over the block.
                    var longTarget = if (recovery) max(min(60, longMinutes), longMinutes * 6 / 10)
                    else roundEven(longMinutes * (0.65 + 0.35 * blockProgress))
                    longTarget = max(min(longMinutes, 60), longTarget)
                    val styleEven = i % 2 == 0
                    val styles = if (recovery || phase == Phase.BASE) {
                        listOf(if (styleEven) "steady" else "progressive")
                    } else when (r.goal) {
                        Goal.RACING -> listOf(if (styleEven) "sprints" else "waves")
                        Goal.GRAN_FONDO, Goal.CLIMBING, Goal.BASE -> listOf(if (styleEven) "tempofinish" else "progressive")
                        else -> listOf(if (styleEven) "waves" else "progressive")
                    }
                    week.days[longDay] = pickEndurance(longTarget, styles[0]).name
                }
                if (r.rampTest) {
                    // The ramp test replaces the week's first ride after it is picked. previous
                    // still holds the replaced ride's name.
                    if (i == 0) week.days[days[0]] = "Ramp Test"
                    if (isTest && !hasEvent) week.days[longDay] = "Ramp Test"
                }
                previous = pickedNow
            }
            plan.weeks += week
        }
        return plan
    }

    private fun phaseOf(
        rt: RaceTraining?, block: Int, baseEnd: Double, buildEnd: Double, week: Int,
    ): Phase {
        val f = rt?.progress(week) ?: (week.toDouble() / block)
        return when {
            f < baseEnd -> Phase.BASE
            f < buildEnd -> Phase.BUILD
            else -> Phase.PEAK
        }
    }

    /** (minutes, TSS) of one week's plan, looking workouts up by name. */
    fun weekLoad(week: PlanWeek, find: (String) -> Workout?): Pair<Int, Int> {
        var minutes = 0
        var tss = 0
        for (name in week.days + week.days2) {
            val w = find(name ?: continue) ?: continue
            // A ramp test counts as 25 minutes and 35 TSS. Minutes are truncated ride by ride, and
            // unknown names are skipped.
            minutes += (if (w.rampTest) 1500 else w.total) / 60
            tss += if (w.rampTest) 35 else w.tss
        }
        return minutes to tss
    }

    /** Minutes as a clock string with an "h" suffix. */
    fun hours(minutes: Int): String =
        "${WorkoutLibrary.clock(minutes)} h"

    enum class Phase(val label: String) {
        BASE("Base"), BUILD("Build"), PEAK("Peak")
    }
}
