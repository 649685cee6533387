package com.torneren.app.net

/** Outcome of a Strava sync. */
data class StravaSyncResult(
    /** Number of rides added. */
    val added: Int,
    val waited: Boolean
)
