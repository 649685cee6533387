package com.torneren.app.coach

import com.torneren.app.workout.RunWorkout

import java.util.Comparator

internal class ResolveRunSecondTieBreakComparator(
    private val previous: Comparator<RunWorkout>,
) : Comparator<RunWorkout> {
    override fun compare(left: RunWorkout, right: RunWorkout): Int {
        val primary = previous.compare(left, right)
        // Same fallback as ResolveRunTieBreakComparator: ties under previous are ordered by
        // ascending id.
        return if (primary != 0) primary else compareValues(left.id, right.id)
    }
}
