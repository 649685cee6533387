package com.torneren.app.health

import java.time.Instant

/** A session from Health Connect with whatever streams it carries. */
data class HcSession(
    val id: String,
    val start: Instant,
    val end: Instant,
    val title: String?,
    val app: String,
    val heartRate: List<Pair<Instant, Int>> = emptyList(),
    val power: List<Pair<Instant, Double>> = emptyList(),
    val cadence: List<Pair<Instant, Double>> = emptyList(),
    val distanceM: Double? = null,
    val elevationM: Double? = null,
    val sport: String = "ride",
    val treadmill: Boolean = false,
)
