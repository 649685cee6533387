/*
 * Checks that the built-in cycling and running workout libraries load, that every listed category
 * and family has at least one workout, and that every cycling description has a Polish
 * translation.
 */
package com.torneren.app.workout

import com.torneren.app.Tr
import com.torneren.app.t
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WorkoutLibraryTest {
    /**
     * Switches back to English after the test, since the test sets Polish.
     */
    @After fun english() = Tr.setLanguage("en")

    @Test
    fun builtInCyclingAndRunningLibrariesLoad() {
        val rides = WorkoutLibrary.all
        // Every declared category must have at least one workout. The category is the failure
        // message.
        for (category in WorkoutLibrary.categories) assertTrue(category, rides.any { it.category == category })
        assertTrue(WorkoutLibrary.find("Ramp Test")!!.rampTest)
        for (name in listOf("Endurance 30", "Recovery Spin 20")) assertEquals(name, WorkoutLibrary.find(name)?.name)
        for (family in listOf("steady", "recovery", "waves", "progressive", "sprints", "tempofinish"))
            assertTrue(family, rides.any { it.family == family })
        // All cycling workouts are rides with a positive total length.
        assertTrue(rides.all { it.sport == "ride" && it.total > 0 })

        val runs = RunWorkouts.all
        for (id in listOf("run-walk-6x30", "recovery-15", "test-30-min")) assertEquals(id, RunWorkouts.find(id)?.id)
        assertTrue(runs.any { it.id.startsWith("easy-") })
        for (category in listOf("Easy running", "Long runs", "Tempo runs", "Threshold runs", "VO2max runs",
            "Hill repeats", "Strides", "Run-walk", "Running tests"))
            assertTrue(category, runs.any { it.category == category })

        // Every built-in description has its Polish form in TrPl.
        Tr.setLanguage("pl")
        // A description equal to its translation means the Polish entry is missing.
        for (w in rides) assertNotEquals(w.description, t(w.description))
    }
}
