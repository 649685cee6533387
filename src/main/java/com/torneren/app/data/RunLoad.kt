package com.torneren.app.data

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Running load math: pace and heart-rate zone cuts, estimated threshold HR,
 * run TSS and pace formatting.
 */
object RunLoad {
    /**
     * Pace is in seconds, so faster zones get smaller cuts. Dividing puts the slower cuts above
     * threshold: 300 gives 352, 333, 315, 300, 283.
     */
    fun paceZoneCuts(threshold: Int): List<Int> =
        listOf(0.85, 0.90, 0.95, 1.00, 1.06).map { floor(threshold / it).toInt() }

    /**
     * Ceil keeps each cut at or above its exact share: 170 gives 136, 152, 162, 170, 181.
     */
    fun hrZoneCuts(threshold: Int): List<Int> =
        listOf(0.80, 0.89, 0.95, 1.00, 1.06).map { ceil(threshold.toDouble() * it).toInt() }

    /** lthr if set, else 85% of heart-rate reserve above resting HR, else null. */
    fun thresholdHr(lthr: Int?, maxHr: Int, restingHr: Int): Int? = when {
        lthr != null && lthr > 0 -> lthr
        // Max 190 and resting 50 give 50 + 140×0.85 = 169.
        maxHr > restingHr -> (restingHr + (maxHr - restingHr) * 0.85).roundToInt()
        else -> null
    }

    data class Score(val tss: Int, val source: String)

    /**
     * Load for a timed session. Pace is used when both the pace and the profile's
     * threshold pace are usable; otherwise the average HR is scored against the
     * threshold HR. Returns null when neither is available.
     */
    fun score(seconds: Int, pace: Double?, grade: Double?, avgHr: Int?, profile: Profile): Score? {
        if (seconds <= 0) return null
        val thr = profile.runProfile.thresholdPace

        if (pace != null && pace.isFinite() && pace > 0 && thr != null && thr > 0) {
            return Score(scoreTss(seconds, paceIntensity(thr, pace, grade)), "pace")
        }
        val rest = profile.restingHr
        val lthr = thresholdHr(profile.runProfile.lthr, profile.maxHr, rest)
        /**
         * Both values must exceed resting HR so the ratio stays positive.
         */
        if (lthr != null && lthr > rest && avgHr != null && avgHr > rest) {
            val intensity = ((avgHr - rest).toDouble() / (lthr - rest)).coerceAtMost(1.2)
            return Score(scoreTss(seconds, intensity), "heart_rate")
        }
        return null
    }

    // hours × intensity² × 100
    private fun scoreTss(seconds: Int, intensity: Double): Int =
        (seconds * intensity * intensity / 36).roundToInt()

    /**
     * Threshold pace over actual pace, scaled by (1 + 0.045×grade) with the grade
     * clamped to -10..20, capped at 1.5.
     */
    fun paceIntensity(threshold: Int, pace: Double, grade: Double?): Double {
        val factor = if (grade == null || !grade.isFinite()) 1.0
            else 1.0 + 0.045 * grade.coerceIn(-10.0, 20.0)
        return (threshold / pace * factor).coerceAtMost(1.5)
    }

    fun parsePace(text: String): Int? {
        val m = Regex("^([0-9]{1,2}):([0-5][0-9])$").matchEntire(text.trim()) ?: return null
        val secs = m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
        return if (secs in 120..1200) secs else null
    }

    fun paceText(pace: Double?): String {
        if (pace == null || !pace.isFinite() || pace <= 0) return "—"
        // Rounding before splitting keeps the seconds below 60, so 299.6 shows as 5:00.
        val s = pace.roundToInt()
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }
}
