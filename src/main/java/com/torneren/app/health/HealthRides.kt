package com.torneren.app.health

import com.torneren.app.data.FeelRepo
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Profile
import com.torneren.app.data.RideRecord
import com.torneren.app.data.RunLoad
import com.torneren.app.workout.Summary
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Adapt what Health Connect handed us into app rides: cycling with power
 * derives TSS from the measured NP (60 min at FTP ≈ 100); cycling without it
 * derives a heart-rate TSS when heart rate is known; running derives load from
 * pace and heart rate; other rides accrue a low per-hour default.
 */
object HealthRides {
    const val SOURCE = "healthconnect"

    /** TSS per hour when only time is known. */
    const val TSS_PER_HOUR_BY_TIME = 40

    /** Share of the heart-rate reserve taken as threshold when no LTHR is configured. */
    const val THRESHOLD_RESERVE = 0.85

    /** Rides shorter than this are skipped. */
    const val MIN_SECONDS = 300

    /** hc-<id> keeping only letters, digits and dashes, at most 80 of them. */
    fun rideId(session: HcSession): String =
        "hc-" + session.id.filter { it.isLetterOrDigit() || it == '-' }.take(80)

    /** Step-filled per-second power for the session window. */
    private fun perSecond(samples: List<Pair<Instant, Double>>, start: Instant, end: Instant): DoubleArray {
        // A session ending before it starts gets an empty array.
        val seconds = max(0L, end.epochSecond - start.epochSecond).toInt()
        val out = DoubleArray(seconds)
        // Samples outside [start, end) are dropped, so every `from` falls within the array.
        val inSession = samples.filter { (t, _) -> !t.isBefore(start) && t.isBefore(end) }
            .sortedBy { (t, _) -> t }
        for (i in inSession.indices) {
            val (t, w) = inSession[i]
            val from = (t.epochSecond - start.epochSecond).toInt()
            // The last sample has no successor, so it fills only its own second.
            val to = if (i + 1 < inSession.size) (inSession[i + 1].first.epochSecond - start.epochSecond).toInt() else from + 1
            // One sample fills at most ten seconds, so one reading cannot blanket the ride.
            for (s in from until min(min(to, from + 10), seconds)) out[s] = w
        }
        return out
    }

    /** 30-second-rolling normalized power, the standard definition. */
    fun normalizedPower(watts: DoubleArray): Double {
        if (watts.isEmpty()) return 0.0
        // Under 30 seconds there is no full window, so the plain average is used.
        if (watts.size < 30) return watts.average()
        var sum30 = 0.0
        for (i in 0 until 30) sum30 += watts[i]
        var sum4 = 0.0
        var n = 0
        // Runs size − 29 times, once per full 30-second window. The window moves only after it is
        // counted, so the last window is included and no index past the end is read.
        for (i in 30..watts.size) {
            sum4 += (sum30 / 30).pow(4)
            n++
            if (i < watts.size) sum30 += watts[i] - watts[i - 30]
        }
        return (sum4 / n).pow(0.25)
    }

    /** hrTSS = 100 * hours * IF^2, IF being the used heart-rate reserve over the threshold reserve, capped at 1.2. */
    fun hrTss(seconds: Int, avgHr: Int, maxHr: Int, restingHr: Int, lthr: Int? = null): Int {
        // An average at or below resting, or a max not above resting, gives 0. This also keeps the
        // divisors positive.
        if (maxHr <= restingHr || avgHr <= restingHr) return 0
        // LTHR is used only when it is above resting and not above max. Otherwise, with resting
        // 50, max 190 and average 145: 95 / 140 / 0.85 ≈ 0.80, so one hour ≈ 64.
        val intensity = if (lthr != null && lthr in (restingHr + 1)..maxHr) {
            (avgHr - restingHr).toDouble() / (lthr - restingHr)
        } else {
            (avgHr - restingHr).toDouble() / (maxHr - restingHr) / THRESHOLD_RESERVE
        }
        val capped = min(1.2, intensity)
        // The cap limits heart-rate load to 144 per hour.
        return (seconds / 3600.0 * capped * capped * 100).roundToInt()
    }

    /** Convert one session; second element is what the load is based on. */
    fun toRide(s: HcSession, profile: Profile, zone: ZoneId = ZoneId.systemDefault()): Pair<RideRecord, LoadFrom> {
        val seconds = max(0L, s.end.epochSecond - s.start.epochSecond).toInt()
        val watts = if (s.sport == "ride") perSecond(s.power, s.start, s.end) else DoubleArray(0)
        // Power counts only when enough seconds are non-zero: min(60, seconds/10), at least 1. A
        // 300 s ride needs 30 such seconds; anything from 600 s up needs 60.
        val hasPower = watts.count { it > 0.0 } >= min(60, max(1, seconds / 10))
        val np = if (hasPower) normalizedPower(watts).roundToInt() else 0
        val avgPower = if (hasPower) watts.average().roundToInt() else 0

        val hrValues = s.heartRate
            .filter { (t, bpm) -> !t.isBefore(s.start) && t.isBefore(s.end) && bpm in 30..240 }
            .map { it.second }
        val avgHr = if (hrValues.isNotEmpty()) hrValues.average().roundToInt() else null

        val cadValues = s.cadence
            .filter { (t, rpm) -> !t.isBefore(s.start) && t.isBefore(s.end) && rpm > 0.0 }
            .map { it.second }

        val distanceM = s.distanceM
            ?.takeIf { it > 0.0 && it.isFinite() }
        val paceSecondsPerKm = distanceM?.let { meters ->
            if (seconds > 0) seconds * 1000.0 / meters else null
        }
        // Grade is elevation over distance, for treadmill runs only: 50 m over 5000 m is 1.0%.
        val gradePercent = if (s.sport == "run" && s.treadmill && distanceM != null) {
            s.elevationM?.takeIf { it.isFinite() && it > 0.0 }?.let { 100.0 * it / distanceM }
        } else null
        val runLoadScore = if (s.sport == "run") {
            RunLoad.score(
                seconds = seconds,
                pace = paceSecondsPerKm,
                grade = gradePercent,
                avgHr = avgHr,
                profile = profile,
            )
        } else null
        // Heart-rate TSS is computed only for rides where power gave no NP.
        val byHr = if (s.sport == "ride" && np == 0 && avgHr != null) {
            hrTss(seconds, avgHr, profile.maxHr, profile.restingHr, profile.cyclingLthr)
        } else 0
        val (tss, loadFrom) = if (s.sport == "run") {
            val runTss = runLoadScore?.tss ?: 0
            val runLoadFrom = when (runLoadScore?.source) {
                "pace" -> LoadFrom.PACE
                "heart_rate" -> LoadFrom.HEART_RATE
                else -> LoadFrom.NONE
            }
            runTss to runLoadFrom
        } else when {
            // Sixty minutes at FTP gives 100: 3600 × 1² / 36. At NP 0.9 × FTP, 3600 s gives 3600 ×
            // 0.81 / 36 = 81.
            np > 0 -> (seconds * (np.toDouble() / profile.ftp).pow(2) / 36).roundToInt() to LoadFrom.POWER
            byHr > 0 -> byHr to LoadFrom.HEART_RATE
            else -> (seconds / 3600.0 * TSS_PER_HOUR_BY_TIME).roundToInt() to LoadFrom.TIME
        }

        val summary = Summary(
            seconds = seconds,
            avgPower = avgPower,
            normalizedPower = np,
            maxPower = if (hasPower) watts.max().roundToInt() else 0,
            avgHr = avgHr,
            maxHr = hrValues.maxOrNull(),
            avgCadence = if (cadValues.isNotEmpty()) cadValues.average().roundToInt() else null,
            kj = if (hasPower) (watts.sum() / 1000).roundToInt() else 0,
            tss = tss,
            distanceKm = distanceM?.let { (it / 100).roundToInt() / 10.0 } ?: 0.0,
        )

        return RideRecord(
            id = rideId(s),
            title = s.title?.takeIf { it.isNotBlank() }?.take(200) ?: if (s.sport == "run") "Run" else "Ride",
            startEpoch = s.start.epochSecond,
            summary = summary,
            uploaded = false,
            source = SOURCE,
            app = s.app,
            date = s.start.atZone(zone).toLocalDate().toString(),
            loadFrom = loadFrom.name.lowercase(),
            elevationM = s.elevationM?.roundToInt(),
            sport = s.sport,
            paceSecondsPerKm = if (s.sport == "run") paceSecondsPerKm else null,
            gradePercent = gradePercent,
        ) to loadFrom
    }

    /** Convert, dedupe and save the sessions; runs are merged with their stored copies. */
    internal fun importInto(sessions: List<HcSession>, profile: Profile, history: HistoryRepo, feels: FeelRepo) {
        val dismissed = history.dismissed // ids the rider removed — never return
        for (ride in pick(
            sessions.map { toRide(it, profile).first }.filter { it.sport == "ride" },
            history.trainingRides,
            dismissed,
        )) {
            // A row already stored with the same id and sport is never overwritten.
            if (history.rides.none { it.id == ride.id && it.sport == ride.sport }) history.save(ride)
        }
        for (ride in sessions.map { toRide(it, profile).first }
            .filter { it.sport == "run" && it.summary.seconds > 0 && it.id !in dismissed }
            .sortedByDescending(::runRank)) {
            val stored = history.rides
                .filter { it.source == SOURCE && it.sport == "run" && (it.id == ride.id || same(it, ride)) }
            val best = stored.maxByOrNull(::runRank)
            // A stored row wins ties; the new run replaces it only with a strictly higher rank.
            val base = best?.takeIf { runRank(ride) <= runRank(it) } ?: ride
            val candidates = listOf(base, ride) + stored
            // Pace and grade come from one record, so they always stay paired.
            val load = candidates.firstOrNull {
                it.paceSecondsPerKm != null && it.gradePercent != null
            } ?: candidates.firstOrNull { it.paceSecondsPerKm != null }
            // Average and max heart rate come from the same record.
            val hr = candidates.firstOrNull { it.summary.avgHr != null }
            val merged = base.copy(
                paceSecondsPerKm = load?.paceSecondsPerKm,
                gradePercent = load?.gradePercent,
                summary = base.summary.copy(
                    distanceKm = (load?.summary ?: base.summary).distanceKm,
                    avgHr = hr?.summary?.avgHr,
                    maxHr = hr?.summary?.maxHr,
                ),
            )
            // Data-class equality skips rewriting a row that the merge left unchanged.
            if (merged != best) {
                val score = RunLoad.score(
                    seconds = merged.summary.seconds,
                    pace = merged.paceSecondsPerKm,
                    grade = merged.gradePercent,
                    avgHr = merged.summary.avgHr,
                    profile = profile,
                )
                // Load is rescored from the merged fields, not carried over from either source.
                history.save(merged.copy(
                    summary = merged.summary.copy(tss = score?.tss ?: 0),
                    loadFrom = score?.source ?: LoadFrom.NONE.name.lowercase(),
                ))
            }
            // Stored copies other than the merged row are dropped; the rider's
            // feel moves onto the merged row when it has none yet.
            for (extra in stored.filter { it.id != merged.id }) {
                // The extra copy's feel is deleted either way, so it is kept only by moving it
                // here.
                if (feels.of(merged.id) == null) {
                    feels.of(extra.id)?.let { feels.set(merged.id, it.rpe, it.note) }
                }
                feels.remove(extra.id)
                history.delete(extra)
            }
        }
    }

    /**
     * Pace (4) outweighs grade plus heart rate (3), so a run with pace always ranks higher.
     */
    private fun runRank(run: RideRecord): Int =
        (if (run.paceSecondsPerKm != null) 4 else 0) +
            (if (run.gradePercent != null) 2 else 0) +
            (if (run.summary.avgHr != null) 1 else 0)

    /** Trust order: app rides, then measured imports, then heart rate only, then the rest. */
    fun rank(r: RideRecord): Int = when {
        // A ride with no source counts as an app ride.
        r.source == null || r.source == "torneren" -> 4
        (if (r.sport == "run") (r.paceSecondsPerKm ?: 0.0) > 0.0 else r.summary.normalizedPower > 0) -> 3
        r.summary.avgHr != null -> 2
        else -> 1
    }

    /** Same sport and started within two minutes, or overlapping by at least half the shorter one. */
    fun same(a: RideRecord, b: RideRecord): Boolean {
        if (a.sport != b.sport) return false
        // Starts under 120 s apart match whatever the durations.
        if (abs(a.startEpoch - b.startEpoch) < 120) return true
        val endA = a.startEpoch + a.summary.seconds
        val endB = b.startEpoch + b.summary.seconds
        val overlap = min(endA, endB) - max(a.startEpoch, b.startEpoch)
        // A 60-minute and a 20-minute ride overlapping by 10 minutes match, since 10 ≥ 20 × 0.5.
        // The overlap > 0 check stops two zero-length rides from matching.
        return overlap > 0 && overlap >= min(a.summary.seconds, b.summary.seconds) * 0.5
    }

    fun pick(candidates: List<RideRecord>, existing: List<RideRecord>, dismissed: Set<String>): List<RideRecord> {
        val selected = mutableListOf<RideRecord>()
        // Rides must reach MIN_SECONDS; runs need only one second.
        for (r in candidates.filter {
            it.summary.seconds >= (if (it.sport == "run") 1 else MIN_SECONDS) && it.id !in dismissed
        }.sortedWith(compareByDescending<RideRecord> { rank(it) }.thenBy { it.startEpoch })) {
            // Duplicates within this batch: the first in rank order wins.
            if (selected.any { same(it, r) }) continue
            // Only a stored record with a different id and an equal or higher rank blocks the
            // candidate. The same id never blocks.
            if (existing.none { it.id != r.id && same(it, r) && rank(it) >= rank(r) }) selected.add(r)
        }
        return selected
    }
}
