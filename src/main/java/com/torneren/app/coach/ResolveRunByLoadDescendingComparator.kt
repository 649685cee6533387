package com.torneren.app.coach

import com.torneren.app.workout.RunWorkout

import java.util.Comparator

/**
 * Orders runs by load at [threshold], highest first.
 */
internal class ResolveRunByLoadDescendingComparator(private val threshold: Int) : Comparator<RunWorkout> {
    /**
     * The arguments are swapped so a higher load sorts first. Equal loads return 0.
     */
    override fun compare(left: RunWorkout, right: RunWorkout): Int =
        compareValues(right.load(threshold), left.load(threshold))
}
