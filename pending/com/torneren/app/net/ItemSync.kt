package com.torneren.app.net

import com.torneren.app.data.Feel
import com.torneren.app.data.FeelRepo
import com.torneren.app.data.RideRecord
import org.json.JSONObject

/** True when any non-simulated ride belongs to the account: remote, or
 *  imported from Strava or Health Connect. */
internal fun hasAccountRides(rides: List<RideRecord>): Boolean =
    rides.any { !it.simulated && (it.remote || it.source == "strava" || it.source == "healthconnect") }

/**
 * Counts local, non-simulated rides whose "sport:id" key is not in known.
 */
internal fun countUnsentRides(rides: List<RideRecord>, known: Set<String>): Int =
    rides.filter { !it.simulated && !it.remote && "${it.sport}:${it.id}" !in known }.size

internal fun FeelRepo.prepareFeel(id: String, saved: Feel, known: String?, now: Long): Feel {
    // Already stamped, or unchanged since the known fingerprint: returned as is, nothing written.
    if (saved.updated != 0L || saved.fingerprint == known) return saved
    // Stamps the first change with now and stores it so the stamp persists.
    return saved.copy(updated = now).also { apply(id, it) }
}

/** Pushed items: empty feels go out as deleted with data = null. */
internal fun Feel.toItem(id: String): JSONObject =
    JSONObject().put("kind", "feel").put("id", id)
        .put("updated", updated).put("deleted", isEmpty)
        .put("data", if (isEmpty) JSONObject.NULL else toJson())

/** Applies a server item – missing data or a deleted flag clears the
 *  feel. Returns the applied feel, or null when the repo did not take it. */
internal fun FeelRepo.applyFeelItem(id: String, item: JSONObject): Feel? {
    val updated = item.getLong("updated")
    // A null data or deleted = true clears the feel, even when data is present.
    val data = if (item.isNull("data") || item.optBoolean("deleted")) null
        else item.optJSONObject("data")
    // A cleared feel still carries the server's updated time.
    val incoming = if (data == null) Feel(null, "", updated) else Feel.fromJson(data, updated)
    return if (apply(id, incoming)) incoming else null
}

/** Total elevation in metres – summary.elevationM or the direct
 *  elevationM; null when unknown. */
internal fun elevationOf(data: JSONObject): Int? {
    // summary.elevationM wins; a null there falls through to the direct field.
    data.optJSONObject("summary")?.let { s ->
        if (s.has("elevationM") && !s.isNull("elevationM")) return s.optInt("elevationM")
    }
    return if (data.has("elevationM") && !data.isNull("elevationM")) data.optInt("elevationM") else null
}
