package com.torneren.app.workout

/**
 * hits only counts entries of items, so it never exceeds total.
 */
data class IntervalSummary(
    val hits: Int,              // intervals at or above their hit threshold
    val total: Int,
    val faded: Boolean,         // last rep at least 5 points below the first
    val items: List<IntervalItem>,
)
