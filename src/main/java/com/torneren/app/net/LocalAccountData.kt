/*
 * Holds counts and flags of on-device data, tells whether any exists, and turns what exists into
 * display labels.
 */
package com.torneren.app.net

import com.torneren.app.Tr
import com.torneren.app.t

/** Counts of the data kept on this device, with labels for display. */
data class LocalAccountData(
    val rides: Int = 0,
    val plans: Int = 0,
    val workouts: Int = 0,
    val profile: Boolean = false,
    val recovery: Boolean = false
) {
    /**
     * False only when every count is zero and both flags are unset, as in the default instance.
     */
    val any: Boolean
        get() = rides > 0 || plans > 0 || workouts > 0 || profile || recovery

    /**
     * Labels follow field order and skip zeros: rides=2, plans=0, profile=true gives a rides label
     * then Profile.
     */
    fun labels(): List<String> = listOfNotNull(
        rides.takeIf { it > 0 }?.let { Tr.count(it, "ride", "rides") },
        plans.takeIf { it > 0 }?.let { Tr.count(it, "plan", "plans") },
        workouts.takeIf { it > 0 }?.let { Tr.count(it, "own workout", "own workouts") },
        if (profile) t("Profile") else null,
        if (recovery) t("Recovery data") else null
    )
}
