package com.torneren.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Pure aggregation from raw Health Connect samples to daily wellness values:
 *  - HRV readings and nights count toward the morning they fall on; anything
 *    from 18:00 on counts toward the next day,
 *  - resting HR is the calendar day's resting-HR record, or, failing a
 *    plausible one, the 10th percentile of that morning's sleep heart rates,
 *  - asleep time sums the nights that end on that morning.
 */
object WellnessDays {

    /** One sleep session: when it ended, seconds asleep, and the heart-rate
     *  samples taken during it. */
    data class Night(
        val end: Instant,
        val asleepSecs: Int,
        val heartRates: List<Long>,
    )

    /** Morning of a date owns what happened before 18:00 of that date; a date's
     *  own evening ranks with the following morning. */
    fun morningOf(time: Instant, zone: ZoneId): LocalDate {
        val z = time.atZone(zone)
        /**
         * Hour 18 or later moves to the next date, so 18:00 counts toward tomorrow's morning and
         * 17:59 toward today's.
         */
        return if (z.hour >= 18) z.toLocalDate().plusDays(1) else z.toLocalDate()
    }

    fun restingFromSleep(samples: List<Long>): Int? {
        // Fewer than 20 sleep readings give no estimate.
        if (samples.size < 20) return null
        val sorted = samples.sorted()
        // The index rounds down: 20 samples give 19 / 10 = 1, the second-lowest reading, and 35
        // give index 3.
        return sorted[(sorted.size - 1) / 10].toInt() // 10th percentile
    }

    fun build(
        hrv: List<Pair<Instant, Double>>,
        resting: List<Pair<Instant, Long>>,
        nights: List<Night>,
        zone: ZoneId,
    ): List<WellnessDay> {
        val hrvByDate = hrv.groupBy({ (t, _) -> morningOf(t, zone) }, { (_, v) -> v })
        // Sorted by time, so the latest record of a calendar day wins.
        val restByDate = resting.sortedBy { it.first }
            .associate { it.first.atZone(zone).toLocalDate() to it.second }
        // Keyed by end time, so a night counts toward the morning it ends on, whenever it started.
        val nightsByDate = nights.groupBy { morningOf(it.end, zone) }

        val dates = (hrvByDate.keys + restByDate.keys + nightsByDate.keys).sorted()
        return dates.map { date ->
            val night = nightsByDate[date].orEmpty()
            // A recorded resting HR outside 25–150 counts as missing, and the sleep estimate is
            // used instead.
            WellnessDay(
                date = date.toString(),
                hrv = hrvByDate[date]?.average()?.takeIf { it > 0 },
                restingHr = restByDate[date]?.toInt()?.takeIf { it in 25..150 }
                    ?: restingFromSleep(night.flatMap { it.heartRates }),
                sleepSecs = night.sumOf { it.asleepSecs }.takeIf { it > 0 },
            )
        }.filter { it.hasData }
    }
}
