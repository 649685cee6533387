package com.torneren.app.net

import org.json.JSONObject

/** What the cloud knows about the user's Strava connection. */
data class StravaStatus(val connected: Boolean, val broken: Boolean, val stravaForAi: Boolean) {
    companion object {
        /**
         * Missing fields read as false; an empty object yields all three false.
         */
        fun fromJson(json: JSONObject) = StravaStatus(
            json.optBoolean("connected"), json.optBoolean("broken"),
            json.optBoolean("stravaForAi")
        )
    }
}
