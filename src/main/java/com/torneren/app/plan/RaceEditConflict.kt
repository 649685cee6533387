package com.torneren.app.plan

import org.json.JSONObject

/**
 * A race save the server did not apply: the server's races [version] and its
 * [current] race, when one was sent back.
 */
data class RaceEditConflict(val version: Long, val current: Race?) {
    companion object {
        /**
         * Builds the conflict from a response body, or null when it has no
         * `docs.races` entry.
         */
        fun from(response: JSONObject): RaceEditConflict? {
            // A body without docs or docs.races is not treated as a conflict.
            val races = response.optJSONObject("docs")?.optJSONObject("races") ?: return null
            // Once races is present, a missing updated field throws; race stays optional.
            return RaceEditConflict(
                races.getLong("updated"),
                response.optJSONObject("race")?.let { Race.from(it) }
            )
        }
    }
}
