package com.torneren.app.workout

/** One measured interval vs its prescription. */
data class IntervalItem(
    val number: Int,
    val seconds: Int,
    val target: Int,    // prescribed watts
    val actual: Int,    // measured avg watts (best-matching window)
    val percent: Int,   // actual as % of the prescription
    val avgHr: Int?,    // average HR over the matched window
)
