/*
 * Holds the runner settings that RunLoad.score reads; a null or non-positive thresholdPace makes
 * it fall back to heart-rate scoring.
 */
package com.torneren.app.data

data class RunProfile(
    val thresholdPace: Int? = null,
    val lthr: Int? = null,
    val maxTreadmillSpeed: Int = DEFAULT_TREADMILL_SPEED,
    val maxTreadmillIncline: Int = DEFAULT_TREADMILL_INCLINE,
) {
    companion object {
        const val DEFAULT_TREADMILL_SPEED = 100
        const val DEFAULT_TREADMILL_INCLINE = 6
        /**
         * Both default values fall inside these ranges.
         */
        val TREADMILL_SPEED_RANGE = 5..250
        val TREADMILL_INCLINE_RANGE = 0..20
    }
}
