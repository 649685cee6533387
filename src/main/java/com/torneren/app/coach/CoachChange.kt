package com.torneren.app.coach

/**
 * Only sport has a default, so every other field must be passed.
 */
data class CoachChange(
    val date: String,
    val action: String,
    val category: String?,
    val minutes: Int?,
    val toDate: String?,
    // The sport this change touches, if any.
    val sport: String? = null,
)
