package com.torneren.app.ble

import kotlin.math.floor

/** One axis of the treadmill's supported range: min, max and step. */
data class TreadmillRange(val min: Int, val max: Int, val step: Int) {

    // Clamps the value into [min, min(max, limit)] and snaps it down to a step;
    // null when the limit lies below the minimum.
    fun target(value: Double, limit: Int): Int? {
        val hi = minOf(max, limit)
        if (hi < min) return null
        val clamped = floor(value).toInt().coerceIn(min, hi)
        // Rounds down to a step counted from min. With min 10 and step 5, a value of 23.7 floors
        // to 23 and gives 20.
        return min + (clamped - min) / step * step
    }
}
