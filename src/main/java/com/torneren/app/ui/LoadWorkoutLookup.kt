/*
 * Exposes the view model's findWorkout as a function from a name to an optional workout.
 */
package com.torneren.app.ui

import com.torneren.app.AppViewModel
import com.torneren.app.workout.Workout

internal class LoadWorkoutLookup(
    private val model: AppViewModel,
) : (String) -> Workout? {
    override fun invoke(name: String): Workout? = model.findWorkout(name)
}
