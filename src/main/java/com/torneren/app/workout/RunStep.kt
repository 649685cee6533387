/*
 * Models one workout step as either timed or fixed-distance, deriving pace, duration and distance
 * from a threshold pace.
 */
package com.torneren.app.workout

data class RunStep(
    val seconds: Int,
    val meters: Int,
    val pacePercent: Int,
    val grade: Int,
    val kind: String,
) {
    fun pace(thresholdPaceSeconds: Int): Double = pacePercent * thresholdPaceSeconds / 100.0
    /**
     * Zero meters marks a timed step; otherwise seconds are kilometres times pace, e.g. 1000 m at
     * 330 gives 330.
     */
    fun duration(thresholdPaceSeconds: Int): Double =
        if (meters == 0) seconds.toDouble() else meters * pace(thresholdPaceSeconds) / 1000
    fun distance(thresholdPaceSeconds: Int): Double =
        if (meters == 0) seconds / pace(thresholdPaceSeconds) else meters / 1000.0
}
