package com.torneren.app.data

import android.content.Context

import androidx.compose.runtime.mutableStateMapOf

import java.io.File

import kotlin.io.readText
import kotlin.io.writeText

import org.json.JSONObject

// Per-ride feel entries, persisted in feels.json.
class FeelRepo(dataDir: File) {
  constructor(ctx: Context) : this(ctx.filesDir)

  private val file = File(dataDir, "feels.json")
  // The live map: reads observe it, so a change redraws what shows it.
  private val edits = mutableStateMapOf<String, Feel>().apply {
    // A missing or unreadable file leaves the map empty; a bad entry drops the entries after it.
    try {
      val o = JSONObject(file.readText())
      for (k in o.keys()) {
        val entry = o.getJSONObject(k)
        // fromJson ignores localOnly, so it is read here.
        put(k, Feel.fromJson(entry).copy(localOnly = entry.optBoolean("localOnly")))
      }
    } catch (_: Throwable) {}
  }

  internal val all: Map<String, Feel> get() = edits

  /**
   * Empty entries stay stored but read as none.
   */
  fun of(rideId: String?): Feel? = rideId?.let { edits[it] }?.takeIf { !it.isEmpty }

  // An edit bumps the entry's `updated` so the newer one wins.
  fun set(rideId: String, rpe: Int?, note: String?, localOnly: Boolean = false) {
    val old = edits[rideId]
    // localOnly, once set, is never cleared by set.
    val f = Feel.of(rpe, note, old?.updated ?: 0).copy(localOnly = localOnly || old?.localOnly == true)
    // A new empty shared entry is never stored; clearing an existing one is kept as an empty
    // entry.
    if (f != old && (!f.isEmpty || f.localOnly || old != null))
      // The +1 keeps the edit newer than the old entry when the clock lags.
      apply(rideId, f.copy(updated = maxOf(System.currentTimeMillis(), (old?.updated ?: 0) + 1)))
  }

  fun remove(rideId: String, localOnly: Boolean = false) = set(rideId, null, null, localOnly)

  internal fun markLocalOnly(rideId: String) {
    val f = edits[rideId] ?: return
    if (!f.localOnly) apply(rideId, f.copy(localOnly = true))
  }

  // Refuses an older entry, or a shared one over a local-only entry; returns false when refused.
  internal fun apply(rideId: String, feel: Feel): Boolean {
    val old = edits[rideId]
    if (old != null && (old.updated > feel.updated || (old.localOnly && !feel.localOnly))) return false
    if (old != feel) { edits[rideId] = feel; save() }
    return true
  }

  fun clear() {
    file.deleteAccountFile()
    edits.clear()
  }

  private fun save() {
    val o = JSONObject()
    edits.forEach { (k, f) ->
      val entry = f.toJson().put("updated", f.updated)
      if (f.localOnly) entry.put("localOnly", true)
      o.put(k, entry)
    }
    try { file.writeText(o.toString()) } catch (_: Throwable) {}
  }
}
