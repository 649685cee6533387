package com.torneren.app.workout

data class Summary(
    val seconds: Int,
    val avgPower: Int,
    val normalizedPower: Int,
    val maxPower: Int,
    val avgHr: Int?,
    val maxHr: Int?,
    val avgCadence: Int?,
    val kj: Int,
    val tss: Int,
    val distanceKm: Double,
    /** Breakdown by power zone, or null when not available. */
    val powerZones: List<Int>? = null,
    /** Breakdown by heart-rate zone, or null when not available. */
    val hrZones: List<Int>? = null,
    /** Per-interval detail, or null when not available. */
    val intervals: IntervalSummary? = null,
)
