package com.torneren.app.coach

import com.torneren.app.workout.RunWorkout

import java.util.Comparator

internal class ResolveRunTieBreakComparator(
    private val previous: Comparator<RunWorkout>,
) : Comparator<RunWorkout> {
    override fun compare(left: RunWorkout, right: RunWorkout): Int {
        val primary = previous.compare(left, right)
        // Ascending id decides the order only when previous reports a tie.
        return if (primary != 0) primary else compareValues(left.id, right.id)
    }
}
