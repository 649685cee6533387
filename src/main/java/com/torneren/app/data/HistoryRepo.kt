/*
 * Keeps the list of recorded activities in a Compose snapshot list, backed by one JSON file per
 * activity in an "activities" folder under the data directory. On construction every .json and
 * .run file is parsed, unreadable ones are dropped, and the rest are sorted newest first; save and
 * delete then write or remove the file and patch the list in place, so its order holds without
 * re-sorting. TCX recordings and session cleanup go through RideFiles, and the two hook properties
 * are called before those files are removed. Dismissed Health Connect ids live in a separate text
 * file that is re-read on every access.
 */
package com.torneren.app.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torneren.app.workout.IntervalItem
import com.torneren.app.workout.IntervalSummary
import com.torneren.app.workout.Summary
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * owner is a function, evaluated at each call, so the current owner can change after the repo is
 * built.
 */
class HistoryRepo(dataDir: File, private val owner: () -> String = { "" }) {
    constructor(context: Context, owner: () -> String = { "" }) : this(context.filesDir, owner)

    // The folder is created up front so that listFiles and later writes find it; the result of
    // mkdirs is ignored.
    private val dir = File(dataDir, "activities").apply { mkdirs() }
    private val files = RideFiles(dir, owner)

    // listFiles returns null when the folder can't be listed, which gives an empty list; any file
    // that fails to parse or fails the id check is silently skipped.
    val rides = mutableStateListOf<RideRecord>().apply {
        addAll((dir.listFiles()?.toList() ?: emptyList())
            .filter { it.extension == "json" || it.extension == "run" }
            .mapNotNull { runCatching { fromJson(it.readText()) }.getOrNull() }
            .sortedByDescending { it.startEpoch })
    }

    // Rides that were not simulated.
    internal val trainingRides: List<RideRecord> get() = rides.filter { !it.simulated }
    fun tcxFile(id: String) = files.tcx(id)
    fun saveTcx(id: String, contents: String) = files.saveTcx(id, contents)

    // Runs are stored as "<id>.run" and every other sport as "<id>.json", so a ride and a run may
    // share an id; this is why list lookups match on both id and sport. require throws before any
    // file is touched.
    private fun jsonFile(id: String, sport: String = "ride"): File {
        require(RideFiles.validId(id))
        return File(dir, if (sport == "run") "$id.run" else "$id.json")
    }

    // The record is returned only when the owner's TCX recording exists. The repo's JSON and the
    // one next to the recording are tried in that order (distinct avoids reading one file twice
    // when both paths coincide), and the first non-remote record wins.
    internal fun localRecording(owner: String, id: String): Pair<RideRecord, File>? {
        val recording = files.tcx(id, owner)
        if (!recording.isFile) return null
        return listOf(jsonFile(id), recording.resolveSibling("$id.json")).distinct()
            .asSequence().filter { it.isFile }.map { fromJson(it.readText()) }
            .firstOrNull { !it.remote }
            ?.let { it to recording }
    }

    fun save(record: RideRecord) {
        jsonFile(record.id, record.sport).writeText(toJson(record).toString())
        // Row order is held to newest first. For example, with epochs [300, 200, 100], a new
        // record at 250 finds the index of 200, which is 1, giving [300, 250, 200, 100]. A record
        // with no older ride is appended, and an equal epoch lands after the existing entries.
        val i = rides.indexOfFirst { it.id == record.id && it.sport == record.sport }
        if (i < 0) {
            // Insert before the first older ride so the list stays newest first.
            val at = rides.indexOfFirst { it.startEpoch < record.startEpoch }
            if (at < 0) rides.add(record) else rides.add(at, record)
        } else {
            // A replaced row keeps its position even if its startEpoch changed.
            rides[i] = record
        }
    }

    /** Persist a ride's Strava state. */
    fun markUploaded(record: RideRecord, activityId: Long?) {
        // Copies the listed record rather than the argument, so other fields from a stale caller
        // copy are not written back; does nothing if the ride isn't listed.
        val current = rides.firstOrNull { it.id == record.id && it.sport == record.sport } ?: return
        save(current.copy(uploaded = true, stravaActivityId = activityId))
    }

    /** Whether any ride files are kept. */
    fun hasKeptFiles(): Boolean = files.hasKeptFiles()

    /** Clear the History list and the session's files. The cleared hook gets every removed ride id: all listed and retained ids when files are deleted, otherwise [discarded]. */
    fun clear(owner: String, deleteRideFiles: Boolean, all: Boolean, discarded: Set<String>) {
        // The hook runs before clearSession, while the files still exist.
        val removed = if (deleteRideFiles) rides.map { it.id }.toSet() + files.retainedRideIds(owner) else discarded
        onRidesCleared(owner, all, removed, deleteRideFiles)
        files.clearSession(owner, deleteRideFiles, all, discarded)
        rides.clear()
    }

    // Called with (owner, ride id) just before that ride's files are deleted.
    internal var onRideDeleted: (String, String) -> Unit = { _, _ -> }

    // Called with (owner, all, removed ids, deleteRideFiles) just before the session's files are
    // cleared.
    internal var onRidesCleared: (String, Boolean, Set<String>, Boolean) -> Unit = { _, _, _, _ -> }

    internal fun deleteRideFiles(id: String) {
        onRideDeleted(owner(), id)
        files.delete(id)
    }

    /** Delete a ride and its files, removing it from the list. */
    fun delete(record: RideRecord) {
        deleteRideFiles(record.id)
        jsonFile(record.id, record.sport).deleteAccountFile()
        rides.removeAll { it.id == record.id && it.sport == record.sport }
        // Remember deleted Health Connect rides as dismissed.
        if (record.source == "healthconnect") dismissHealthRide(record.id)
    }

    /** Record a Health Connect ride id as dismissed. */
    internal fun dismissHealthRide(id: String) { if (id !in dismissed) dismissed = dismissed + id }

    private val dismissedFile = File(dir, "dismissed.txt")

    // Reads from disk on every get; a missing or unreadable file gives an empty set. The set keeps
    // line order and dismissHealthRide appends the new id last, so once 500 entries are stored,
    // adding one drops the oldest.
    var dismissed: Set<String>
        get() = runCatching { dismissedFile.readLines().filter(String::isNotBlank).toSet() }
            .getOrElse { emptySet() }
        private set(v) { dismissedFile.writeText(v.toList().takeLast(500).joinToString("\n")) }

    // Record fields go into the same flat object as the summary fields. Nulls are written as
    // JSONObject.NULL so that isNull reads them back as null.
    private fun toJson(r: RideRecord) = summaryToJson(r.summary).apply {
        put("id", r.id); put("title", r.title); put("startEpoch", r.startEpoch)
        put("uploaded", r.uploaded); put("stravaActivityId", r.stravaActivityId ?: JSONObject.NULL)
        put("remote", r.remote); put("source", r.source ?: JSONObject.NULL); put("app", r.app ?: JSONObject.NULL)
        put("date", r.date ?: JSONObject.NULL)
        put("loadFrom", r.loadFrom ?: JSONObject.NULL); put("elevationM", r.elevationM ?: JSONObject.NULL); put("simulated", r.simulated)
        // Only non-ride rows carry a sport tag.
        if (r.sport != "ride") put("sport", r.sport)
        // Pace and grade are left out when null; on reading, optDouble returns NaN for a missing
        // key, and the isFinite check turns that back into null.
        r.paceSecondsPerKm?.let { put("paceSecondsPerKm", it) }
        r.gradePercent?.let { put("gradePercent", it) }
    }.toString()

    // getString and getLong throw on a missing key, which makes the constructor's loader skip the
    // file. Checking the id here means ids from disk pass the same test jsonFile applies.
    private fun fromJson(text: String): RideRecord {
        val o = JSONObject(text)
        val id = o.getString("id")
        require(RideFiles.validId(id))
        return RideRecord(
            id = id,
            title = o.getString("title"),
            startEpoch = o.getLong("startEpoch"),
            summary = summaryFromJson(o),
            uploaded = o.optBoolean("uploaded", false),
            stravaActivityId = if (o.isNull("stravaActivityId")) null else o.getLong("stravaActivityId"),
            remote = o.optBoolean("remote", false),
            source = if (o.isNull("source")) null else o.optString("source"),
            app = if (o.isNull("app")) null else o.optString("app"),
            date = if (o.isNull("date")) null else o.optString("date"),
            loadFrom = if (o.isNull("loadFrom")) null else o.optString("loadFrom"),
            elevationM = if (o.isNull("elevationM")) null else o.optInt("elevationM"),
            simulated = o.optBoolean("simulated"),
            // JSON without "sport" is a ride.
            sport = o.optString("sport", "ride"),
            paceSecondsPerKm = o.optDouble("paceSecondsPerKm").takeIf { it.isFinite() },
            gradePercent = o.optDouble("gradePercent").takeIf { it.isFinite() })
    }

    // Serialise/restore a Summary. encode and decode must stay symmetric, so both
    // live here.
    companion object {
        fun summaryToJson(s: Summary): JSONObject = JSONObject()
            .put("seconds", s.seconds).put("avgPower", s.avgPower)
            .put("normalizedPower", s.normalizedPower).put("maxPower", s.maxPower)
            .put("avgHr", s.avgHr ?: JSONObject.NULL).put("maxHr", s.maxHr ?: JSONObject.NULL)
            .put("avgCadence", s.avgCadence ?: JSONObject.NULL).put("kj", s.kj).put("tss", s.tss)
            .put("distanceKm", s.distanceKm)
            .put("powerZones", s.powerZones?.let { JSONArray(it) } ?: JSONObject.NULL)
            .put("hrZones", s.hrZones?.let { JSONArray(it) } ?: JSONObject.NULL)
            .put("intervals", s.intervals?.let { intervalsToJson(it) } ?: JSONObject.NULL)

        fun intervalsToJson(r: IntervalSummary): JSONObject = JSONObject()
            .put("hits", r.hits).put("total", r.total).put("faded", r.faded)
            .put("items", JSONArray(r.items.map {
                JSONObject().put("number", it.number).put("seconds", it.seconds)
                    .put("target", it.target).put("actual", it.actual)
                    .put("percent", it.percent).put("avgHr", it.avgHr ?: JSONObject.NULL)
            }))

        /**
         * Any missing key or wrong type inside the object makes the result null instead of failing
         * the whole summary. A null argument returns null straight away, and faded defaults to
         * false.
         */
        fun intervalsFromJson(o: JSONObject?): IntervalSummary? =
            runCatching {
                o ?: return null
                val items = o.getJSONArray("items")
                IntervalSummary(
                    hits = o.getInt("hits"),
                    total = o.getInt("total"),
                    faded = o.optBoolean("faded"),
                    items = List(items.length()) { i ->
                        val item = items.getJSONObject(i)
                        IntervalItem(
                            number = item.getInt("number"), seconds = item.getInt("seconds"),
                            target = item.getInt("target"), actual = item.getInt("actual"),
                            percent = item.getInt("percent"),
                            avgHr = if (item.isNull("avgHr")) null else item.getInt("avgHr")
                        )
                    }
                )
            }.getOrNull()

        private fun optNullableInt(o: JSONObject, key: String): Int? =
            if (o.isNull(key)) null else o.getInt(key)

        /**
         * Returns null when the key is absent or isn't an array; a non-numeric element throws.
         */
        private fun optIntList(o: JSONObject, key: String): List<Int>? {
            val array = o.optJSONArray(key) ?: return null
            return List(array.length()) { array.getInt(it) }
        }
        /**
         * seconds, the power fields, kj and tss are required and throw when missing, while
         * distanceKm falls back to 0.0.
         */
        fun summaryFromJson(o: JSONObject): Summary = Summary(
            seconds = o.getInt("seconds"), avgPower = o.getInt("avgPower"),
            normalizedPower = o.getInt("normalizedPower"), maxPower = o.getInt("maxPower"),
            avgHr = optNullableInt(o, "avgHr"), maxHr = optNullableInt(o, "maxHr"),
            avgCadence = optNullableInt(o, "avgCadence"), kj = o.getInt("kj"), tss = o.getInt("tss"),
            distanceKm = o.optDouble("distanceKm", 0.0),
            powerZones = optIntList(o, "powerZones"),
            hrZones = optIntList(o, "hrZones"),
            intervals = intervalsFromJson(o.optJSONObject("intervals"))
        )
    }
}
