/*
 * Keeps daily wellness records in two maps, own and remote, keyed by date string, and stores both
 * in one JSON file in the data directory. The init block reads the file once. putOwn, putWeight,
 * putRemote and clearOwn each rewrite the whole file through save. getDays merges the maps, and
 * recovery and coachContext both build on that merged, date-sorted list.
 */
package com.torneren.app.data

import android.content.Context
import java.io.File
import java.time.LocalDate
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** Wellness log: own days plus remote ones, kept in one JSON file. */
class WellnessRepo(dataDir: File) {
    private val file = File(dataDir, "wellness.json")
    val own = linkedMapOf<String, WellnessDay>()
    val remote = linkedMapOf<String, WellnessDay>()

    init {
        // A missing or malformed file is swallowed, and the maps keep whatever loaded before the
        // failure.
        runCatching {
            val o = JSONObject(file.readText())
            load(o, "own", own)
            load(o, "remote", remote)
        }
    }

    constructor(context: Context) : this(context.filesDir)

    private fun load(o: JSONObject, key: String, into: MutableMap<String, WellnessDay>) {
        val so = o.optJSONObject(key) ?: return
        for (date in so.keys()) into[date] = WellnessDay.fromJson(date, so.getJSONObject(date))
    }

    /**
     * The right-hand map wins in plus, so an own day replaces a remote day for the same date.
     * String sort is chronological for yyyy-MM-dd keys.
     */
    fun getDays(): List<WellnessDay> =
        (remote + own).values.sortedBy { it.date }

    fun recovery(today: LocalDate = LocalDate.now()): Recovery? = Recovery.of(getDays(), today)

    fun putOwn(days: List<WellnessDay>) {
        // A weigh-in already stored for the day stays.
        for (d in days) own[d.date] = d.copy(weightKg = d.weightKg ?: own[d.date]?.weightKg)
        trim(own); save()
    }

    /// A weigh-in for the given day. One own reading per day; values
    /// outside 25–250 kg are ignored.
    fun putWeight(date: String, kg: Double) {
        if (kg !in 25.0..250.0) return
        val cur = own[date] ?: WellnessDay(date)
        own[date] = cur.copy(weightKg = kg)
        save()
    }

    fun putRemote(date: String, data: JSONObject?) {
        // Only yyyy-MM-dd keys are accepted, which keeps the lexical comparisons in trim and
        // getDays valid.
        if (!Regex("^\\d{4}-\\d{2}-\\d{2}\$").matches(date)) return
        if (data == null) remote.remove(date) else remote[date] = WellnessDay.fromJson(date, data)
        trim(remote); save()
    }

    fun clearOwn() { own.clear(); save() }

    fun clear() {
        own.clear(); remote.clear()
        file.deleteAccountFile()
    }

    private fun trim(map: MutableMap<String, WellnessDay>) {
        // Removes keys that sort before today minus KEEP_DAYS. This works by string comparison on
        // ISO dates.
        val oldest = LocalDate.now().minusDays(KEEP_DAYS.toLong()).toString()
        val old = map.keys.filter { it < oldest }
        for (k in old) map.remove(k)
    }

    private fun save() {
        fun daysJson(x: Map<String, WellnessDay>): JSONObject = JSONObject().apply {
            for ((k, v) in x) put(k, v.toJson())
        }
        file.writeText(JSONObject().put("own", daysJson(own)).put("remote", daysJson(remote)).toString())
    }

    /// The last 14 days for the coach's context.
    fun coachContext(): JSONArray? {
        // These are the 14 most recent stored days, not necessarily 14 consecutive calendar days.
        val last = getDays().takeLast(14)
        if (last.isEmpty()) return null
        // For sleepHours, seconds over 360 rounded gives tenths of an hour, so 27000 s becomes 75
        // and then 7.5 hours.
        return JSONArray(last.map { d ->
            JSONObject()
                .put("date", d.date)
                .put("hrv", d.hrv?.let { it.roundToInt() } ?: JSONObject.NULL)
                .put("restingHr", d.restingHr ?: JSONObject.NULL)
                .put("sleepHours", d.sleepSecs?.let { (it / 360.0).roundToInt() / 10.0 } ?: JSONObject.NULL)
                .put("weightKg", d.weightKg ?: JSONObject.NULL)
                .put("source", "Health Connect")
        })
    }

    companion object {
        const val KEEP_DAYS = 60
    }
}
