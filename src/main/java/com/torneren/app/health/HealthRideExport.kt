/*
 * Exports finished rides to Health Connect and later removes them, tracking each ride in a private
 * SharedPreferences store. Per-owner keys map a ride to a link holding the client record id, a
 * pending flag and the record type names that may have been written. Legacy "ride:" keys are read
 * only to skip or delete. Deleting a link moves it to a "delete:" entry that is retried until
 * every type is gone. All writes and deletions run in coroutines under one mutex, and UI messages
 * are shown only while the captured session is still current.
 */
package com.torneren.app.health

import android.content.Context

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission

import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Prefs
import com.torneren.app.data.RideRecord
import com.torneren.app.net.UsageJournal

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

class HealthRideExport(
    context: Context,
    private val prefs: Prefs,
    private val history: HistoryRepo,
    private val events: UsageJournal,
    private val scope: CoroutineScope,
    private val client: () -> HealthConnectClient,
    private val showMessage: (String) -> Unit
) {
    /**
     * Types are the simple class names of records that may exist in Health Connect under this id,
     * so a deletion knows which record types to remove.
     */
    private data class Link(val id: String, val pending: Boolean, val types: Set<String>) {
        fun encode() = JSONObject()
            .put("id", id)
            .put("pending", pending)
            .put("types", JSONArray(types))
            .toString()
    }

    private val links = context.getSharedPreferences("health_ride_exports", Context.MODE_PRIVATE)
    private val operations = Mutex()
    /**
     * Maps a simple class name back to its record class; checkNotNull fails at construction for
     * any class without a simple name.
     */
    private val recordTypes = HealthRideRecords.types.associateBy { checkNotNull(it.simpleName) }

    /**
     * The owner is trimmed and lowercased before hashing, so " A " and "a" share one prefix.
     */
    private fun ownerPrefix(owner: String) =
        "export:${uuid(owner.trim().lowercase())}:"

    private fun legacyKey(owner: String, id: String) =
        "ride:${uuid("$owner\u0000$id")}"

    private fun uuid(value: String) =
        UUID.nameUUIDFromBytes(value.toByteArray()).toString()

    /**
     * A value such as "abc" with no JSON object becomes Link("abc", false, every known type), so
     * deleting it tries all record types.
     */
    private fun decode(key: String, value: String): Link {
        // Legacy entries hold only the record id and cover every record type.
        if (key.startsWith("ride:") || !value.startsWith("{")) {
            return Link(value, false, recordTypes.keys)
        }
        val json = JSONObject(value)
        val types = json.getJSONArray("types")
        return Link(
            json.getString("id"),
            json.getBoolean("pending"),
            (0 until types.length()).map { types.getString(it) }.toSet()
        )
    }

    private fun get(key: String): Link? = links.getString(key, null)?.let { decode(key, it) }

    /**
     * check turns a failed synchronous commit into an IllegalStateException.
     */
    private fun put(key: String, link: Link) = check(links.edit().putString(key, link.encode()).commit())

    private fun canExport() = prefs.canExportHealthRides && prefs.healthRideExport

    private fun eligible(ride: RideRecord) =
        ride.sport == "ride" && !ride.simulated && !ride.remote &&
            ride.source in setOf(null, "torneren")

    fun export(ride: RideRecord) {
        if (!canExport() || !eligible(ride)) return
        val owner = prefs.accountOwner
        val key = "${ownerPrefix(owner)}${ride.id}"
        val session = events.captureSession()
        // A legacy entry means the ride was already exported, so it is not written again.
        if (links.contains(legacyKey(owner, ride.id))) return

        try {
            if (!links.contains(key)) {
                // The id is reserved and committed before the launch, and an existing key keeps
                // its id, so retries reuse the same client record id.
                put(key, Link(UUID.randomUUID().toString(), true, emptySet()))
            }
        } catch (exception: Exception) {
            report(exception, session, "Could not save the ride to Health Connect")
            return
        }
        scope.launch { write(key, owner, ride.id, session) }
    }

    fun retryPending() {
        retryDeletions()
        if (!canExport()) return
        val owner = prefs.accountOwner
        val prefix = ownerPrefix(owner)
        val session = events.captureSession()
        val keys = links.all.keys.filter { it.startsWith(prefix) && get(it)?.pending == true }
        scope.launch {
            keys.forEach { write(it, owner, it.removePrefix(prefix), session) }
        }
    }

    private suspend fun write(
        key: String,
        owner: String,
        rideId: String,
        session: UsageJournal.Session
    ) {
        operations.withLock {
            try {
                // Re-reads under the lock because the link may have been deleted or finished since
                // the write was queued.
                val link = get(key) ?: return
                if (!link.pending || !mayWrite(owner, session, key, link)) return

                val (ride, file) = withContext(Dispatchers.IO) {
                    history.localRecording(owner, rideId)
                } ?: return
                if (!eligible(ride)) return

                val records = withContext(Dispatchers.IO) {
                    HealthRideRecords.build(link.id, ride, HealthRideRecords.readSamples(file), true)
                }
                val healthClient = client()
                if (!healthClient.permissionController.getGrantedPermissions()
                        .containsAll(HealthConnect.WRITE_PERMISSIONS)
                ) {
                    throw SecurityException()
                }

                // The union keeps types saved by earlier attempts, so none are lost if this
                // attempt builds fewer records.
                val exportedTypes = link.types + records.map { checkNotNull(it::class.simpleName) }
                val saved = link.copy(types = exportedTypes)
                // Re-checked after the suspending calls, because the account, the session or the
                // link may have changed meanwhile; queueDeletions edits links without taking the
                // mutex.
                if (!mayWrite(owner, session, key, link) || !file.exists()) return
                // Types are committed before the insert, so a deletion queued during or after it
                // still covers every inserted type.
                put(key, saved)
                healthClient.insertRecords(records)
                // Cleared only if the link was not deleted during the insert; otherwise put would
                // bring the removed key back.
                if (get(key)?.id == link.id) put(key, saved.copy(pending = false))
                if (events.isCurrent(session)) {
                    events.track("healthconnect_export", "action" to "saved", "rides" to 1)
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops.
                throw cancelled
            } catch (exception: Exception) {
                report(
                    exception,
                    session,
                    if (exception is SecurityException) {
                        "Health Connect: write permissions are required"
                    } else "Could not save the ride to Health Connect"
                )
            }
        }
    }

    /**
     * Every condition must hold: export still allowed, same account, current session and an
     * unchanged link id.
     */
    private fun mayWrite(
        owner: String,
        session: UsageJournal.Session,
        key: String,
        link: Link
    ) = canExport() && prefs.accountOwner == owner && events.isCurrent(session) && get(key)?.id == link.id

    fun delete(owner: String, rideId: String) {
        queueDeletions(setOf(ownerPrefix(owner) + rideId, legacyKey(owner, rideId)))
    }

    fun clear(owner: String, all: Boolean, rides: Set<String>, entireOwner: Boolean) {
        val keys = if (all) {
            // Matches every owner's link and legacy entry; "delete:" entries are left alone.
            links.all.keys.filter { it.startsWith("export:") || it.startsWith("ride:") }.toSet()
        } else {
            val prefix = ownerPrefix(owner)
            val owned = if (entireOwner) {
                links.all.keys.filter { it.startsWith(prefix) }
            } else rides.map { prefix + it }
            (owned + rides.map { legacyKey(owner, it) }).toSet()
        }
        queueDeletions(keys)
    }

    private fun queueDeletions(keys: Set<String>) {
        val queue = links.edit()
        val deleteKeys = linkedSetOf<String>()
        var changed = false
        keys.forEach { key ->
            val link = get(key) ?: return@forEach
            changed = true
            queue.remove(key)
            // A link with no types never reached the insert, so removing its key is enough.
            if (link.types.isEmpty()) return@forEach
            val deletionKey = "delete:${link.id}"
            // Merges with any deletion entry that already holds this id, e.g. {A} plus {B} gives
            // {A, B}.
            val types = link.types + (get(deletionKey)?.types ?: emptySet())
            queue.putString(deletionKey, link.copy(pending = false, types = types).encode())
            deleteKeys += deletionKey
        }
        if (!changed) return
        // One commit removes the links and adds their deletion entries together; if it fails,
        // nothing changes and the error is rethrown after reporting.
        if (!queue.commit()) {
            val exception = IllegalStateException("Could not persist Health Connect deletions")
            report(exception, events.captureSession(), "Could not delete the ride from Health Connect")
            throw exception
        }
        // Only entries touched here run now; older ones wait for retryDeletions.
        runDeletions(deleteKeys)
    }

    fun retryDeletions() {
        runDeletions(links.all.keys.filter { it.startsWith("delete:") })
    }

    private fun runDeletions(keys: Collection<String>) {
        if (keys.isEmpty()) return
        val session = events.captureSession()
        scope.launch {
            // One failing key is reported and does not stop the rest.
            keys.forEach { key ->
                try {
                    deleteRecords(key)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (exception: Exception) {
                    report(exception, session, "Could not delete the ride from Health Connect")
                }
            }
        }
    }

    private suspend fun deleteRecords(key: String) {
        operations.withLock {
            val link = get(key) ?: return
            val healthClient = client()
            val granted = healthClient.permissionController.getGrantedPermissions()
            val remaining = link.types.toMutableSet()
            var failure: Exception? = null
            link.types.forEach { typeName ->
                try {
                    // An unknown type name throws here and counts as a failure, so that type stays
                    // in remaining.
                    val recordType = recordTypes.getValue(typeName)
                    if (!granted.contains(HealthPermission.getWritePermission(recordType))) {
                        throw SecurityException()
                    }
                    // Deletes by client record id equal to the link id, with no platform record
                    // ids.
                    healthClient.deleteRecords(recordType, emptyList(), listOf(link.id))
                    remaining -= typeName
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (exception: Exception) {
                    if (failure == null) failure = exception
                }
            }
            when {
                // The entry is dropped once every type is deleted, shrunk if only some were, and
                // left unchanged if none were.
                remaining.isEmpty() -> check(links.edit().remove(key).commit())
                remaining != link.types -> put(key, link.copy(types = remaining))
            }
            // Only the first failure is rethrown, and runDeletions reports it.
            failure?.let { throw it }
        }
    }

    private fun report(
        exception: Exception,
        session: UsageJournal.Session,
        message: String
    ) {
        events.error("healthconnect_export", exception, session)
        // The error is always logged; the message is shown only while the session is still
        // current.
        if (events.isCurrent(session)) showMessage(message)
    }
}
