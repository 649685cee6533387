package com.torneren.app.data

// A completed ride scored against a planned session. It counts as done at 80 percent or more.
data class Completion(val percent: Int, val durationPercent: Int, val intensityPercent: Int?, val ride: RideRecord) {
    /**
     * Only percent decides this; duration and intensity percents are not consulted.
     */
    val done get() = percent >= DONE_FROM
}
