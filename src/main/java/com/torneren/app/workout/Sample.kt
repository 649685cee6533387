package com.torneren.app.workout

/** One recorded telemetry sample at position [pos]. */
data class Sample(val pos: Int, val power: Int?, val hr: Int?, val cadence: Int?, val distance: Double)
