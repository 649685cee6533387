package com.torneren.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torneren.app.coach.getProfileFields
import com.torneren.app.data.Prefs
import com.torneren.app.data.RunProfile
import com.torneren.app.net.AccountClient
import com.torneren.app.net.AiConnection
import com.torneren.app.net.UsageJournal
import com.torneren.app.plan.Race
import com.torneren.app.plan.RaceSchedule
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = Prefs(app)

    private val events = UsageJournal()

    /** Cloud account (sync, servers, AI). */
    private val account = AccountClient(app)

    fun loadAiConnections() {
        if (!account.isSignedIn()) return
        viewModelScope.launch {
            runCatching { account.connections() }
                .onSuccess {
                    aiConnections = it
                    aiError = null
                }
                .onFailure { aiError = it.message }
        }
    }

    fun disconnectAi(connection: AiConnection) {
        viewModelScope.launch {
            runCatching { account.disconnectAi(connection.id) }
                .onSuccess { message = t("{0} disconnected", connection.name) }
                .onFailure { message = it.message }
            // The list is reloaded whether or not the disconnect succeeded.
            loadAiConnections()
        }
    }

    /** Null when the request failed or a newer session started meanwhile. */
    suspend fun calendarLink(reset: Boolean = false): String? {
        // The session is taken before the request so a reply arriving after a newer session
        // started is dropped.
        val session = events.captureSession()
        return try {
            val link = account.calendarLink(Tr.polish, reset)
            if (!events.isCurrent(session)) null else link
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors from a stale session are neither logged nor shown.
            if (events.isCurrent(session)) {
                events.error("export", e, session)
                message = t("Could not get the calendar link: {0}", e.message ?: "")
            }
            null
        }
    }

    private fun profileJson(): JSONObject = JSONObject().put("name", profile.name).put("ftp", profile.ftp)
        .put("weightKg", profile.weightKg).put("maxHr", profile.maxHr)
        .put("restingHr", profile.restingHr)

    /** Out-of-range FTP and weight keep the current values; other out-of-range fields are cleared. */
    private fun applyProfile(data: JSONObject, updated: Long) {
        val name = data.optString("name", profile.name)
        // FTP outside 50..600 W, e.g. 20, keeps the current FTP rather than clearing it.
        val ftp = data.optInt("ftp", profile.ftp).takeIf { it in 50..600 } ?: profile.ftp
        val weightKg = data.optDouble("weightKg", profile.weightKg).takeIf { it in 30.0..200.0 } ?: profile.weightKg
        val maxHr = data.optInt("maxHr", profile.maxHr)
        val restingHr = data.optInt("restingHr", profile.restingHr)
        // A missing lthr reads as 0, which is out of range and so becomes null.
        val lthr = data.optInt("lthr").takeIf { it in 40..240 }
        // A missing key reads as -1 and is then checked against the range.
        val maxTreadmillSpeed = data.optInt("maxTreadmillSpeed", -1)
            .takeIf { it in RunProfile.TREADMILL_SPEED_RANGE }
        val maxTreadmillIncline = data.optInt("maxTreadmillIncline", -1)
            .takeIf { it in RunProfile.TREADMILL_INCLINE_RANGE }
        val p = profile.copy(
            name, ftp, weightKg, maxHr, restingHr, profile.runProfile,
            lthr, maxTreadmillSpeed, maxTreadmillIncline
        )
        profile = p
        prefs.saveProfile(p, true)
        prefs.profileUpdated = updated
        // The base is built after the profile is assigned, so it holds the values just applied,
        // stamped with the same version.
        prefs.profileBase = profileJson().toString()
        prefs.profileBaseVersion = updated
        val coach = JSONObject()
        if (data.has("coachChangedAt")) {
            coach.put("coachChangedAt", data.getLong("coachChangedAt"))
        }
        // Fields already covered by the base profile or the run profile are not copied.
        for (key in getProfileFields().keys - setOf("weightKg", "maxHr", "restingHr", "thresholdPace")) {
            if (data.has(key)) {
                coach.put(key, data.get(key))
            }
        }
        coachProfile = coach
        prefs.coachProfile = coachProfile.toString()
    }

    private fun applyRaces(result: JSONObject) {
        val doc = result.optJSONObject("races") ?: return
        val updated = doc.optLong("updated")
        // Only a strictly newer version replaces the races; an equal one is ignored.
        if (updated > racesVersion) {
            val data = doc.getJSONObject("data")
            // Races come from JSON keys in no fixed order, so RaceSchedule.ordered sets the order.
            races = RaceSchedule.ordered(data.keys().asSequence().map { Race.from(data.getJSONObject(it)) }.toList())
            racesVersion = updated
        }
    }

    private fun applyCoachDocs(result: JSONObject) {
        applyRaces(result)
        val notes = result.optJSONObject("notes")
        if (notes != null && notes.optLong("updated") > prefs.coachNotesUpdated) {
            applyCoachNotes(notes)
        }
        val runDoc = result.optJSONObject("runProfile")
        if (runDoc != null) {
            val updated = runDoc.optLong("updated")
            if (updated > prefs.runProfileUpdated) {
                val data = runDoc.getJSONObject("data")
                // Missing or zero values become null in the run profile.
                val thresholdPace = data.optInt("thresholdPace").takeIf { it > 0 }
                val lthr = data.optInt("lthr").takeIf { it > 0 }
                profile = profile.copy(runProfile = profile.runProfile.copy(thresholdPace, lthr))
                prefs.saveProfile(profile)
                // The version is stored after the profile is saved.
                prefs.runProfileUpdated = updated
            }
        }
        val profileDoc = result.optJSONObject("profile")
        if (profileDoc != null && profileDoc.optLong("updated") > prefs.profileBaseVersion) {
            applyProfile(profileDoc.getJSONObject("data"), profileDoc.optLong("updated"))
        }
    }
}
