package com.torneren.app.data

import com.torneren.app.health.HealthRides
import com.torneren.app.workout.RunWorkout
import java.time.LocalDate

// ================= Training load =================

internal const val DONE_FROM = 80

/** Minimum duration, in seconds, for a ride to count toward training load or a workout completion. */
internal const val MIN_RIDE_SECONDS = 300

val RideRecord.rideDate: LocalDate
    get() {
        // A stored date that parses wins. Otherwise the start time is mapped in the device's
        // current zone, so the same ride can fall on another day if the zone changes.
        date?.let { runCatching { LocalDate.parse(it) }.getOrNull()?.let { return it } }
        return java.time.Instant.ofEpochSecond(startEpoch)
            .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
    }

/** Normalized Power for a ride, if positive — otherwise null (also for any other sport). */
val RideRecord.np: Int?
    get() = if (sport == "ride") summary.normalizedPower?.takeIf { it > 0 } else null

/**
 * Whether this activity counts toward training load: not simulated, and at least
 * [MIN_RIDE_SECONDS] long (runs count at any length).
 */
val RideRecord.hasDuration: Boolean
    get() = !simulated && summary.seconds >= (if (sport == "run") 1 else MIN_RIDE_SECONDS)

private fun RideRecord.runLoad(profile: Profile): RunLoad.Score? =
    RunLoad.score(summary.seconds, paceSecondsPerKm, gradePercent, summary.avgHr, profile)

/**
 * Training load of a ride at the current [ftp] — recomputed as FTP changes, never
 * frozen at save time. Runs use the run load score. Rides use NP where a source supplied it;
 * otherwise fall back to the imported activity's own summary TSS.
 *   NP path:  TSS = seconds * (NP / FTP)^2 / 36   (equals 100 * hours at NP == FTP)
 *   Summary:  TSS (only if no NP, and source was not our own screen recorder)
 *
 * Returns null for synthetic simulated rides, sources with no NP and no summary TSS
 * (so they don't pretend to carry load they don't), or an unusable FTP.
 */
fun RideRecord.tssAt(ftp: Int, profile: Profile = Profile()): Int? {
    if (simulated) return null
    if (sport == "run") return runLoad(profile)?.tss
    val np = this.np
    return when {
        np != null && ftp > 0 -> {
            val seconds = summary.seconds
            val intensity = np.toDouble() / ftp
            // For example, 3600 s at NP 200 with FTP 250 gives 3600 * 0.64 / 36 = 64. The same
            // hour at NP == FTP gives 100.
            Math.rint(seconds * Math.pow(intensity, 2.0) / 36).toInt()
        }
        // Rides from our own recorder with no NP get no load, even if a summary TSS is present.
        np == null && source != null && source != "torneren" -> summary.tss?.takeIf { it > 0 }
        else -> null
    }
}

/**
 * Drops simulated rides and collapses runs that are the same effort ([HealthRides.same]):
 * the run with the best load source, pace and grade data is kept (then the latest start,
 * then the lowest id), so load cannot double count.
 */
internal fun distinctRuns(rides: List<RideRecord>, profile: Profile): List<RideRecord> {
    val kept = mutableListOf<RideRecord>()
    rides.filter { !it.simulated && it.sport == "run" }
        .sortedWith(
            compareByDescending<RideRecord> { it.runLoadPriority(profile) }
                .thenByDescending { it.startEpoch }
                .thenBy { it.id }
        )
        .forEach { candidate ->
            if (kept.none { HealthRides.same(it, candidate) }) kept += candidate
        }
    val keep = kept.toSet()
    // Input order is kept. Only runs are deduplicated, so matching non-run rides all remain.
    return rides.filter { !it.simulated && (it.sport != "run" || it in keep) }
}

private fun RideRecord.runLoadPriority(profile: Profile): Int {
    val qualityRank = when (runLoad(profile)?.source) {
        "pace" -> 8
        "heart_rate" -> 4
        else -> 0
    }
    // The source rank dominates: 8 beats the best data bonus of 2 + 1. Pace and grade only break
    // ties within a source.
    return qualityRank + (if (paceSecondsPerKm != null) 2 else 0) + (if (gradePercent != null) 1 else 0)
}

/**
 * Full CTL/ATL/TSB series. Walks EVERY day — true
 * exponential decay (rest days are 0-TSS days), EWMA seeded at 0; TSB is shown as
 * yesterday's value (today's loading hasn't happened yet). Only the last [days]
 * days are returned, but they're computed over the full available history, so the
 * number is the real number.
 */
fun fitnessSeries(
    rides: List<RideRecord>,
    ftp: Int,
    today: java.time.LocalDate,
    days: Long,
    profile: Profile = Profile(),
): List<FitnessDay> {
    val perDay = rides.filter { it.hasDuration && it.rideDate <= today }
        .let { distinctRuns(it, profile) }
        .groupBy { it.rideDate }
        .mapValues { (_, dayRides) ->
            val scored = dayRides.map { it.sport to (it.tssAt(ftp, profile) ?: 0) }
            // Pairs each day's total TSS with its run-only TSS. Activities that can't be scored
            // add 0.
            scored.sumOf { it.second } to scored.filter { it.first == "run" }.sumOf { it.second }
        }
    // With no qualifying activity the result is empty, whatever [days] is.
    val earliest = perDay.keys.minOrNull() ?: return emptyList()
    // When days == 1 only today is returned. When days <= 0 the window starts after today and
    // nothing is returned.
    val windowStart = today.minusDays(days - 1)
    var ctl = 0.0; var atl = 0.0; var runCtl = 0.0; var runAtl = 0.0
    val out = mutableListOf<FitnessDay>()
    var day = earliest
    while (!day.isAfter(today)) {
        // Read before today's update, so the TSB shown for a day excludes that day's load.
        val tsb = ctl - atl
        val runTsb = runCtl - runAtl
        val (tss, runTss) = perDay[day] ?: (0 to 0)
        // 42-day and 7-day decay. From 0, a 100 TSS day lifts CTL to about 2.38 and ATL to about
        // 14.29.
        ctl += (tss - ctl) / 42.0
        atl += (tss - atl) / 7.0
        runCtl += (runTss - runCtl) / 42.0
        runAtl += (runTss - runAtl) / 7.0
        if (!day.isBefore(windowStart))
            out += FitnessDay(day, tss, ctl, atl, tsb, runTss, runCtl, runAtl, runTsb)
        day = day.plusDays(1)
    }
    return out
}

/** Best actual/planned completion of [workout] among the given rides. */
fun bestCompletion(workout: com.torneren.app.workout.Workout, rides: List<RideRecord>, ftp: Int): Completion? =
    rides.asSequence()
        .filter { !it.simulated && it.sport == workout.sport && it.summary.seconds >= MIN_RIDE_SECONDS }
        .map { ride ->
            val timePct = pct(ride.summary.seconds, workout.total.toDouble())
            val tss = ride.tssAt(ftp)
            val np = ride.np
            when {
                workout.rampTest -> Completion(
                    if (ride.summary.seconds >= 480) 100 else timePct,
                    timePct,
                    null,
                    ride,
                )
                np != null && tss != null && workout.tss > 0 && workout.intensityFactor > 0.0 -> Completion(
                    pct(tss, workout.tss.toDouble()),
                    timePct,
                    pct(np, workout.intensityFactor * ftp),
                    ride,
                )
                else -> Completion(timePct, timePct, null, ride)
            }
        }
        .maxByOrNull { it.percent }

/**
 * Completion percent and duration percent for one run against [planned], at the
 * [threshold] pace (300 when unset). Uses load when a threshold and [tss] are known;
 * otherwise falls back to duration.
 */
internal fun runPercent(planned: RunWorkout, seconds: Int, tss: Int?, threshold: Int?): Pair<Int, Int> {
    // Falls back to 300 s/km when no threshold pace is set.
    val pace = if (threshold != null && threshold > 0) threshold else 300
    val timePct = pct(seconds, planned.duration(pace).toDouble())
    val plannedTss = planned.load(pace)
    val governed = threshold != null && threshold > 0 && tss != null && plannedTss > 0
    // governed already ensures tss is non-null.
    return (if (governed) pct(tss!!, plannedTss.toDouble()) else timePct) to timePct
}

fun bestRunCompletion(
    workout: RunWorkout,
    rides: List<RideRecord>,
    profile: Profile,
): Completion? {
    val tp = profile.runProfile.thresholdPace
    return rides.asSequence()
        .filter { !it.simulated && it.sport == "run" && it.summary.seconds >= MIN_RIDE_SECONDS }
        .map { ride ->
            val (pct, timePct) = runPercent(workout, ride.summary.seconds, ride.tssAt(0, profile), tp)
            Completion(pct, timePct, null, ride)
        }
        .maxByOrNull { it.percent }
}

/**
 * Clamped to 0..200. For example, 90 of 60 planned gives 150, and 500 of 100 gives 200.
 */
private fun pct(actual: Int, planned: Double): Int =
    if (planned <= 0.0) 0 else Math.rint(actual / planned * 100).toInt().coerceIn(0, 200)
