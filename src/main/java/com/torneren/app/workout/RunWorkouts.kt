/*
 * Turns a classpath JSON array into RunWorkout values the first time all is read. It fails fast
 * when the resource is missing, the array is empty, or an entry is not a run or has no steps. find
 * then looks workouts up by id through a lazily built map.
 */
package com.torneren.app.workout

import org.json.JSONArray

// Loads the bundled run-workouts.json resource and validates every entry as a run workout with steps.
object RunWorkouts {
    val all: List<RunWorkout> by lazy {
        val json = RunWorkouts::class.java.getResourceAsStream("/run-workouts.json")
            ?.bufferedReader()?.use { it.readText() }
            ?: error("Missing run-workouts.json")
        val arr = JSONArray(json)
        require(arr.length() > 0)
        (0 until arr.length()).map { i ->
            val w = arr.getJSONObject(i)
            val steps = w.getJSONArray("steps")
            val sport = w.getString("sport")
            require(sport == "run" && steps.length() > 0)
            RunWorkout(
                id = w.getString("id"),
                sport = sport,
                category = w.getString("category"),
                name = w.getString("name"),
                namePl = w.getString("namePl"),
                description = w.getString("description"),
                descriptionPl = w.getString("descriptionPl"),
                steps = (0 until steps.length()).map { j ->
                    val s = steps.getJSONObject(j)
                    RunStep(
                        seconds = s.getInt("seconds"),
                        meters = s.getInt("meters"),
                        pacePercent = s.getInt("pacePercent"),
                        grade = s.getInt("grade"),
                        kind = s.getString("kind"),
                    )
                },
            )
        }
    }

    /**
     * With duplicate ids, associateBy keeps the last entry, so find returns that one.
     */
    private val byId: Map<String, RunWorkout> by lazy { all.associateBy { it.id } }

    /**
     * A null id returns null without touching byId, so it never triggers the JSON load.
     */
    fun find(id: String?): RunWorkout? = id?.let { byId[it] }
}
