package com.torneren.app.workout

/**
 * When start equals end, the step holds one constant target.
 */
data class Step(
    val duration: Int,
    val start: Double,   // target at the start of the step (differs from end for a ramp)
    val end: Double,
    val free: Boolean = false,
)
