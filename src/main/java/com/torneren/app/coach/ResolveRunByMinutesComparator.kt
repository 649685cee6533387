package com.torneren.app.coach

import com.torneren.app.workout.RunWorkout

import java.util.Comparator

/**
 * Orders runs by how far their duration, rounded to whole minutes, is from
 * the requested [minutes].
 */
internal class ResolveRunByMinutesComparator(
    private val threshold: Int,
    private val minutes: Int,
) : Comparator<RunWorkout> {
    override fun compare(left: RunWorkout, right: RunWorkout): Int {
        // Math.rint rounds halves to even, so 150 s counts as 2 minutes and 210 s as 4.
        return compareValues(
            kotlin.math.abs(Math.rint(left.duration(threshold) / 60.0).toInt() - minutes),
            kotlin.math.abs(Math.rint(right.duration(threshold) / 60.0).toInt() - minutes),
        )
    }
}
