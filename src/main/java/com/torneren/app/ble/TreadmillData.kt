package com.torneren.app.ble

// A decoded FTMS Treadmill Data notification.
data class TreadmillData(
    val speed: Double? = null,
    val distanceMeters: Int? = null,
    val incline: Double? = null,
    val heartRate: Int? = null,
    /** Falls back to `incline != null` when not given. */
    val inclinePresent: Boolean = incline != null,
    /** Falls back to `speed != null` when not given. */
    val speedPresent: Boolean = speed != null,
)
