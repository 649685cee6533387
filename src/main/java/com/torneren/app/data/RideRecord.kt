package com.torneren.app.data

import com.torneren.app.workout.Summary

data class RideRecord(
    val id: String,
    val title: String,
    val startEpoch: Long,
    val summary: Summary,
    val uploaded: Boolean,
    val stravaActivityId: Long? = null,
    val remote: Boolean = false,
    /** Where the ride came from, e.g. "strava" or "healthconnect". */
    val source: String? = null,
    val app: String? = null,
    val date: String? = null,
    val loadFrom: String? = null,
    val elevationM: Int? = null,
    val simulated: Boolean = false,
    val sport: String = "ride",
    val paceSecondsPerKm: Double? = null,
    val gradePercent: Double? = null,
) {
    /**
     * A null or unknown source shows as TorneRen. Health Connect rides show the recording app
     * when it is known.
     */
    val sourceName: String
        get() = when (source) {
            "strava" -> "Strava"
            "healthconnect" -> app ?: "Health Connect"
            else -> "TorneRen"
        }
}
