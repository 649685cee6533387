/*
 * Holds one person's training settings; every field has a default, so Profile() needs no
 * arguments.
 */
package com.torneren.app.data

/**
 * The last three fields default to null rather than to a number.
 */
data class Profile(
    val name: String = "",
    val ftp: Int = 200,
    val weightKg: Double = 75.0,
    val maxHr: Int = 185,
    val restingHr: Int = 55,
    val runProfile: RunProfile = RunProfile(),
    val cyclingLthr: Int? = null,
    val accountTreadmillSpeed: Int? = null,
    val accountTreadmillIncline: Int? = null,
)
