/*
 * Turns a PlanRequest into a multi-week TrainingPlan of rides and runs, or hands the whole job to
 * RaceSchedule when it reports races for the request. generate first settles which weekdays carry
 * each sport, then labels every week (work, recovery, taper, event) and derives volume and
 * difficulty from phase progress. Each week becomes a list of Slot objects: place puts long and
 * key sessions on non-adjacent days, orderSecondSessions and the recovery pass mark the rest,
 * rides come from PlanGenerator, and fillRuns fits runs under a weekly seconds target before
 * publish copies names into the PlanWeek. Between weeks the loop carries last week's picks, the
 * last full-week run load, the last long run and whether Sunday was hard.
 */
package com.torneren.app.plan

import com.torneren.app.Tr
import com.torneren.app.plan.PlanGenerator.Phase
import com.torneren.app.t
import com.torneren.app.workout.RunWorkout
import com.torneren.app.workout.RunWorkouts
import com.torneren.app.workout.Workout

/**
 * SportPlanner - kładzie bloki tygodnia w konkretne dni, pilnując, żeby
 * ciężkie jednostki nie siadły obok siebie (przerwa dobowa).
 */
object SportPlanner {
    /**
     * Category strings compared with RunWorkout.category in runPick and returned by
     * runKeyCategories, so they must match the categories stored in RunWorkouts.
     */
    private const val THRESHOLD = "Threshold runs"
    private const val VO2 = "VO2max runs"
    private const val TEMPO = "Tempo runs"
    private const val HILLS = "Hill repeats"
    private const val LONG = "Long runs"
    private const val STRIDES = "Strides"
    private const val RUN_WALK = "Run-walk"
    private const val EASY = "Easy running"

    /**
     * Sorted shortest first, so easyRuns[0] is the shortest easy run; fillRuns uses it as the
     * fallback when no option passes its length window.
     */
    private val easyRuns: List<RunWorkout> by lazy {
        ascending(RunWorkouts.all.filter { it.id.startsWith("easy-") })
    }
    private val recoveryRuns: List<RunWorkout> by lazy {
        ascending(RunWorkouts.all.filter { it.id.startsWith("recovery-") })
    }
    private val runWalks: List<RunWorkout> by lazy {
        ascending(RunWorkouts.all.filter { it.category == RUN_WALK })
    }
    /**
     * Merges easy runs under 55 minutes with the long-run category and sorts again by time, so
     * fillRuns can lengthen a long run by stepping one index up.
     */
    private val longOptionsList: List<RunWorkout> by lazy {
        ascending(
            easyRuns.filter { it.timedSeconds < 55 * 60 } +
                RunWorkouts.all.filter { it.category == LONG }
        )
    }

    /**
     * title passes the returned text through t(), and uses it for run-only plans and for combined
     * plans whose run goal is not FITNESS.
     */
    fun runGoalName(goal: RunGoal): String = when (goal) {
        RunGoal.K5 -> "Run a 5 km"
        RunGoal.K10 -> "Run a 10 km"
        RunGoal.HALF -> "Run a half marathon"
        RunGoal.MARATHON -> "Run a marathon"
        RunGoal.DUATHLON -> "Duathlon (run – ride – run)"
        RunGoal.TRIATHLON -> "Triathlon without the swim"
        RunGoal.FITNESS -> "General running fitness"
    }

    fun runGoalHint(goal: RunGoal): String = when (goal) {
        RunGoal.K5 -> "Hill repeats, threshold and VO2max work for a faster 5 km."
        RunGoal.K10 -> "Threshold and VO2max sessions with a steady long run for 10 km."
        RunGoal.HALF -> "A long run that grows week by week, with tempo and threshold work for 21 km."
        RunGoal.MARATHON -> "Long runs that grow carefully, with tempo and threshold work for 42 km."
        RunGoal.DUATHLON -> "Running and riding in one week: threshold work on both, steady long sessions."
        RunGoal.TRIATHLON -> "Bike and run training for a triathlon. Swimming is not part of the plan."
        RunGoal.FITNESS -> "Easy running, a weekly long run and a little speed work to run more and feel better."
    }

    /** Sortuje treningi rosnąco wg czasu. */
    private fun ascending(list: Iterable<RunWorkout>): List<RunWorkout> = list.sortedBy { it.timedSeconds }

    /**
     * One session of one sport on one day; a day with both sports has two Slots. generate and
     * place set the flags, and fillRuns and publish read them.
     */
    private class Slot(
        val day: Int,
        val sport: String, // "ride" | "run"
    ) {
        /**
         * Index into the week's rideCats or runCats list; fillRuns sets it back to -1 when no key
         * run fits the weekly target.
         */
        var key = -1          // indeks kategorii kluczowej jednostki tego dnia
        var long = false      // długa jednostka tygodnia
        var second = false    // druga sesja tego dnia
        var recovery = false  // lekka jednostka po ciężkim dniu
        /**
         * Set only in the event week; fillRuns treats a positive value as a minute cap for this
         * run.
         */
        var runCap = 0        // tydzień startowy: maks. minuty tego biegu
        var name: String? = null
        val hard get() = long || key >= 0
    }

    /**
     * Distance is circular over the week, so day 0 and day 6 count as neighbours (d=6, 7-d=1), and
     * a day is its own neighbour (d=0), which keeps two hard demands off the same day.
     */
    private fun neighbours(a: Int, b: Int): Boolean {
        val d = Math.abs(a - b)
        return minOf(d, 7 - d) <= 1
    }

    /**
     * A long session has key -1; a key session carries its index into the sport's category list.
     */
    private class Demand(val sport: String, val long: Boolean, val key: Int)

    /**
     * Expects a list of at least seven flags, indexed 0..6.
     */
    private fun daysOf(days: List<Boolean>) =
        (0 until 7).filter { days[it] }

    /**
     * Gdy nie wolno łączyć dwóch sesji jednego dnia, dzieli dni między jazdę
     * i bieg: dni głównego sportu zostają, drugi sport dostaje wolne dni,
     * najpierw swój dzień długiej jednostki.
     */
    private fun assignSportDays(
        r: PlanRequest,
        rideDays: MutableList<Int>,
        runDays: MutableList<Int>,
    ) {
        // Each sport keeps at least one day: an empty list gets that sport's long day, clamped to
        // 0..6.
        if (rideDays.isEmpty()) rideDays += r.longDay.coerceIn(0, 6)
        if (runDays.isEmpty()) runDays += r.runLongDay.coerceIn(0, 6)
        // With two sessions allowed per day, the sports may share days and nothing more is moved.
        if (r.twoSessionDays) return

        val mainIsRun = r.mainSport == "run"
        val primary = if (mainIsRun) runDays else rideDays
        val secondary = if (mainIsRun) rideDays else runDays
        val primaryLong = if (mainIsRun) r.runLongDay else r.longDay
        val secondaryLong = if (mainIsRun) r.longDay else r.runLongDay
        val target = secondary.size

        // Gdy główny sport zajmuje cały tydzień, oddaje ostatni dzień,
        // który nie jest dniem jego długiej jednostki.
        if (primary.size == 7) primary.remove(primary.last { it != primaryLong })
        // target is the secondary count before overlap is removed; if nothing overlapped, the
        // secondary sport keeps its days as they are.
        secondary.removeAll(primary.toSet())
        if (secondary.size >= target) return

        // Free days are sorted with the secondary long day first (false orders before true).
        // Example: run days [0,2,4,6], ride days [2,5], ride long day 3: rides keep [5], free is
        // [1,3], day 3 is taken, giving [3,5]. With too few free days the sport ends up with fewer
        // days than before.
        val free = (0 until 7).filter { it !in primary && it !in secondary }
        secondary += free
            .sortedWith(compareBy { it != secondaryLong })
            .take(target - secondary.size)
        secondary.sort()
    }

    /** Liczba kluczowych biegów zależnie od poziomu i liczby dni poza długim biegiem. */
    private fun runKeyCount(r: PlanRequest, runDayCount: Int): Int {
        // The long run's day is left out of the count. Example: an intermediate runner with 4 run
        // days has 3 other sessions, so 2 keys; beginners never get key runs.
        val secondarySessions = if (runDayCount > 1) runDayCount - 1 else 0
        return when (r.runLevel) {
            Level.BEGINNER -> 0
            Level.INTERMEDIATE -> if (secondarySessions == 0) 0 else if (secondarySessions <= 2) 1 else 2
            Level.ADVANCED -> when (secondarySessions) { 0 -> 0; 1 -> 1; else -> 2 }
        }
    }

    /** Liczba kluczowych jazd zależnie od liczby dni poza długą jazdą i poziomu. */
    private fun rideKeyCount(r: PlanRequest, rideDayCount: Int): Int {
        // Example: 5 ride days leave 4 other sessions, which gives 3 keys for ADVANCED and 2
        // otherwise.
        val secondarySessions = if (rideDayCount > 1) rideDayCount - 1 else 0
        return when (secondarySessions) {
            0 -> 0
            1 -> 1
            2 -> if (r.level == Level.BEGINNER) 1 else 2
            3 -> 2
            4 -> if (r.level == Level.ADVANCED) 3 else 2
            else -> if (r.level == Level.BEGINNER) 2 else 3
        }
    }

    /**
     * Przypisuje zapotrzebowania (długie i kluczowe jednostki) do slotów tak,
     * by ciężkie dni nie sąsiadowały ze sobą. Preferuje długie jednostki w ich
     * dniach, potem największy odstęp między ciężkimi dniami. Gdy się nie da,
     * pomija ostatnie zapotrzebowania.
     */
    private fun place(
        slots: List<Slot>,
        demands: List<Demand>,
        longRide: Int,
        longRun: Int,
        previousSundayHard: Boolean,
    ): IntArray {
        // Tries all demands first, then drops the last one per round. Demands arrive as long
        // sessions first and keys after, so keys are dropped before long sessions. With k=0 the
        // search records an empty placement, so the loop returns by then at the latest.
        for (k in demands.size downTo 0) {
            var best: IntArray? = null
            var bestHits = -1
            var bestGap = -1
            val chosen = IntArray(k)

            // Exhaustive backtracking: demand i goes on a slot of its own sport that is not a
            // neighbour of any slot already chosen. Day 0 is skipped when last week's Sunday was
            // hard.
            fun search(i: Int) {
                if (i == k) {
                    var hits = 0
                    for (j in 0 until k) {
                        val d = demands[j]
                        val slot = slots[chosen[j]]
                        // Weights drop with demand order (j=0 gives 256, j=1 gives 128), so
                        // putting an earlier long demand on its long day outweighs any mix of
                        // later ones.
                        if (d.long && slot.day == if (d.sport == "ride") longRide else longRun)
                            hits += 1 shl (8 - j)
                    }
                    // Smallest circular step between chosen days: days [1,3,5] give steps 2, 2 and
                    // (1-5+7)%7=3, so the gap is 2. A single day counts as 7.
                    val days = chosen.map { slots[it].day }.sorted()
                    val gap = if (days.size < 2) 7
                    else days.indices.minOf { ((days[(it + 1) % days.size] - days[it]) + 7) % 7 }
                    // Equal hits are decided by the larger gap; on a full tie the strict
                    // comparison keeps the first combination found.
                    if (hits > bestHits || (hits == bestHits && gap > bestGap)) {
                        bestHits = hits; bestGap = gap; best = chosen.copyOf()
                    }
                    return
                }
                for (s in slots.indices) {
                    if (slots[s].sport != demands[i].sport) continue
                    if (previousSundayHard && slots[s].day == 0) continue
                    var clash = false
                    for (j in 0 until i) {
                        if (neighbours(slots[chosen[j]].day, slots[s].day)) { clash = true; break }
                    }
                    if (clash) continue
                    chosen[i] = s
                    search(i + 1)
                }
            }
            search(0)
            // The returned array is shorter than demands when some were dropped; entry i belongs
            // to demands[i].
            best?.let { return it }
        }
        return IntArray(0)
    }

    /** +10%, przy jednym dniu biegu zaokrąglone w górę do pełnych 5 minut. */
    private fun growthLimit(seconds: Long, oneDay: Boolean): Long {
        // Integer +10%: 3000 s becomes 3300. With one run day the result is rounded up to a full
        // 300 s, so 3410 becomes 3600 while 3300 stays.
        val grown = seconds * 110 / 100
        return if (oneDay) ((grown + 5 * 60 - 1) / (5 * 60)) * (5 * 60) else grown
    }

    // Bieg z listą możliwych treningów i indeksem wybranego.
    private class Flex(val slot: Slot, var options: List<RunWorkout>) {
        var index = 0
        val seconds get() = options[index].timedSeconds
    }

    fun generate(r: PlanRequest): TrainingPlan = generate(r, null)

    /**
     * Mutable state across weeks (last, prevBuild, lastLongRun, sundayHard) is updated at the end
     * of each non-event week and read by the following week.
     */
    internal fun generate(r: PlanRequest, raceTraining: RaceTraining?): TrainingPlan {
        val races = RaceSchedule.forPlan(r)
        if (races.isNotEmpty()) return RaceSchedule.generate(r, races)
        // --- dni tygodnia ------------------------------------------------------
        val rideDays = (if (r.sport == "both") daysOf(r.days) else emptyList()).toMutableList()
        val runDays = daysOf(r.runDays).toMutableList()
        if (r.sport == "run" && runDays.isEmpty()) runDays += 6
        if (r.sport == "both") assignSportDays(r, rideDays, runDays)
        val hasRide = rideDays.isNotEmpty()
        val hasRun = runDays.isNotEmpty()
        // When the requested long day is not one of the sport's days, the latest of its days is
        // used.
        val longRideDay = if (hasRide) {
            if (r.longDay in rideDays) r.longDay else rideDays.last()
        } else -1
        val longRunDay = if (hasRun) {
            if (r.runLongDay in runDays) r.runLongDay else runDays.last()
        } else -1
        val balanced = hasRide && hasRun && r.mainSport == "equal"
        // "equal" resolves to "ride" here; balanced then alternates which sport's key comes first.
        val mainSport = if (!hasRide || hasRun && r.mainSport == "run") "run" else "ride"
        val runLed = mainSport == "run"

        var rideKeyCap = if (hasRide) rideKeyCount(r, rideDays.size) else 0
        var runKeyCap = if (hasRun) runKeyCount(r, runDays.size) else 0
        // In a two-sport week the main sport keeps at most 2 keys and the other at most 1; with
        // balanced set, both are capped at 1.
        if (hasRide && hasRun) {
            rideKeyCap = minOf(rideKeyCap, if (mainSport == "ride" && !balanced) 2 else 1)
            runKeyCap = minOf(runKeyCap, if (mainSport == "run" && !balanced) 2 else 1)
        }

        // --- harmonogram tygodni -----------------------------------------------
        val isEvent = r.eventDay != null
        // An event plan needs at least two weeks so there is one work week before the event week.
        val weeks = maxOf(if (isEvent) 2 else 1, r.weeks)
        // Taper needs at least 6 weeks. Example: 8 weeks with an event gives taper week 6, event
        // week 7 and work = 6; without an event the taper is week 7. A RaceTraining disables the
        // taper.
        val taperWeek = when {
            raceTraining != null -> -1
            isEvent -> if (weeks >= 6) weeks - 2 else -1
            else -> if (weeks >= 6) weeks - 1 else -1
        }
        val eventWeek = if (isEvent) weeks - 1 else -1
        val work = weeks - (if (eventWeek >= 0) 1 else 0) - (if (taperWeek >= 0) 1 else 0)
        val beginnerRun = hasRun && r.runLevel == Level.BEGINNER
        // A beginner in either sport shortens the cycle from every fourth to every third week.
        val recEvery = when {
            hasRide && r.level == Level.BEGINNER -> 3
            hasRun && r.runLevel == Level.BEGINNER -> 3
            else -> 4
        }
        // Fractions of progress where BASE and BUILD end. For a ride-led BASE goal, BUILD ends at
        // 1.01, which w/work (always below 1) never reaches, so PEAK does not occur.
        val phaseSplit = when {
            !runLed && r.goal == Goal.BASE -> 0.60 to 1.01
            runLed && (r.runGoal == RunGoal.HALF || r.runGoal == RunGoal.MARATHON) -> 0.50 to 0.85
            else -> 0.40 to 0.80
        }
        val baseEnd = phaseSplit.first
        val buildEnd = phaseSplit.second
        fun phaseOf(w: Int): Phase {
            // Example with work 10 and split 0.40/0.80: weeks 0–3 are BASE, 4–7 BUILD and 8–9
            // PEAK.
            val progress = raceTraining?.progress(w) ?: w.toDouble() / work
            return when {
                progress < baseEnd -> Phase.BASE
                progress < buildEnd -> Phase.BUILD
                else -> Phase.PEAK
            }
        }

        // --- trudność i objętość -----------------------------------------------
        val (rideMin, rideMax) = levelRange(r.level)
        val (runMin, runMax) = levelRange(r.runLevel)
        val rideExtra = if (rideDays.size > 1) rideDays.size - 1 else 0
        // Example: 4 current hours gives 4*60*1.2 = 288 minutes; with 60-minute weekdays on 3
        // extra days and a 180-minute long ride the full week is 360, so rides start at 0.8 of
        // full volume. Without currentHours they start at full volume.
        val startRatio = r.currentHours
            ?.let { hours -> hours.coerceAtLeast(1.5) * 60 * 1.20 / (r.weekdayMinutes * rideExtra + r.longMinutes) }
            ?.coerceIn(0.50, 1.0) ?: 1.0
        val runFullWeekSeconds = (
            if (runDays.size > 1) (runDays.size - 1) * r.runWeekdayMinutes + r.runLongMinutes
            else r.runLongMinutes
        ).toLong() * 60
        // Example: a full run week of 14400 s and 2 current hours gives 7920 s, inside [7200,
        // 14400]. Without current hours the start is 60% (beginner) or 75% of the full week.
        val runStartSeconds = r.runCurrentHours
            ?.let { hours -> (hours.coerceAtLeast(1.0) * 3600 * 1.10).toLong().coerceIn(runFullWeekSeconds / 2, runFullWeekSeconds) }
            ?: (runFullWeekSeconds * (if (beginnerRun) 60 else 75) / 100)

        // --- nagłówek -----------------------------------------------------------
        val title = if (isEvent && r.eventLabel.isNotEmpty()) {
            t("Event on {0} – {1}", r.eventLabel, Tr.count(weeks, "week", "weeks"))
        } else {
            "${title(r, hasRide, hasRun)} – ${Tr.count(weeks, "week", "weeks")}"
        }
        val hint = t("{0}-week plan, {1} a week. ", weeks, Tr.count(rideDays.size + runDays.size, "session", "sessions")) +
            hint(r, hasRide, hasRun)

        val plan = TrainingPlan(name = title, description = hint)
        var last: List<String> = emptyList()
        val phaseCount = mutableMapOf<Phase, Int>()
        // Shapes for easy rides, picked in turn by (w + easyCount), so consecutive easy rides and
        // weeks vary.
        val waves = if (r.goal == Goal.RACING) listOf("steady", "sprints", "waves")
            else listOf("steady", "waves", "progressive")
        // prevBuild and lastLongRun change only after non-light weeks; sundayHard tells the next
        // week to keep day 0 light.
        var prevBuild = 0L
        var lastLongRun = 0L
        var sundayHard = false
        // Przy równym podziale pierwszym kluczowym sportem jest rower.
        val keySport = if (balanced) "ride" else mainSport

        for (w in 0 until weeks) {
            val week = PlanWeek()
            val taper = w == taperWeek
            val eventGo = w == eventWeek
            // Recovery weeks fall where (w+1) is a multiple of recEvery, but never on the last
            // work week: with recEvery 4 and work 10, weeks 3 and 7.
            val recovery = w < work - 1 && (w + 1) % recEvery == 0
            val lightWeek = recovery || taper || eventGo
            // A recovery week takes the previous week's phase; clamping gives taper and event
            // weeks the phase of the last work week.
            val phase = phaseOf((if (recovery) w - 1 else w).coerceIn(0, work - 1))
            val phaseRange = (0 until work).filter { phaseOf(it) == phase }
            // Position within the phase from 0 to 1. Example: phase weeks [4,5,6,7] and w=6 give
            // 2/3. A single-week phase uses 0.5.
            val phaseProg = if (phaseRange.size > 1) {
                phaseRange.indexOf(minOf(w, work - 1)).toDouble() / (phaseRange.size - 1)
            } else 0.5
            val rideLevel = if (lightWeek) rideMin else rideMin + (rideMax - rideMin) * phaseProg
            val runLevel = if (lightWeek) runMin else runMin + (runMax - runMin) * phaseProg
            val growth = if (work > 1) minOf(w, work - 1).toDouble() / (work - 1) else 1.0
            // Volume reaches full by the middle of the work weeks. Example: startRatio 0.8 and
            // growth 0.25 give 0.8 + 0.2*0.5 = 0.9.
            val ramp = startRatio + (1 - startRatio) * minOf(1.0, growth / 0.5)

            // rower
            val weekday = maxOf(30, PlanGenerator.roundEven(r.weekdayMinutes.toDouble() * ramp / 5) * 5)
            val long = maxOf(weekday, PlanGenerator.roundEven(r.longMinutes * ramp / 5) * 5)

            // bieg
            val runWeekday = maxOf(20, r.runWeekdayMinutes)
            val runLong = maxOf(runWeekday, r.runLongMinutes).toLong() * 60
            var runKeyMinutes = if (lightWeek) maxOf(20, runWeekday * 3 / 4) else runWeekday
            // After the first long run, the next one may grow to 115% of the last (75% in
            // recovery, 60% in taper), and never past the configured long run.
            val runLongCap = if (lastLongRun == 0L) {
                runLong
            } else {
                minOf(
                    runLong,
                    (if (taper) 60 else if (recovery) 75 else 115) * lastLongRun / 100,
                )
            }
            // Weekly run seconds: the first counted week uses runStartSeconds, taper gives 60% and
            // recovery 75% of the last full week, other weeks grow 10% up to the full week.
            // Example: prevBuild 10000 s gives 11000 s.
            val runTarget = when {
                !hasRun -> 0L
                prevBuild == 0L -> runStartSeconds
                taper -> prevBuild * 3 / 5
                recovery -> prevBuild * 75 / 100
                else -> minOf(runFullWeekSeconds, growthLimit(prevBuild, runDays.size == 1))
            }
            // True in the last third of the work weeks; for beginners it adds short easy runs to
            // easyOptions.
            val late = w * 3 >= work * 2

            week.label = when {
                eventGo -> "Event week"
                taper -> "Taper"
                recovery -> "Recovery"
                else -> {
                    // Only counted weeks are numbered, so labels read like "Build 3" per phase.
                    phaseCount[phase] = (phaseCount[phase] ?: 0) + 1
                    "${phase.label} ${phaseCount[phase]}"
                }
            }

            val rideCats = PlanGenerator.keyCategories(r.goal, phase)
            val runCats = runKeyCategories(r.runGoal, phase)
            val weekPicks = ArrayList<String>()
            val slots = ArrayList<Slot>()
            for (day in 0..6) {
                if (day in rideDays) slots += Slot(day, "ride")
                if (day in runDays) slots += Slot(day, "run")
            }

            if (eventGo) {
                // -- tydzień startowy: tylko dni przed startem, najwyżej jedna jednostka kluczowa --
                val evDay = r.eventDay!!
                // Only days before the event get sessions; the event day and later stay empty.
                val prelude = slots.filter { it.day < evDay }.toMutableList()
                orderSecondSessions(prelude, mainSport)
                var keyDone = false
                for (s in prelude) {
                    val eve = s.day == evDay - 1
                    // At most one key, on the key sport, not on the eve, not on a second session,
                    // not on day 0 after a hard Sunday, and never as a run for a beginner runner.
                    val isKey = !keyDone && !s.second && s.sport == keySport &&
                        !eve && (!sundayHard || s.day != 0) &&
                        (s.sport == "ride" || !beginnerRun)
                    if (isKey) keyDone = true
                    if (s.sport == "ride") {
                        val workout: Workout = if (!eve && !s.second) {
                            if (isKey) PlanGenerator.pick(rideCats[0], minOf(weekday, 45), rideMin, last)
                            else PlanGenerator.pickEndurance(minOf(weekday, 45), "steady")
                        } else PlanGenerator.pickEndurance(30, "recovery")
                        s.name = workout.name
                    } else {
                        // Minute caps that fillRuns reads through runCap: 20 on the eve, 30 for a
                        // second session, 45 otherwise.
                        s.runCap = if (eve) 20 else if (s.second) 30 else 45
                        s.recovery = eve
                        if (isKey) s.key = 0
                    }
                }
                // No slot is marked long here, so the long cap is 0. The target never exceeds the
                // last full week's load.
                fillRuns(
                    prelude, runWeekday, 0L, minOf(runWeekday, 45), beginnerRun,
                    false, minOf(runTarget, prevBuild), runCats, runMin,
                    last, weekPicks, null,
                )
                publish(week, prelude)
                plan.weeks += week
                continue
            }

            // -- kolejność kluczy: przy równym podziale co drugi tydzień bieg pierwszy --
            val order = if (balanced && w % 2 == 1) listOf("run", "ride") else listOf(keySport, if (keySport == "ride") "run" else "ride")
            // -- najpierw długie jednostki, potem klucze; w lekkim tygodniu jeden klucz --
            val demands = ArrayList<Demand>()
            // Long demands come before keys so that place drops keys first.
            for (s in (if (balanced) listOf("ride", "run") else listOf(mainSport, if (mainSport == "ride") "run" else "ride"))) {
                if (if (s == "ride") hasRide else hasRun) demands += Demand(s, true, -1)
            }
            var keyDemands: MutableList<Demand> = ArrayList()
            // Keys interleave by index: ride cap 2, run cap 1 and order ride, run give [ride0,
            // run0, ride1], so place drops ride1 first.
            for (i in 0 until 3) {
                for (s in order) {
                    if (i < (if (s == "ride") rideKeyCap else runKeyCap)) keyDemands.add(Demand(s, false, i))
                }
            }
            // Light weeks keep only the first key demand.
            if (lightWeek && keyDemands.size > 1) keyDemands = keyDemands.subList(0, 1).toMutableList()
            demands += keyDemands
            val placement = place(slots, demands, longRideDay, longRunDay, sundayHard)
            // Demands past the placement's length stay unplaced and get no long or key flag.
            placement.forEachIndexed { i, slotIndex ->
                if (demands[i].long) slots[slotIndex].long = true else slots[slotIndex].key = demands[i].key
            }
            orderSecondSessions(slots, mainSport)

            // lekki dzień po ciężkim, gdy dni danego sportu jest dość
            for (s in slots) {
                // A non-hard first session becomes recovery after a hard day of either sport, but
                // only when its sport has enough days (3 rides or 4 runs); day 0 uses last week's
                // Sunday.
                if (s.hard || s.second) continue
                s.recovery = if (if (s.sport == "ride") rideDays.size >= 3 else runDays.size >= 4) {
                    if (s.day == 0) sundayHard else slots.any { it.hard && it.day == s.day - 1 }
                } else false
            }

            // -- jazda -------------------------------------------------------------
            val easyMinutes = if (lightWeek) maxOf(30, weekday * 3 / 4) else weekday
            val recoveryRide = PlanGenerator.pickEndurance(minOf(weekday, 45), "recovery")
            var easyCount = 0
            for (s in slots.filter { it.sport == "ride" }) {
                val workout: Workout = when {
                    s.second -> PlanGenerator.pickEndurance(30, "recovery")
                    s.key >= 0 -> PlanGenerator.pick(
                        rideCats[s.key], if (taper) minOf(weekday, 60) else weekday,
                        rideLevel, last + weekPicks,
                    )
                    s.long -> {
                        // Light weeks cut the long ride to 60% with at least min(60, long)
                        // minutes. Otherwise it scales from 65% to 100% with growth: 180 minutes
                        // at growth 0.5 gives about 148.
                        val longCap = if (lightWeek)
                            maxOf(minOf(60, long), long * 6 / 10)
                        else PlanGenerator.roundEven(long * (0.35 * growth + 0.65))
                        val openAt = maxOf(minOf(long, 60), longCap)
                        // Shape alternates by even and odd week, with the pair set by goal; light
                        // and BASE weeks use steady and progressive.
                        val shape = when {
                            lightWeek || phase == Phase.BASE -> if (w % 2 == 0) "steady" else "progressive"
                            r.goal == Goal.RACING -> if (w % 2 == 0) "sprints" else "waves"
                            r.goal == Goal.GRAN_FONDO || r.goal == Goal.CLIMBING || r.goal == Goal.BASE ->
                                if (w % 2 == 0) "tempofinish" else "progressive"
                            else -> if (w % 2 == 0) "waves" else "progressive"
                        }
                        PlanGenerator.pickEndurance(openAt, shape)
                    }
                    else -> {
                        easyCount++
                        if (s.recovery) recoveryRide
                        else PlanGenerator.pickEndurance(
                            easyMinutes,
                            waves[(w + easyCount) % waves.size],
                        )
                    }
                }
                s.name = workout.name
                // Names picked this week go into weekPicks and become last for the next week's
                // picks; second sessions are not recorded.
                if (!s.second) weekPicks += workout.name
            }

            // -- bieg ---------------------------------------------------------------
            if (hasRun) {
                // Only for pure run plans asking for a ramp test, in the first week and not for
                // beginners: the first key slot, otherwise the only day, otherwise a non-hard slot
                // with no hard neighbour. It can be null.
                val testSlot = if (r.sport == "run" && r.rampTest && w == 0 && !beginnerRun) {
                    slots.firstOrNull { it.key >= 0 }
                        ?: if (runDays.size == 1) slots[0]
                        else slots.firstOrNull { s -> !s.hard && slots.none { it.hard && neighbours(it.day, s.day) } }
                } else null
                // Taper keys are capped at 60 minutes.
                if (taper) runKeyMinutes = minOf(runKeyMinutes, 60)
                val (runLoad, longRunSeconds) = fillRuns(
                    slots, runWeekday, runLongCap, runKeyMinutes,
                    beginnerRun, late, runTarget, runCats,
                    runLevel, last, weekPicks, testSlot,
                )
                // Light weeks leave prevBuild and lastLongRun alone, so growth resumes from the
                // last full week.
                if (!lightWeek) {
                    prevBuild = runLoad
                    if (longRunSeconds > 0) lastLongRun = longRunSeconds.toLong()
                }
            }
            // The event week skips this line through continue, so the earlier value stays.
            sundayHard = slots.any { it.day == 6 && it.hard }

            publish(week, slots)
            last = weekPicks
            plan.weeks += week
        }
        return plan
    }

    /** Gdy dzień ma dwie sesje, ciężka (albo głównego sportu) idzie pierwsza, druga staje się drugą sesją. */
    private fun orderSecondSessions(slots: List<Slot>, mainSport: String) {
        for (d in 0..6) {
            val day = slots.filter { it.day == d }
            if (day.size != 2) continue
            val hard = day.firstOrNull { it.hard } ?: day.first { it.sport == mainSport }
            day.first { it !== hard }.second = true
        }
    }

    /**
     * Dobiera biegi tak, by suma tygodnia nie przekroczyła celu: najpierw
     * jednostki kluczowe (i test), potem wydłuża pozostałe biegi.
     * Zwraca sumę sekund tygodnia i długość długiego biegu.
     */
    private fun fillRuns(
        slots: List<Slot>,
        weekday: Int,
        longRunCap: Long,
        runKeyMinutes: Int,
        beginnerRun: Boolean,
        late: Boolean,
        target: Long,
        runCats: List<String>,
        difficulty: Double,
        last: List<String>,
        weekPicks: MutableList<String>,
        testSlot: Slot?,
    ): Pair<Long, Int> {
        val flex = ArrayList<Flex>()
        // Each run slot gets a lane: candidate workouts and a length cap in seconds, chosen by
        // long, event cap, second session, recovery, then plain easy.
        for (s in slots.filter { it.sport == "run" }) {
            val lane: Pair<List<RunWorkout>, Long> = when {
                s.long -> longOptions(beginnerRun, late) to longRunCap
                s.runCap > 0 -> (
                    if (s.recovery && !beginnerRun) recoveryRuns else easyOptions(beginnerRun, late)
                ) to (minOf(weekday, s.runCap) * 60L)
                s.second -> easyOptions(beginnerRun, late) to (minOf(weekday, 30) * 60L)
                s.recovery && !beginnerRun -> recoveryRuns to (minOf(50, weekday) * 60L)
                else -> easyOptions(beginnerRun, late) to (weekday * 60L)
            }
            // Example: weekday 40 for a non-beginner gives cap 2400 and floor min(2400, 1200) =
            // 1200, so options run from 20 to 40 minutes. An empty result falls back to the
            // shortest easy run.
            val floor = minOf(
                if (s.long) maxOf(longRunCap, weekday * 60L) else lane.second,
                if (beginnerRun) runWalks[0].timedSeconds.toLong() else 20 * 60L,
            )
            val options = lane.first
                .filter { it.timedSeconds >= floor && it.timedSeconds <= maxOf(lane.second, floor) }
                .ifEmpty { listOf(easyRuns[0]) }
            flex += Flex(s, options)
        }
        val longest = flex.firstOrNull { it.slot.long }
        // load starts from the shortest option of every run and can already exceed target; the
        // loops below then only add runs that fit.
        var load = flex.sumOf { it.seconds.toLong() }

        // Indeks opcji długiego biegu, która nie jest krótsza od danego treningu; -1 gdy brak.
        fun longFit(f: Flex, option: RunWorkout): Int {
            if (longest == null || f === longest) return 0
            return (longest.index until longest.options.size)
                .firstOrNull { longest.options[it].timedSeconds >= option.timedSeconds } ?: -1
        }

        // Czy trening (wraz z ewentualnym wydłużeniem długiego biegu) mieści się w celu tygodnia.
        fun fits(f: Flex, option: RunWorkout): Boolean {
            val offset = longFit(f, option)
            return offset >= 0 && load + option.timedSeconds - f.seconds +
                (if (longest != null && f !== longest) longest.options[offset].timedSeconds - longest.seconds else 0) <=
                target
        }

        // Key and test runs are chosen before easy runs are lengthened. A test slot takes
        // "test-30-min" when it exists, fits the cap and fits the target; otherwise a key pick is
        // tried.
        for (f in flex.filter { it.slot.key >= 0 || it.slot === testSlot }) {
            var choice = if (f.slot === testSlot) RunWorkouts.find("test-30-min") else null
            val cap = if (f.slot.long) longRunCap else weekday * 60L
            if (choice == null || choice.timedSeconds > cap || !fits(f, choice)) {
                choice = if (f.slot.key >= 0) runPick(
                    runCats[f.slot.key], runKeyMinutes, difficulty,
                    last + weekPicks,
                ) { option -> fits(f, option) } else null
            }
            // A key that cannot fit is dropped; the slot stays a lengthenable easy run.
            if (choice == null) {
                f.slot.key = -1
                continue
            }
            if (longest != null && f !== longest) {
                val offset = longFit(f, choice)
                load += (longest.options[offset].timedSeconds - longest.seconds).toLong()
                longest.index = offset
            }
            load += (choice.timedSeconds - f.seconds).toLong()
            f.options = listOf(choice)
            f.index = 0
            // A test slot without a key gets key 0, which keeps its id out of the final weekPicks
            // pass.
            f.slot.key = maxOf(0, f.slot.key)
            weekPicks += choice.id
        }

        // Greedy lengthening: each pass grows the run with the lowest ratio of current to longest
        // option, among those whose next step stays within target and not past the long run.
        // Example: 30 of 60 minutes (0.5) grows before 40 of 50 (0.8).
        while (true) {
            var best: Flex? = null
            for (f in flex) {
                if (f.index + 1 >= f.options.size) continue
                val more = f.options[f.index + 1].timedSeconds
                if (load + more - f.seconds > target) continue
                // pozostałe biegi nie mogą przerosnąć długiego biegu
                if (longest != null && f !== longest && more > longest.seconds) continue
                if (best == null || f.seconds.toDouble() / f.options.last().timedSeconds <
                    best.seconds.toDouble() / best.options.last().timedSeconds
                ) best = f
            }
            if (best == null) break
            load += (best.options[best.index + 1].timedSeconds - best.seconds).toLong()
            best.index++
        }

        // Key and test ids were added to weekPicks when chosen, so only the other first sessions
        // are added here.
        for (f in flex) {
            f.slot.name = f.options[f.index].id
            if (!f.slot.second && f.slot.key < 0) weekPicks += f.slot.name!!
        }
        // Returns the week's run seconds and the long run's seconds, 0 without a long run.
        return load to (longest?.seconds ?: 0)
    }

    /**
     * The first session of a day (not a second session when one exists) goes to days and the other
     * to days2; daySports is set only for runs.
     */
    private fun publish(week: PlanWeek, slots: List<Slot>) {
        for (d in 0..6) {
            val day = slots.filter { it.day == d && it.name != null }
            if (day.isEmpty()) continue
            val first = day.firstOrNull { !it.second } ?: day[0]
            week.days[d] = first.name
            if (first.sport == "run") week.daySports[d] = "run"
            if (day.size > 1) week.days2[d] = day.first { it !== first }.name
        }
    }

    /**
     * A combined plan is named after the run goal unless it is FITNESS, then after the ride goal.
     */
    private fun title(r: PlanRequest, hasRide: Boolean, hasRun: Boolean): String {
        if (hasRun && !hasRide) return t(runGoalName(r.runGoal))
        if (hasRide && !hasRun) return t(PlanGenerator.goalName(r.goal))
        val name = if (r.runGoal != RunGoal.FITNESS) runGoalName(r.runGoal) else PlanGenerator.goalName(r.goal)
        return t("{0} (ride + run)", t(name))
    }

    private fun hint(r: PlanRequest, hasRide: Boolean, hasRun: Boolean): String =
        t(if (hasRun && (!hasRide || r.runGoal != RunGoal.FITNESS)) runGoalHint(r.runGoal) else PlanGenerator.goalHint(r.goal))

    /**
     * The list index is what Slot.key points to; each list has two entries, matching runKeyCount's
     * maximum of 2 keys.
     */
    internal fun runKeyCategories(goal: RunGoal, phase: Phase): List<String> {
        val base = phase == Phase.BASE
        val build = phase == Phase.BUILD
        return when (goal) {
            RunGoal.K5 -> when {
                base -> listOf(HILLS, TEMPO)
                build -> listOf(THRESHOLD, VO2)
                else -> listOf(VO2, THRESHOLD)
            }
            RunGoal.K10, RunGoal.DUATHLON, RunGoal.TRIATHLON -> if (base) listOf(HILLS, TEMPO) else listOf(THRESHOLD, VO2)
            RunGoal.HALF -> when {
                base -> listOf(STRIDES, TEMPO)
                build -> listOf(TEMPO, THRESHOLD)
                else -> listOf(THRESHOLD, TEMPO)
            }
            RunGoal.MARATHON -> if (base) listOf(STRIDES, TEMPO) else listOf(TEMPO, THRESHOLD)
            RunGoal.FITNESS -> when {
                base -> listOf(STRIDES, TEMPO)
                build -> listOf(TEMPO, HILLS)
                else -> listOf(THRESHOLD, TEMPO)
            }
        }
    }

    /** Początkujący zamiast długiego biegu dostaje opcje łatwe (run-walk). */
    private fun longOptions(beginnerRun: Boolean, late: Boolean): List<RunWorkout> {
        // Beginners get run-walk options even on the long-run day.
        if (beginnerRun) return easyOptions(beginnerRun, late)
        return longOptionsList
    }

    /**
     * Beginner options are run-walks, plus easy runs up to 35 minutes late in the plan.
     */
    private fun easyOptions(beginnerRun: Boolean, late: Boolean): List<RunWorkout> {
        if (!beginnerRun) return easyRuns
        val easy = if (late) easyRuns.filter { it.timedSeconds <= 35 * 60 } else emptyList()
        return ascending(runWalks + easy)
    }

    /**
     * Difficulty range per level; light weeks use the lower bound and other weeks move up through
     * the phase.
     */
    private fun levelRange(level: Level): Pair<Double, Double> = when (level) {
        Level.BEGINNER -> 0.0 to 0.5
        Level.INTERMEDIATE -> 0.2 to 0.8
        Level.ADVANCED -> 0.45 to 1.0
    }

    /** Suma sekund kroków × 10^8 podzielonych przez kwadrat procentu tempa; klucz sortowania treningów. */
    private fun score(w: RunWorkout): Long {
        var total = 0L
        for (step in w.steps) {
            // Slower steps weigh more: 600 s at 100% adds 6,000,000, at 50% it adds 24,000,000.
            total += step.seconds.toLong() * 100_000_000 / (step.pacePercent.toLong() * step.pacePercent)
        }
        return total
    }

    /**
     * Wybiera trening kategorii mieszczący się w czasie; poziom wskazuje pozycję
     * na liście posortowanej wg score, omijając treningi z listy avoid.
     */
    private fun runPick(
        category: String,
        minutes: Int,
        level: Double,
        avoid: Collection<String>,
        fits: (RunWorkout) -> Boolean,
    ): RunWorkout? {
        // Only workouts that pass fits, meaning they fit the weekly target with the long run
        // adjusted, are considered.
        val options = RunWorkouts.all.filter { it.category == category && fits(it) }
        val budget = minutes * 60
        // Preferred window is 70–100% of the budget, e.g. 2100–3000 s for 50 minutes. Otherwise it
        // keeps shorter workouts within 70% of the longest one under budget.
        var usable = options.filter { it.timedSeconds <= budget && it.timedSeconds >= minutes * 60 * 0.70 }
        if (usable.isEmpty()) {
            val shorter = options.filter { it.timedSeconds <= budget }
            if (shorter.isNotEmpty()) {
                val longest = shorter.maxOf { it.timedSeconds }
                usable = shorter.filter { it.timedSeconds >= longest * 0.70 }
            }
        }
        if (usable.isEmpty()) return null
        val sorted = usable.sortedWith(compareBy<RunWorkout> { score(it) }.thenBy { it.id })
        // Level picks a position on the score-sorted list: 0.5 across 5 options points at index 2.
        val base = PlanGenerator.roundEven(level.coerceIn(0.0, 1.0) * (sorted.size - 1))
        // Searches outward from base (base, base+1, base-1, …) for the first id not in avoid; if
        // every option is avoided, the base one is returned anyway.
        for (off in 0 until sorted.size) {
            for (i in listOf(base + off, base - off)) {
                if (i !in sorted.indices) continue
                val candidate = sorted[i]
                if (candidate.id !in avoid) return candidate
            }
        }
        return sorted[base]
    }
}
