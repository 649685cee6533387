package com.torneren.app.workout

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * "How did the intervals go" — post-workout interval grading: measured average
 * per effort segment vs the prescribed watts, hit = at least 85% for efforts
 * under a minute, 93% otherwise; fade = the last rep well below the first.
 */
object Intervals {
    /**
     * Halves round to even, so 92.5 gives 92 and 93.5 gives 94.
     */
    private fun round(x: Double) = Math.rint(x).toInt()

    /**
     * @param hr per-second heart rate, same index space as [power]
     * @param exact true when [power] is indexed from the workout's t=0: every
     * window is searched within 20 s of where it is expected. Otherwise the
     * first window may sit up to 420 s off, and each later one up to 150 s.
     * @param positions slice mode: the caller passes the workout-second of
     * every entry, and segments match by exact position (all their seconds
     * present) instead of trusting the index space.
     */
    fun summary(
        workout: Workout,
        power: List<Int>,
        hr: List<Int>,
        ftp: Int,
        exact: Boolean = true,
        positions: List<Int>? = null,
    ): IntervalSummary? {
        // Ramp tests, a non-positive FTP and fewer than 60 power samples give no summary.
        if (workout.rampTest || ftp <= 0 || power.size < 60) return null

        /**
         * Effort segments worth grading: long enough to mean something and holding
         * a steady target (drifting ramps have no single number to hit).
         */
        data class Planned(val start: Int, val seconds: Int, val target: Double)

        val planned = buildList {
            var t = 0
            for (s in workout.steps) {
                // This is the midpoint of a near-flat step: 0.90 to 0.94 grades as 0.92, and a
                // spread of 0.06 or more is skipped.
                val target = (s.start + s.end) / 2
                if (!s.free && s.duration >= 15 && target >= 0.76 &&
                    abs(s.start - s.end) < 0.06
                ) add(Planned(t, s.duration, target))
                t += s.duration
            }
        }
        if (planned.isEmpty()) return null

        // prefix[i] is the sum of the first i samples, so any window sum costs one subtraction;
        // Long keeps long rides from overflowing.
        val prefix = LongArray(power.size + 1).also {
            for (i in power.indices) it[i + 1] = it[i] + power[i]
        }
        val items = mutableListOf<IntervalItem>()
        // Chain the window search: each effort is looked for relative to where
        // the last one actually held, and never before it ended.
        var drift = 0
        var chainLo = 0
        var slack = if (exact) 20 else 420
        // Slice mode: index into [positions], advanced segment by segment.
        var cursor = 0
        for (p in planned) {
            var lo = max(chainLo, p.start + drift - slack)
            // When fewer samples remain than the segment lasts, hi drops below lo and the item
            // reads 0 W.
            var hi = min(power.size - p.seconds, p.start + drift + slack)
            if (positions != null) {
                val end = p.start + p.seconds
                while (cursor < positions.size && positions[cursor] < p.start) cursor++
                lo = cursor
                while (cursor < positions.size && positions[cursor] < end) cursor++
                hi = cursor - p.seconds
                // No seconds, or a hole in the record: no trustworthy reading for this segment.
                if (lo == cursor || positions[lo] != p.start || positions[cursor - 1] != end - 1) {
                    hi = lo - 1
                }
            }
            // Best window: the highest sum, the earliest one on ties.
            var best = -1; var bestSum = -1L
            for (s in lo..hi) {
                val sum = prefix[s + p.seconds] - prefix[s]
                if (sum > bestSum) { bestSum = sum; best = s }
            }
            val actual = if (best < 0) 0 else round(bestSum.toDouble() / p.seconds)
            val target = round(p.target * ftp)
            // With a target of 230 W and an actual of 214 W, this is 93.
            val pct = if (target > 0) round(actual * 100.0 / target) else 0
            val windowHr = if (best < 0) emptyList()
                      else (best until best + p.seconds).mapNotNull { hr.getOrNull(it)?.takeIf { v -> v > 0 } }
            items += IntervalItem(
                items.size + 1, p.seconds, target, actual, pct,
                if (windowHr.isEmpty()) null else round(windowHr.average()),
            )
            if (positions == null && best >= 0) { drift = best - p.start; chainLo = best + p.seconds }
            slack = if (exact) 20 else 150
        }
        val hits = items.count { it.percent >= if (it.seconds < 60) 85 else 93 }
        val faded = items.size >= 3 && items.last().percent <= items.first().percent - 5
        return IntervalSummary(hits, items.size, faded, items)
    }
}
