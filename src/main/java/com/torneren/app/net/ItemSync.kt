package com.torneren.app.net

import android.content.Context
import com.torneren.app.data.Feel
import com.torneren.app.data.FeelRepo
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.PowerCurve
import com.torneren.app.data.RideFiles
import com.torneren.app.data.RideRecord
import com.torneren.app.data.WellnessRepo
import com.torneren.app.data.deleteAccountFile
import com.torneren.app.workout.WorkoutRepo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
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

/** Client state for syncing rides, feels, workouts and wellness days as account items. */
class ItemSync(
    dataDir: File,
    private val history: HistoryRepo,
    private val workouts: WorkoutRepo,
    private val wellness: WellnessRepo,
    private val feels: FeelRepo? = null,
) {
    private val file = File(dataDir, "sync-items.json")
    private val known = HashMap<String, String>()
    private var cursor = 0L
    private var runsSynced = false

    /**
     * A missing or unreadable state file leaves the empty defaults.
     */
    init {
        runCatching {
            val json = JSONObject(file.readText())
            cursor = json.optLong("cursor")
            runsSynced = json.optBoolean("runsSynced")
            val storedKnown = json.optJSONObject("known") ?: JSONObject()
            storedKnown.keys().forEach { known[it] = storedKnown.getString(it) }
        }
    }

    /** Keeps the sync state in the app's files directory. */
    constructor(
        context: Context,
        history: HistoryRepo,
        workouts: WorkoutRepo,
        wellness: WellnessRepo,
        feels: FeelRepo? = null,
    ) : this(context.filesDir, history, workouts, wellness, feels)

    /** Forgets all sync state and deletes the state file. */
    fun reset() {
        cursor = 0L
        runsSynced = false
        known.clear()
        file.deleteAccountFile()
    }

    /**
     * True when this install has any account-sync footprint: a sync-items.json
     * file, an earlier sync's cursor, a known-set, or a ride from the account
     * that the repo still carries.
     */
    fun hasAccountHistory(): Boolean = file.exists() || cursor != 0L || known.isNotEmpty() ||
        hasAccountRides(history.trainingRides)

    /**
     * IDs of the locally-saved (non-remote) training rides that have no
     * confirmed account fingerprint in [known] yet.
     */
    fun unsentRideIds(): Set<String> =
        history.trainingRides
            .filter { !it.remote && "${it.sport}:${it.id}" !in known }
            .map { it.id }.toSet()

    /**
     * The "|efforts" suffix makes every fingerprint stored in the legacy form differ once, so such
     * rides are resent with their effort bests.
     */
    private fun fingerprint(r: RideRecord): String =
        "${legacyFingerprint(r)}|efforts"

    /** The ride's effort vector, or null when it has no parseable activity
     *  file or no positive effort. */
    private fun efforts(ride: RideRecord): List<Int>? {
        val loaded = history.tcxFile(ride.id)
        if (!loaded.isFile) return null
        val bests = runCatching {
            if (ride.sport == "run") PowerCurve.bestRunPaces(PowerCurve.readDistances(loaded))
            else PowerCurve.accountBests(PowerCurve.readPower(loaded))
        }.getOrNull()
        // A vector with no positive value counts as no efforts.
        return bests?.takeIf { values -> values.any { it > 0 } }
    }

    private fun legacyFingerprint(r: RideRecord): String =
        "${r.uploaded}|${r.stravaActivityId}" +
                if (r.sport == "run") "|${r.summary}|${r.paceSecondsPerKm}|${r.gradePercent}" else ""

    /** Push changed local items, pull the account's items, and return true if imported workouts changed. */
    suspend fun run(post: suspend (JSONObject) -> JSONObject): Boolean {
        val now = System.currentTimeMillis()
        // Maps each item key to its fingerprint and an item builder, or null for rides that came
        // from the account.
        val local = HashMap<String, Pair<String, (() -> JSONObject)?>>()
        // Simulated rides: their feels stay local and incoming feels for them are ignored.
        val simulatedRideIds = history.rides.filter { it.simulated }.map { it.id }.toSet()
        val trainingRides = history.trainingRides
        val recordMap = trainingRides.associateBy { "${it.sport}:${it.id}" }
        for (r in trainingRides) {
            val key = "${r.sport}:${r.id}"
            if (r.remote) local[key] = Pair("remote", null)
            else local[key] = Pair(
                fingerprint(r),
                {
                    val data = JSONObject().put("title", r.title).put("startEpoch", r.startEpoch)
                        .put("uploaded", r.uploaded).put("stravaId", r.stravaActivityId ?: JSONObject.NULL)
                        .put("device", "android").put("summary", HistoryRepo.summaryToJson(r.summary))
                    if (r.sport == "run") data.put("sport", r.sport)
                        .put("paceSecondsPerKm", r.paceSecondsPerKm ?: JSONObject.NULL)
                        .put("gradePercent", r.gradePercent ?: JSONObject.NULL)
                    if (r.source != null) data.put("source", r.source).put("app", r.app ?: JSONObject.NULL)
                        .put("date", r.date ?: JSONObject.NULL)
                        .put("loadFrom", r.loadFrom ?: JSONObject.NULL).put("elevationM", r.elevationM ?: JSONObject.NULL)
                    JSONObject().put("kind", r.sport).put("id", r.id).put("updated", now).put("deleted", false).put("data", data)
                },
            )
        }
        // Feels of simulated rides are flagged local-only, and local-only
        // feels are dropped from the known set so they never sync.
        feels?.let { fr ->
            for (id in simulatedRideIds) fr.markLocalOnly(id)
            for ((id, feel) in fr.all.toMap()) {
                if (feel.localOnly) { known.remove("feel:$id"); continue }
                val key = "feel:$id"
                val prepared = fr.prepareFeel(id, feel, known[key], now)
                local[key] = Pair(prepared.fingerprint) { prepared.toItem(id) }
            }
        }
        // The workout fingerprint is length|lastModified, the same form applyWorkout stores after
        // writing, so a pulled workout is not pushed back.
        for (f in workouts.importedFiles()) local["workout:${f.name}"] = Pair("${f.length()}|${f.lastModified()}") {
            JSONObject().put("kind", "workout").put("id", f.name).put("updated", now)
                .put("deleted", false).put("data", JSONObject().put("zwo", f.readText()))
        }
        for (d in wellness.own.values.toList())
            local["wellness:${d.date}"] = Pair(d.fingerprint()) {
                JSONObject().put("kind", "wellness").put("id", d.date).put("updated", now)
                    .put("deleted", false).put("data", d.toJson())
            }
        val itemOut = ArrayList<JSONObject>(); val outMap = HashMap<String, String?>()
        for ((key, entry) in local) { val (fp, build) = entry; val builder = build ?: continue
            // Items whose fingerprint matches the last confirmed one are skipped; remote rides
            // have no builder and are never pushed.
            if (known[key] == fp) continue
            val item = builder()
            // Ride items carry the ride's effort bests.
            if (key.startsWith("ride:") || key.startsWith("run:")) {
                val ride = recordMap.getValue(key)
                withContext(Dispatchers.IO) { efforts(ride) }?.let { bests ->
                    item.getJSONObject("data").put(if (ride.sport == "run") "runBests" else "powerBests", JSONArray(bests))
                }
                // The row itself is unchanged (same legacy fingerprint); only
                // the effort set is new.
                if (known[key] == legacyFingerprint(ride)) item.put("effortsOnly", true)
            }
            itemOut.add(item); outMap[key] = fp
        }
        // With no training rides left locally, more than three known rides
        // going missing at once is treated as a wiped ride map: those rides
        // are not tombstoned.
        val localRideMapWiped = recordMap.isEmpty() && known.keys.count { it.startsWith("ride:") } > 3
        // The keys are copied by filter first because known is changed inside the loop.
        for (key in known.keys.filter { it !in local }) {
            if (localRideMapWiped && key.startsWith("ride:")) continue
            // Wellness is never tombstoned; the missing key is only forgotten.
            if (key.startsWith("wellness:")) { known.remove(key); continue }
            // kind is the text before the first colon and id is everything after it.
            itemOut.add(JSONObject().put("kind", key.substringBefore(':')).put("id", key.substringAfter(':')).put("updated", now).put("deleted", true))
            outMap[key] = null
        }
        var offset = 0
        var batch = 0
        var cursorSent: Long? = null
        val itemIn = ArrayList<JSONObject>()
        // Outgoing items go in batches of BATCH, sent only with the first page (offset 0) of each
        // pass. When the response says "more", the same batch keeps paging by offset without
        // resending. Each new batch restarts the pull at offset 0 with the same since. Example:
        // 450 items make three passes, starting at 0, 200 and 400. With no items, one pass still
        // runs and pulls.
        while (true) {
            val items = JSONArray()
            if (offset == 0) {
                for (item in itemOut.drop(batch).take(BATCH)) items.put(item)
            }
            val page = post(
                JSONObject()
                    .put("since", if (runsSynced) cursor else 0L)
                    .put("runs", true)
                    .put("offset", offset)
                    .put("items", items)
            )
            // Only the first response's cursor is kept; cursors on later pages and batches are
            // ignored.
            if (cursorSent == null) cursorSent = page.getLong("cursor")
            val pageItems = page.getJSONArray("items")
            for (i in 0 until pageItems.length()) itemIn.add(pageItems.getJSONObject(i))
            if (page.optBoolean("more")) {
                offset += pageItems.length()
                continue
            }
            batch += BATCH
            if (batch >= itemOut.size) break
            offset = 0
        }
        // known is updated only after every post has returned. If post throws, nothing is
        // recorded, and the same items are sent again next run.
        for ((key, fp) in outMap) {
            if (fp == null) known.remove(key) else known[key] = fp
        }
        var workoutsChanged = false
        for (item in itemIn) {
            val id = item.getString("id")
            val deleted = item.optBoolean("deleted")
            val data = item.optJSONObject("data")
            when (val kind = item.getString("kind")) {
                "wellness" -> {
                    // Own days are never overwritten by incoming ones.
                    if (id !in wellness.own)
                        wellness.putRemote(id, if (deleted) null else data)
                }
                "run", "ride" -> applyRide(id, kind, deleted, data)
                "feel" -> {
                    // Feels for simulated rides are ignored. known changes only when the feel was
                    // applied.
                    if (id !in simulatedRideIds) feels?.let { f ->
                        f.applyFeelItem(id, item)?.let { applied -> known["feel:$id"] = applied.fingerprint }
                    }
                }
                "workout" -> if (applyWorkout(id, deleted, data)) workoutsChanged = true
            }
        }
        // Never null here: the loop above always posts at least once.
        cursor = cursorSent!!
        runsSynced = true
        // The state file is written last, so a failure in any earlier step leaves the stored
        // cursor and known set as they were.
        file.writeText(JSONObject().put("cursor", cursor).put("runsSynced", runsSynced).put("known", JSONObject(known)).toString())
        return workoutsChanged
    }

    /** Applies one incoming ride or run item to the local history. */
    private fun applyRide(id: String, kind: String, deleted: Boolean, data: JSONObject?) {
        // The id is checked before it is used to find or delete ride files.
        if (!RideFiles.validId(id)) return
        val knownKey = "$kind:$id"
        var current = history.rides.find { it.id == id && it.sport == kind }
        // Account data must never replace locally-computed demo data.
        if (current?.simulated == true) {
            if (deleted) known.remove(knownKey)
            return
        }
        if (deleted) {
            // With no matching record, files are deleted only when no ride of any sport uses this
            // id, since files are found by id alone.
            if (current != null) history.delete(current!!) else if (history.rides.none { it.id == id }) history.deleteRideFiles(id)
            if (kind == "run" && id.startsWith("hc-")) history.dismissHealthRide(id)
            known.remove(knownKey); return
        }
        val value = data ?: return
        runCatching {
            // isNull is also true when the key is missing, so an absent id gives null.
            val stravaId = if (value.isNull("stravaId")) null else value.getLong("stravaId")
            val uploaded = value.optBoolean("uploaded")
            val ridesource = value.optionalText("source")
            // A dismissed Health Connect run is not recreated, only marked as known.
            if (kind == "run" && ridesource == "healthconnect" && current == null && id in history.dismissed) {
                known[knownKey] = "remote"; return
            }
            if (current == null) {
                val created = remoteRide(id, value, uploaded, stravaId, ridesource, kind)
                history.save(created)
                current = created
            } else if (current!!.remote && ridesource != null && ridesource != "torneren") {
                // A remote ride from another source takes the account's copy.
                remoteRide(id, value, uploaded, stravaId, ridesource, kind).also { updated ->
                    if (updated != current) {
                        history.save(updated)
                        current = updated
                    }
                }
            } else if ((uploaded && !current!!.uploaded) || (stravaId != null && current!!.stravaActivityId == null)) {
                val merged = current!!.copy(uploaded = current!!.uploaded || uploaded, stravaActivityId = current!!.stravaActivityId ?: stravaId)
                history.save(merged)
                current = merged
            }
            // Remote rides get the "remote" fingerprint, the same value the push side builds, so
            // they are not pushed.
            known[knownKey] = if (current!!.remote) "remote" else fingerprint(current!!)
        }
    }

    /** The text field, or null when it is JSON null or empty. */
    private fun JSONObject.optionalText(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }

    private fun remoteRide(
        id: String,
        data: JSONObject,
        uploaded: Boolean,
        stravaId: Long?,
        source: String?,
        sport: String,
    ): RideRecord = RideRecord(
        id = id,
        title = data.getString("title"),
        startEpoch = data.getLong("startEpoch"),
        summary = HistoryRepo.summaryFromJson(data.getJSONObject("summary")),
        uploaded = uploaded,
        stravaActivityId = stravaId,
        remote = true,
        source = source,
        app = data.optionalText("app"),
        date = data.optionalText("date"),
        loadFrom = data.optionalText("loadFrom"),
        elevationM = elevationOf(data),
        sport = sport,
        paceSecondsPerKm = data.optDouble("paceSecondsPerKm").takeIf { it.isFinite() },
        gradePercent = data.optDouble("gradePercent").takeIf { it.isFinite() },
    )

    /** Validate an incoming .zwo's name and content before writing it,
     *  then track the post-write file state as absorbed. */
    private fun applyWorkout(id: String, deleted: Boolean, data: JSONObject?): Boolean {
        // Only letters, digits, space, underscore and hyphen are allowed, 1 to 80 characters, plus
        // ".zwo", so no path separator can reach the file name.
        if (!Regex("^[\\p{L}\\p{N} _-]{1,80}\\.zwo$").matches(id)) return false
        val key = "workout:$id"
        val target = workouts.importedFile(id)
        // Reports a change only when a file was actually removed.
        if (deleted) { known.remove(key); return target.delete() }
        val xml = data?.optString("zwo").orEmpty()
        // An item with empty or missing content is ignored.
        if (xml.isEmpty()) return false
        val changed = !target.exists() || target.readText() != xml
        if (changed) target.writeText(xml)
        known[key] = "${target.length()}|${target.lastModified()}"
        return changed
    }

    private companion object {
        /** Outgoing items per request. */
        const val BATCH = 200
    }
}
