/*
 * Turns the bundled workouts JSON into Workout objects with their steps, once, when the object is
 * first used, and indexes them by name for lookup. The category constants and their ordered list
 * name the workout groups, and clock formats minutes as hours and minutes.
 */
package com.torneren.app.workout

import org.json.JSONObject
import java.util.Locale

/** Built-in workouts, loaded from the `/workouts.json` resource. */
object WorkoutLibrary {

    const val TESTS = "Tests"
    const val RECOVERY = "Recovery"
    const val ENDURANCE = "Endurance"
    const val TEMPO = "Tempo"
    const val SWEET_SPOT = "Sweet Spot"
    const val THRESHOLD = "Threshold"
    const val VO2MAX = "VO2max"
    const val ANAEROBIC = "Anaerobic"
    const val SPRINT = "Sprint"

    val categories = listOf(
        TESTS, RECOVERY, ENDURANCE, TEMPO, SWEET_SPOT, THRESHOLD, VO2MAX, ANAEROBIC, SPRINT
    )

    /**
     * A missing resource or malformed JSON throws here, so the object itself fails to initialize.
     */
    val all: List<Workout> = load()

    /**
     * This must stay below all, because property initializers run top to bottom; if two workouts
     * share a name, the later one wins.
     */
    private val byName = all.associateBy { it.name }

    /** "1:30" from a number of minutes. */
    fun clock(minutes: Int): String = "%d:%02d".format(Locale.US, minutes / 60, minutes % 60)

    /** The built-in workout with this name, or null. */
    fun find(name: String): Workout? = byName[name]

    private fun load(): List<Workout> {
        // A missing resource yields null, which the elvis turns into an error.
        val text = WorkoutLibrary::class.java.getResourceAsStream("/workouts.json")
            ?.bufferedReader()?.use { it.readText() }
            ?: error("workouts.json is missing from the app")
        val arr = JSONObject(text).getJSONArray("workouts")
        return (0 until arr.length()).map { i ->
            val w = arr.getJSONObject(i)
            val s = w.getJSONArray("steps")
            // Only name, description, category and steps are required; rampTest, family and sport
            // fall back to false, empty and "ride". A step [300, 0.5, 0.75, 1] has its flag set,
            // while [300, 0.5, 0.75] does not.
            Workout(
                name = w.getString("name"),
                description = w.getString("description"),
                category = w.getString("category"),
                rampTest = w.optBoolean("rampTest", false),
                family = w.optString("family", ""),
                sport = w.optString("sport", "ride"),
                steps = (0 until s.length()).map { j ->
                    val step = s.getJSONArray(j)
                    // [sec, pwrStart, pwrEnd, flag?] — the optional fourth entry is a flag set by 1
                    Step(
                        step.getInt(0),
                        step.getDouble(1),
                        step.getDouble(2),
                        step.length() > 3 && step.getInt(3) == 1,
                    )
                },
            )
        }
    }
}
