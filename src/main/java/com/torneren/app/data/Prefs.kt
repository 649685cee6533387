package com.torneren.app.data

import android.content.Context
import com.torneren.app.AppLog
import java.io.File
import java.io.IOException
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Typed accessors over the app's single SharedPreferences file.
 */
class Prefs(context: Context) {
    /**
     * Every key lives in this one private file, and renaming it leaves the stored values behind.
     */
    private val sp = context.getSharedPreferences("torneren", Context.MODE_PRIVATE)

    // Ids of recordings whose post-save work has not finished, so that work can be retried.
    // Written synchronously (commit()) so the marker is durable. A marker that cannot be written
    // is logged rather than treated as a failed save. Only a real change of the set is written.
    internal val failedRideIds: Set<String>
        get() = sp.getStringSet("failedRideIds", emptySet()) ?: emptySet()

    /**
     * saved=true removes the id and saved=false adds it. A repeated mark gives an equal set and
     * writes nothing. Minus and plus build a new set, so the instance returned by getStringSet is
     * never modified.
     */
    internal fun markRideSave(id: String, saved: Boolean) {
        val old = failedRideIds
        val new = if (saved) old - id else old + id
        // commit() returns whether the edit really reached disk, so log nothing on success.
        if (new != old && !sp.edit().putStringSet("failedRideIds", new).commit()) {
            AppLog.error("Could not save the failed ride marker")
        }
    }

    var intervalBeeps: Boolean
        get() = sp.getBoolean("intervalBeeps", true)
        set(v) = sp.edit().putBoolean("intervalBeeps", v).apply()

    internal var usageEventQueue: String
        get() = sp.getString("usageEventQueue", "") ?: ""
        set(v) = sp.edit().putString("usageEventQueue", v).apply()

    // Default ON.
    var autoRide: Boolean
        get() = sp.getBoolean("autoRide", true)
        set(v) = sp.edit().putBoolean("autoRide", v).apply()

    var sendUsageStatistics: Boolean
        get() = sp.getBoolean("sendUsageStatistics", true)
        set(v) = sp.edit().putBoolean("sendUsageStatistics", v).apply()

    var dailyReminder: Boolean
        get() = sp.getBoolean("dailyReminder", true)
        set(v) { sp.edit().putBoolean("dailyReminder", v).apply() }

    var runProfileUpdated: Long
        get() = sp.getLong("runProfileUpdated", 0L)
        set(value) = sp.edit().putLong("runProfileUpdated", value).apply()

    val ftp: Int
        get() = sp.getInt("ftp", 200)

    var healthConnect: Boolean
        get() = sp.getBoolean("healthConnect", false)
        set(v) = sp.edit().putBoolean("healthConnect", v).apply()

    var healthRideExport: Boolean
        get() = sp.getBoolean("healthRideExport", false)
        set(v) = sp.edit().putBoolean("healthRideExport", v).apply()

    var experimentalTreadmillControl: Boolean
        get() = sp.getBoolean("experimentalTreadmillControl", false)
        set(value) = sp.edit().putBoolean("experimentalTreadmillControl", value).apply()

    var treadmillSafetyAccepted: Boolean
        get() = sp.getBoolean("treadmillSafetyAccepted", false)
        set(v) = sp.edit().putBoolean("treadmillSafetyAccepted", v).apply()

    // Default OFF.
    var stravaRunAutoUpload: Boolean
        get() = sp.getBoolean("stravaRunAutoUpload", false)
        set(v) = sp.edit().putBoolean("stravaRunAutoUpload", v).apply()

    // Default ON.
    var stravaAutoUpload: Boolean
        get() = sp.getBoolean("stravaAutoUpload", true)
        set(v) = sp.edit().putBoolean("stravaAutoUpload", v).apply()

    var stravaAccessToken: String
        get() = str("stravaAccess")
        set(v) = put("stravaAccess", v)

    var stravaRefreshToken: String
        get() = str("stravaRefresh")
        set(v) = put("stravaRefresh", v)

    var stravaExpiresAt: Long
        get() = sp.getLong("stravaExpires", 0L)
        set(v) = sp.edit().putLong("stravaExpires", v).apply()

    var coachNoteSections: String
        get() = sp.getString("coachNoteSections", "") ?: ""
        set(v) = sp.edit().putString("coachNoteSections", v).apply()
    var coachProfile: String
        get() = sp.getString("coachProfile", "") ?: ""
        set(v) = sp.edit().putString("coachProfile", v).apply()
    var coachNotes: String
        get() = sp.getString("coachNotes", "") ?: ""
        set(v) = sp.edit().putString("coachNotes", v).apply()
    var coachNotesUpdated: Long
        get() = sp.getLong("coachNotesUpdated", 0L)
        set(v) = sp.edit().putLong("coachNotesUpdated", v).apply()
    var stravaConnected: Boolean
        get() = sp.getBoolean("stravaConnected", false)
        set(v) = sp.edit().putBoolean("stravaConnected", v).apply()

    // Strava tokens are held but can no longer be used; distinct from "not connected".
    var stravaBroken: Boolean
        get() = sp.getBoolean("stravaBroken", false)
        set(v) = sp.edit().putBoolean("stravaBroken", v).apply()

    // Whether Strava data may be used for the AI coach. Default OFF, and cleared with the
    // account data.
    var stravaForAi: Boolean
        get() = sp.getBoolean("stravaForAi", false)
        set(v) = sp.edit().putBoolean("stravaForAi", v).apply()

    // The signed-in account's email.
    var accountEmail: String
        get() = sp.getString("accountEmail", "") ?: ""
        set(v) = sp.edit().putString("accountEmail", v).apply()

    // The signed-in account's session token.
    var accountToken: String
        get() = sp.getString("accountToken", "") ?: ""
        set(v) = sp.edit().putString("accountToken", v).apply()

    // Owner of the local account data. It outlives sign-out until the cleanup finishes; when no
    // owner is stored, the current email is used.
    val accountOwner: String get() =
        sp.getString("accountOwner", "").orEmpty().ifEmpty { accountEmail }

    // Durable account-cleanup state, written with commit().
    val accountCleanupPending: Boolean
        get() = sp.getBoolean("accountCleanupPending", false)
    val accountCleanupAll: Boolean
        get() = sp.getBoolean("accountCleanupAll", false)
    val accountCleanupDiscarded: Set<String>
        get() = sp.getStringSet("accountCleanupDiscarded", emptySet()).orEmpty()
    val accountCleanupDeletesRideFiles: Boolean
        get() = sp.getBoolean("accountCleanupDeletesRideFiles", false)

    // Stores the whole sign-in in one synchronous commit.
    fun saveAccountSession(token: String, email: String, synced: Boolean) {
        // The owner is set to the new email with the session, which replaces any owner kept from
        // an earlier sign-out. A stale Strava authorization is dropped in the same commit, and
        // check() throws if it fails.
        check(sp.edit()
            .putString("accountOwner", email)
            .putString("accountEmail", email)
            .putString("accountToken", token)
            .putBoolean("accountSynced", synced)
            .remove("stravaAuthorization")
            .commit())
    }

    fun dropAccountSession(
        clearing: Boolean = false,
        deleteRideFiles: Boolean = false,
        all: Boolean = false,
        discarded: Set<String> = emptySet(),
    ) {
        // accountOwner is read before the email is removed and is stored explicitly. Because
        // accountOwner falls back to accountEmail, skipping this step would leave no owner once
        // the email is gone.
        val edit = sp.edit()
            .putString("accountOwner", accountOwner)
            .remove("accountToken").remove("accountEmail")
            // Drop an in-progress sign-in verifier and Strava authorization together with the session.
            .remove("signInVerifier").remove("stravaAuthorization")
        // A cleanup already pending is kept as it is, unless all data is being cleared.
        if (clearing && (!accountCleanupPending || all)) {
            // The discarded set replaces any stored set as a whole.
            edit
                .putBoolean("accountCleanupPending", true)
                .putBoolean("accountCleanupDeletesRideFiles", deleteRideFiles)
                .putBoolean("accountCleanupAll", all)
                .putStringSet("accountCleanupDiscarded", discarded)
        }
        // check() throws IllegalStateException when the commit does not reach disk, so a caller
        // never continues with a session that is still stored.
        check(edit.commit())
    }

    /**
     * Once the owner is removed, accountOwner falls back to the current accountEmail again. The
     * failedRideIds key is left in place here.
     */
    fun finishAccountCleanup() =
        check(sp.edit()
            .remove("accountOwner")
            .remove("accountSynced")
            .remove("accountCleanupPending")
            .remove("accountCleanupDeletesRideFiles")
            .remove("accountCleanupAll")
            .remove("accountCleanupDiscarded")
            .commit())

    /**
     * The stored key is "e2eNoAccount", not the property name.
     */
    val testNoAccount: Boolean
        get() = sp.getBoolean("e2eNoAccount", false)

    /**
     * A stored token does not count while cleanup is pending, so the account reads as inactive
     * between sign-out and finishAccountCleanup.
     */
    internal val hasActiveAccount: Boolean
        get() = !accountCleanupPending && accountToken.isNotEmpty()

    /**
     * With the e2eNoAccount flag set, rides can be exported to Health with no account.
     */
    internal val canExportHealthRides: Boolean
        get() = hasActiveAccount || testNoAccount

    var stravaAuthorization: String
        get() = str("stravaAuthorization")
        set(value) = put("stravaAuthorization", value)

    var signInVerifier: String
        get() = str("signInVerifier")
        set(v) = put("signInVerifier", v)

    // FTP history of the signed-in account. Stored data that cannot be read gives an empty
    // history, so the caller never sees an exception.
    internal fun ftpHistory(): List<FtpEntry> = ftpHistory(accountEmail)

    private fun ftpHistory(owner: String): List<FtpEntry> {
        // History belongs to the email stored in ftpHistoryAccount. Another signed-in email, or
        // none, reads an empty list rather than someone else's entries.
        if (owner.isEmpty() || str("ftpHistoryAccount") != owner) return emptyList()
        return runCatching {
            // A missing or empty value is not valid JSON, so it takes the empty-list path.
            val array = JSONArray(str("ftpHistory"))
            (0 until array.length()).map { index ->
                val entry = array.getJSONObject(index)
                // One entry without a "date" string or an "ftp" int throws, which makes the whole
                // history read as empty.
                FtpEntry(entry.getString("date"), entry.getInt("ftp"))
            }
        }.getOrElse { emptyList() }
    }

    // Keys of dismissed advice; unreadable data reads as empty.
    internal fun dismissedAdvice(): List<String> = runCatching {
        val array = JSONArray(str("dismissedAdvice"))
        (0 until array.length()).map { array.getString(it) }
    }.getOrElse { emptyList() }

    internal fun dismissAdvice(key: String, trim: Boolean): List<String> {
        val old = dismissedAdvice()
        // When trimming, keep only the newest forty keys.
        val new = (old + key).let { if (trim) it.takeLast(40) else it }
        // Written with apply(), so unlike the account state this is not durable on return.
        put("dismissedAdvice", JSONArray(new).toString())
        return new
    }

    // Erase the account-owned local data.
    fun clearAccountData() {
        // Session, owner and cleanup keys are not in this list. Device, language and reminder
        // settings are not in it either, so they survive.
        val edit = sp.edit()
        listOf(
            "name", "ftp", "weight", "maxHr", "restingHr", "profileUpdated", "profileBase",
            "profileBaseVersion", "thresholdPace", "lthr", "maxTreadmillSpeed", "maxTreadmillIncline",
            "runProfileUpdated", "ftpHistory", "ftpHistoryAccount", "dismissedAdvice", "healthConnect",
            "healthRideExport", "stravaAutoUpload", "stravaRunAutoUpload",
            "treadmillSafetyAccepted", "experimentalTreadmillControl",
            "stravaAccess", "stravaRefresh", "stravaExpires", "stravaConnected",
            "stravaBroken", "stravaForAi",
            "coachNotes", "coachNotesUpdated", "coachNoteSections", "coachProfile",
            "cyclingLthr", "accountTreadmillSpeed", "accountTreadmillIncline",
            "failedRideIds",
        ).forEach { edit.remove(it) }
        // Fails if the reset did not reach disk.
        check(edit.commit())
    }

    /**
     * An empty or missing value reads as "auto".
     */
    var language: String
        get() = str("language").ifEmpty { "auto" }
        set(v) = put("language", v)

    // Hour of day (0..23) for the daily workout reminder. Defaults to 07:00.
    var reminderHour: Int
        get() = sp.getInt("reminderHour", 7)
        set(v) = sp.edit().putInt("reminderHour", v).apply()

    var weeklySummary: Boolean
        get() = sp.getBoolean("weeklySummary", true)
        set(v) = sp.edit().putBoolean("weeklySummary", v).apply()

    var autoSendReports: Boolean
        get() = sp.getBoolean("autoSendReports", false)
        set(v) = sp.edit().putBoolean("autoSendReports", v).apply()

    var profileUpdated: Long
        get() = sp.getLong("profileUpdated", 0L)
        set(v) = sp.edit().putLong("profileUpdated", v).apply()

    var profileBase: String?
        get() = sp.getString("profileBase", null)
        set(value) = sp.edit().putString("profileBase", value).apply()

    var profileBaseVersion: Long
        get() = sp.getLong("profileBaseVersion", 0L)
        set(value) = sp.edit().putLong("profileBaseVersion", value).apply()

    fun loadProfile(): Profile {
        // A stored 0, which is what saveProfile writes for null, means unset.
        val cLthr = sp.getInt("cyclingLthr", 0).takeIf { it > 0 }
        // An account treadmill value outside its range, including the -1 written for null, reads
        // as null. The maximum limits below are clamped instead.
        return Profile(
            name = str("name"), ftp = ftp, weightKg = sp.getFloat("weight", 75f).toDouble(),
            maxHr = sp.getInt("maxHr", 185), restingHr = sp.getInt("restingHr", 55),
            cyclingLthr = cLthr,
            accountTreadmillSpeed = sp.getInt("accountTreadmillSpeed", -1)
                .takeIf { it in RunProfile.TREADMILL_SPEED_RANGE },
            accountTreadmillIncline = sp.getInt("accountTreadmillIncline", -1)
                .takeIf { it in RunProfile.TREADMILL_INCLINE_RANGE },
            runProfile = RunProfile(
                thresholdPace = sp.getInt("thresholdPace", 0).takeIf { it > 0 },
                lthr = sp.getInt("lthr", 0).takeIf { it > 0 },
                // Stored limits are clamped into the supported ranges.
                maxTreadmillSpeed = sp.getInt("maxTreadmillSpeed", RunProfile.DEFAULT_TREADMILL_SPEED)
                    .coerceIn(RunProfile.TREADMILL_SPEED_RANGE),
                maxTreadmillIncline = sp.getInt("maxTreadmillIncline", RunProfile.DEFAULT_TREADMILL_INCLINE)
                    .coerceIn(RunProfile.TREADMILL_INCLINE_RANGE),
            ),
        )
    }

    // Writes the profile in one edit; with trackFtp and a signed-in account, the FTP is also
    // recorded in that account's history.
    fun saveProfile(p: Profile, trackFtp: Boolean = false) {
        // Uses apply(), so the write is asynchronous and a failure is not reported. Null optional
        // fields are stored as 0 or -1, which loadProfile reads back as null.
        sp.edit()
            .putString("name", p.name)
            .putInt("ftp", p.ftp)
            .putFloat("weight", p.weightKg.toFloat())
            .putInt("maxHr", p.maxHr)
            .putInt("restingHr", p.restingHr)
            .putInt("cyclingLthr", p.cyclingLthr ?: 0)
            .putInt("accountTreadmillSpeed", p.accountTreadmillSpeed ?: -1)
            .putInt("accountTreadmillIncline", p.accountTreadmillIncline ?: -1)
            .putInt("thresholdPace", p.runProfile.thresholdPace ?: 0)
            .putInt("lthr", p.runProfile.lthr ?: 0)
            .putInt("maxTreadmillSpeed", p.runProfile.maxTreadmillSpeed)
            .putInt("maxTreadmillIncline", p.runProfile.maxTreadmillIncline)
            .also { e ->
                val owner = accountEmail
                // Without tracking or a signed-in email, the profile is still saved; only the
                // history write is skipped.
                if (!trackFtp || owner.isEmpty()) return@also
                // The history is read before this edit applies, and LocalDate.now() uses the
                // device's default time zone.
                val h = ftpHistory(owner).recordFtp(p.ftp, LocalDate.now())
                // The owner is stored in the same edit as the history, so the pair can never
                // disagree on disk.
                e.putString("ftpHistoryAccount", owner).putString(
                    "ftpHistory",
                    JSONArray(h.map { JSONObject().put("date", it.date).put("ftp", it.ftp) }).toString(),
                )
            }
            .apply()
    }

    var accountSynced: Boolean
        get() = sp.getBoolean("accountSynced", false)
        set(v) = sp.edit().putBoolean("accountSynced", v).apply()

    private fun str(k: String) = sp.getString(k, "") ?: ""
    private fun put(k: String, v: String) = sp.edit().putString(k, v).apply()

    // Remembered device address and name per device role.
    fun deviceAddress(roleKey: String) = str("dev_addr_$roleKey")
    /**
     * The keys are prefixed per role, so each role remembers its own device.
     */
    fun deviceName(roleKey: String) = str("dev_name_$roleKey")
    fun saveDevice(roleKey: String, address: String, name: String) {
        put("dev_addr_$roleKey", address); put("dev_name_$roleKey", name)
    }
}

/**
 * A new FTP is only a step when it differs from the last recorded step,
 * and a second measurement on the same day replaces the first.
 */
fun List<FtpEntry>.recordFtp(ftp: Int, today: LocalDate): List<FtpEntry> {
    if (lastOrNull()?.ftp == ftp) return this
    // A same-day entry is replaced; if the previous step already equals ftp, today's entry is
    // simply dropped.
    val base = if (lastOrNull()?.date == today.toString()) dropLast(1) else this
    return if (base.lastOrNull()?.ftp == ftp) base
    else base + FtpEntry(today.toString(), ftp)
}

/** Delete an account's file, but never report success when it survived. */
fun File.deleteAccountFile() {
    if (exists() && !deleteRecursively()) {
        throw IOException("Account file could not be deleted: $name")
    }
}
