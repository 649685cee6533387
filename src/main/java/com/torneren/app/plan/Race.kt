package com.torneren.app.plan

import java.time.LocalDate
import org.json.JSONObject

/** One race inside a season plan. `date` is stored in JSON as ISO yyyy-MM-dd. */
data class Race(
    val id: String,
    val name: String,
    val date: LocalDate,
    val sport: String,
    val kind: String,
    val distanceKm: Double,
    val priority: String,
    /** When the coach changed this race; a missing or non-positive value reads
     *  as null. Not written by [json]. */
    val coachChangedAt: Long? = null
) {
    /**
     * Writes neither id nor coachChangedAt, so a race read back from this JSON has an empty id and
     * no change time.
     */
    fun json(): JSONObject = JSONObject()
        .put("name", name).put("date", date.toString())
        .put("sport", sport).put("kind", kind).put("distanceKm", distanceKm)
        .put("priority", priority)

    companion object {
        // Only id and coachChangedAt may be absent; any other missing field or an unparsable date
        // throws.
        internal fun from(value: JSONObject): Race = Race(
            value.optString("id"), value.getString("name"), LocalDate.parse(value.getString("date")),
            value.getString("sport"), value.getString("kind"), value.getDouble("distanceKm"),
            value.getString("priority"),
            value.optLong("coachChangedAt").takeIf { it > 0 }
        )
    }
}
