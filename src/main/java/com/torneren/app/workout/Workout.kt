package com.torneren.app.workout

import java.io.File
import kotlin.math.max
import kotlin.math.pow

/**
 * @param family empty for imported files
 * @param sport the activity sport the workout is meant for
 */
data class Workout(
    val name: String,
    val description: String,
    val steps: List<Step>,
    val file: File? = null,
    val category: String = MY_WORKOUTS,
    val rampTest: Boolean = false,
    val family: String = "",
    val sport: String = "ride",
) {
    companion object {
        const val MY_WORKOUTS = "My workouts"
    }

    val total: Int = steps.sumOf { it.duration }

    /** Intensity Factor: fourth-power mean of the 30 s rolling average of the per-second targets. */
    val intensityFactor: Double by lazy {
        val watts = DoubleArray(total)
        var k = 0
        for (s in steps) {
            // Free-riding has no target; a nominal 0.60 stands in for it
            for (i in 0 until s.duration) watts[k++] = if (s.free) 0.6 else s.start + (s.end - s.start) * i / s.duration
        }
        var sum30 = 0.0
        var sum = 0.0
        var kept = 0
        for (i in watts.indices) {
            sum30 += watts[i]
            if (i >= 30) sum30 -= watts[i - 30]
            if (i >= 29) {
                val avg = sum30 / 30
                sum += avg * avg * avg * avg
                kept++
            }
        }
        when {
            kept > 0 -> (sum / kept).pow(0.25)
            watts.isEmpty() -> 0.0
            else -> watts.average()
        }
    }

    val tss: Int by lazy { Math.round(total / 3600.0 * intensityFactor * intensityFactor * 100).toInt() }
    /** Peak target power, free-riding steps excluded. */
    val peak: Double = steps.filter { !it.free }.maxOfOrNull { max(it.start, it.end) } ?: 0.0
}
