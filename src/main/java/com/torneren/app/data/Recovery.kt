package com.torneren.app.data

import java.time.LocalDate

/**
 * Recovery is what your own data says vs your own normal: the latest
 * reported day against the mean of up to seven days before it. At least
 * three values are needed for a normal. No data → no verdict.
 */
data class Recovery(
    val date: LocalDate,
    val day: WellnessDay,
    val hrvNormal: Double?,
    val restingNormal: Double?,
    val sleepNormal: Double?,
) {
    /** Three signals, any one of them enough. */
    val lowSignal: Boolean
        get() {
            // Example: an HRV normal of 50 flags below 45; a resting normal of 52 flags 57 and
            // above.
            val hrvLow = day.hrv != null && hrvNormal != null &&
                day.hrv < hrvNormal * 0.9
            val hrHigh = day.restingHr != null && restingNormal != null &&
                day.restingHr > restingNormal + 4
            // under six hours of sleep
            val shortSleep = day.sleepSecs != null && day.sleepSecs < 21600
            return hrvLow || hrHigh || shortSleep
        }

    companion object {
        fun of(days: List<WellnessDay>, today: LocalDate): Recovery? {
            val clean = days.filter { it.hasData }.sortedBy { it.date }
            val latest = clean.lastOrNull() ?: return null
            // An unparseable date gives no verdict rather than throwing.
            val date = runCatching { LocalDate.parse(latest.date) }.getOrNull()
                ?: return null
            // the latest day may be at most two days old
            if (date < today.minusDays(2)) return null
            // Only days strictly before the latest count, so a day never sets its own normal.
            val ref = clean.filter { it.date < latest.date }.takeLast(7)
            // Fewer than three values yields null, which turns that signal off.
            fun avg(pick: (WellnessDay) -> Double?): Double? =
                ref.mapNotNull(pick).takeIf { it.size >= 3 }?.average()
            return Recovery(
                date, latest,
                avg { it.hrv },
                avg { it.restingHr?.toDouble() },
                avg { it.sleepSecs?.toDouble() },
            )
        }
    }
}
