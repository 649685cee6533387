package com.torneren.app.plan

/** A race block starting [offset] days into the plan and lasting [days] days. */
data class RaceTraining(val offset: Int, val days: Int) {
    // Midpoint of the block's days that fall within [week], as a fraction of the block.
    fun progress(week: Int): Double {
        // Days of the block before this week clamp to 0; days after it clamp to days.
        val from = maxOf(0, week * 7 - offset)
        val toExclusive = minOf(days, (week + 1) * 7 - offset)
        // Example: offset 3, days 10, week 0 covers days 0 to 4, so (0 + 4) / 20 = 0.2.
        return (from + toExclusive) / (days * 2.0)
    }
}
