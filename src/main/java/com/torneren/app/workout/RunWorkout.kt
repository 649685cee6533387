/*
 * Holds a workout's texts and steps and sums per-step figures for one threshold pace. Duration is
 * rounded to whole seconds, distance stays unrounded kilometres, and load is rounded to an
 * integer.
 */
package com.torneren.app.workout

import com.torneren.app.data.RunLoad
import kotlin.math.roundToInt

data class RunWorkout(
    val id: String,
    val sport: String,
    val category: String,
    val name: String,
    val namePl: String,
    val description: String,
    val descriptionPl: String,
    val steps: List<RunStep>,
) {
    /**
     * Raw sums of step fields, independent of any threshold pace.
     */
    val timedSeconds: Int = steps.sumOf { it.seconds }
    val fixedMeters: Int = steps.sumOf { it.meters }

    fun duration(thresholdPaceSeconds: Int): Int =
        steps.sumOf { it.duration(thresholdPaceSeconds) }.roundToInt()

    fun distance(thresholdPaceSeconds: Int): Double =
        steps.sumOf { it.distance(thresholdPaceSeconds) }

    /** Load = Σ(duration in hours) × intensity² × 100 */
    fun load(thresholdPaceSeconds: Int): Int =
        steps.sumOf { step ->
            val intensity = RunLoad.paceIntensity(thresholdPaceSeconds, step.pace(thresholdPaceSeconds), step.grade.toDouble())
            // Dividing seconds by 36 equals hours times 100, e.g. 3600 s at intensity 1.0 adds
            // 100.
            step.duration(thresholdPaceSeconds) * intensity * intensity / 36
        }.roundToInt()
}
