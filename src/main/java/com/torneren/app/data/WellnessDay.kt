package com.torneren.app.data

import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

/**
 * One day of recovery data from Health Connect. Every field is optional.
 */
data class WellnessDay(
    val date: String,
    val hrv: Double? = null,
    val restingHr: Int? = null,
    val sleepSecs: Int? = null,
    val weightKg: Double? = null,
) {
    /**
     * Only the measurements count; a day with just a date has no data.
     */
    val hasData get() = hrv != null || restingHr != null ||
        sleepSecs != null || weightKg != null

    /**
     * JSON form of the day. Missing values are written as null; a missing
     * weight is left out entirely.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("hrv", hrv?.let { (it * 10).roundToInt() / 10.0 } ?: JSONObject.NULL)
        .put("restingHr", restingHr ?: JSONObject.NULL)
        .put("sleepSecs", sleepSecs ?: JSONObject.NULL)
        .apply { weightKg?.let { put("weightKg", (it * 10).roundToInt() / 10.0) } }
        .put("source", "Health Connect")

    /** The day's JSON form as a string. */
    @Throws(JSONException::class)
    fun fingerprint(): String = toJson().toString()

    companion object {
        // Missing keys and JSON nulls both read as null. Out-of-range values are dropped rather
        // than clamped: resting HR must be 25–150, sleep 1–86400 s (at most one day), weight
        // 25–250 kg, and HRV above zero. A non-numeric value reads as 0 or NaN and is dropped too.
        fun fromJson(date: String, o: JSONObject): WellnessDay = WellnessDay(
            date = date,
            hrv = o.takeUnless { it.isNull("hrv") }?.optDouble("hrv")
                ?.takeIf { !it.isNaN() && it > 0 },
            restingHr = o.takeUnless { it.isNull("restingHr") }?.optInt("restingHr")
                ?.takeIf { it in 25..150 },
            sleepSecs = o.takeUnless { it.isNull("sleepSecs") }?.optInt("sleepSecs")
                ?.takeIf { it in 1..86400 },
            weightKg = o.takeUnless { it.isNull("weightKg") }?.optDouble("weightKg")
                ?.takeIf { !it.isNaN() && it in 25.0..250.0 },
        )
    }
}
