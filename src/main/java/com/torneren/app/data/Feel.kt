package com.torneren.app.data

import org.json.JSONObject

// How a ride felt: an RPE (1-10) and a free-text note.
data class Feel(val rpe: Int?, val note: String, val updated: Long = 0, internal val localOnly: Boolean = false) {
  /**
   * Updated is ignored, so a cleared entry counts as empty.
   */
  val isEmpty: Boolean get() = rpe == null && note.isEmpty()

  // A string that changes exactly when the entry does.
  val fingerprint get() = "${if (updated == 0L) "" else "$updated|"}${rpe ?: ""}|$note"

  /**
   * Updated and localOnly are not written here; a missing RPE becomes JSON null.
   */
  fun toJson(): JSONObject = JSONObject().put("rpe", rpe ?: JSONObject.NULL).put("note", note)

  companion object {
    val labels = listOf("Very easy", "Easy", "Moderate", "Somewhat hard", "Hard", "Harder", "Very hard", "Very, very hard", "Extremely hard", "Maximum effort")
    const val MAX_NOTE = 500
    // Trim and cap the note; an RPE outside 1..10 is dropped.
    fun of(rpe: Int?, note: String?, updated: Long = 0): Feel =
      Feel(rpe?.takeIf { it in 1..10 }, note.orEmpty().trim().take(MAX_NOTE), updated)

    // A stored RPE of 0 or 11 reads back as null; a missing updated gives 0.
    fun fromJson(o: JSONObject, updated: Long = o.optLong("updated")): Feel =
      of(if (o.isNull("rpe")) null else o.optInt("rpe"), o.optString("note"), updated)
  }
}
