/*
 * Wraps the platform's Health Connect client and turns its raw records into the app's wellness
 * days, imported sessions and latest body weight. Every public read first takes the client, which
 * is null unless getStatus reports AVAILABLE, and then the granted subset of PERMISSIONS. Each
 * data type is read only when its own permission is in that subset, so a missing grant empties or
 * nulls just that field. All record fetches go through readAll, which pages through one record
 * type over one time window. No state is shared between calls except acceptOwnRecords, which
 * readRides consults on each call.
 */
package com.torneren.app.health

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.torneren.app.data.WellnessDay
import com.torneren.app.data.WellnessDays
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.reflect.KClass

/**
 * Reads recovery, sleep, ride and weight data from Android Health Connect.
 */
class HealthConnect(
    private val context: Context,
    /** A client that stands in for Health Connect's own, e.g. in a test; null uses the platform's. */
    private val given: HealthConnectClient? = null,
) {

    /**
     * NEEDS_UPDATE means the provider is installed but must be updated before the SDK can be used.
     */
    enum class Status { AVAILABLE, NEEDS_UPDATE, UNAVAILABLE }

    /**
     * An injected client always counts as AVAILABLE, so the SDK status check is skipped entirely
     * in that case.
     */
    fun getStatus(): Status =
        if (given != null) Status.AVAILABLE else when (HealthConnectClient.getSdkStatus(context)) {
            // Any SDK code other than these two, including unavailable, maps to UNAVAILABLE.
            HealthConnectClient.SDK_AVAILABLE -> Status.AVAILABLE
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> Status.NEEDS_UPDATE
            else -> Status.UNAVAILABLE
        }

    /**
     * Re-evaluated on every access, so the status is checked again each time; callers copy it into
     * a local once per read.
     */
    private val client: HealthConnectClient?
        get() = if (getStatus() == Status.AVAILABLE) given ?: HealthConnectClient.getOrCreate(context) else null

    /** Returns the client, throwing when Health Connect is unavailable. */
    internal fun requireClient(): HealthConnectClient = checkNotNull(client)

    /**
     * The contract takes the permission strings to request and yields the set the user granted.
     */
    fun permissionContract(): ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    /** The subset of [PERMISSIONS] currently granted (empty when unavailable). */
    suspend fun granted(): Set<String> =
        runCatching { client?.permissionController?.getGrantedPermissions() }
            .getOrNull().orEmpty().intersect(PERMISSIONS)

    /** Opens Health Connect settings, or its Play Store page when it isn't available. */
    fun settingsIntent(): Intent =
        if (getStatus() == Status.AVAILABLE) {
            // Reached only when the status is AVAILABLE, which includes the injected-client case.
            Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
        } else {
            // Taken for both NEEDS_UPDATE and UNAVAILABLE, so the user is sent to the store page
            // to install or update.
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"),
            )
        }

    /**
     * Pulls recent recovery signals and nightly sleep, leniently: a per-type
     * permission check means a single ungranted data type just omits that
     * signal instead of failing the whole read.
     */
    suspend fun read(days: Int = 42): List<WellnessDay> {
        // Returns nothing, rather than failing, when Health Connect isn't usable.
        val client = client ?: return emptyList()
        val grantedTypes = granted()
        val zone = ZoneId.systemDefault()
        val end = Instant.now()
        // The window runs back from the current instant by whole 24-hour days, so days = 42 covers
        // the last 1008 hours, not calendar days.
        val range = TimeRangeFilter.between(end.minus(Duration.ofDays(days.toLong())), end)

        // Each recovery sample is kept as its timestamp and value pair; WellnessDays.build does
        // the grouping into days.
        val hrv = if (HRV in grantedTypes) {
            readAll(client, HeartRateVariabilityRmssdRecord::class, range)
                .map { it.time to it.heartRateVariabilityMillis }
        } else emptyList()

        val resting = if (RESTING in grantedTypes) {
            readAll(client, RestingHeartRateRecord::class, range)
                .map { it.time to it.beatsPerMinute }
        } else emptyList()

        // Without the sleep permission, build from the recovery signals alone.
        if (SLEEP !in grantedTypes) return WellnessDays.build(hrv, resting, emptyList(), zone)

        // Each sleep session becomes one Night, with time asleep equal to the session length minus
        // its awake, out-of-bed and awake-in-bed stages.
        val nights = readAll(client, SleepSessionRecord::class, range).map { s ->
            val awakeSec = s.stages.filter { it.stage in AWAKE_STAGES }
                .sumOf { Duration.between(it.startTime, it.endTime).seconds }
            // For example, a session from 23:00 to 07:00 is 28800 s; with 1800 s of awake stages
            // it gives 27000 s. The floor at zero keeps the value from going negative when the
            // stage totals exceed the session span.
            val asleepSec =
                (Duration.between(s.startTime, s.endTime).seconds - awakeSec).coerceAtLeast(0)
            // Heart rate is fetched once per night, restricted to that session's own start and
            // end, and flattened into bare bpm values.
            val hr = if (HEART in grantedTypes) {
                readAll(
                    client,
                    HeartRateRecord::class,
                    TimeRangeFilter.between(s.startTime, s.endTime),
                ).flatMap { rec -> rec.samples.map { it.beatsPerMinute } }
            } else emptyList()
            // The night is tied to its end time, so a sleep crossing midnight lands on the morning
            // it ended.
            WellnessDays.Night(s.endTime, asleepSec.toInt(), hr)
        }
        return WellnessDays.build(hrv, resting, nights, zone)
    }

    /** When true, sessions this app wrote itself are imported too. */
    var acceptOwnRecords: Boolean = false

    /**
     * Pulls cycling/running [ExerciseSessionRecord]s from the last [days]
     * with their in-window samples from the same source app.
     *
     * Sessions this app itself wrote are excluded unless [acceptOwnRecords].
     */
    suspend fun readRides(days: Int = 14): List<HcSession> {
        val client = client ?: return emptyList()
        val grantedTypes = granted()
        // Without exercise read access no sessions are returned, even if sample types are granted.
        if (EXERCISE !in grantedTypes) return emptyList()
        val end = Instant.now()
        val range = TimeRangeFilter.between(end.minus(Duration.ofDays(days.toLong())), end)
        // Own-app sessions are dropped unless acceptOwnRecords is set; sessions from the
        // STRAVA_APP package are dropped in all cases.
        val sessions = readAll(client, ExerciseSessionRecord::class, range)
            .filter { acceptOwnRecords || it.metadata.dataOrigin.packageName != context.packageName }
            // Records that came from Strava are skipped.
            .filter { it.metadata.dataOrigin.packageName != STRAVA_APP }
        // Sessions whose type exerciseSport can't map are skipped, so only ride and run sessions
        // are returned.
        return sessions.mapNotNull { s ->
            val sport = exerciseSport(s.exerciseType) ?: return@mapNotNull null
            val treadmill = s.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL
            // Every sample query below is limited to the session's own time span.
            val window = TimeRangeFilter.between(s.startTime, s.endTime)
            // The session's source package decides both the displayed app name and which samples
            // are kept.
            val origin = s.metadata.dataOrigin.packageName
            HcSession(
                id = s.metadata.id,
                start = s.startTime,
                end = s.endTime,
                title = s.title,
                app = appName(origin),
                heartRate = if (HEART in grantedTypes) {
                    // Samples written by other apps over the same time span are discarded, so
                    // overlapping recordings from a second device don't mix in.
                    filterByOrigin(
                        origin,
                        readAll(client, HeartRateRecord::class, window),
                    ).flatMap { rec -> rec.samples.map { sm -> sm.time to sm.beatsPerMinute.toInt() } }
                } else {
                    emptyList()
                },
                power = if (sport == "ride" && POWER in grantedTypes) {
                    filterByOrigin(
                        origin,
                        readAll(client, PowerRecord::class, window),
                    ).flatMap { rec -> rec.samples.map { sm -> sm.time to sm.power.inWatts } }
                } else {
                    emptyList()
                },
                cadence = if (sport == "ride" && CADENCE in grantedTypes) {
                    // Pedalling cadence only.
                    filterByOrigin(
                        origin,
                        readAll(client, CyclingPedalingCadenceRecord::class, window),
                    ).flatMap { rec -> rec.samples.map { sm -> sm.time to sm.revolutionsPerMinute } }
                } else {
                    emptyList()
                },
                distanceM = if (DISTANCE in grantedTypes) {
                    filterByOrigin(
                        origin,
                        readAll(client, DistanceRecord::class, window),
                    ).sumOf { it.distance.inMeters }
                        .takeIf { it > 0 }
                } else {
                    null
                },
                elevationM = if ((sport == "ride" || treadmill) && ELEVATION in grantedTypes) {
                    filterByOrigin(
                        origin,
                        readAll(client, ElevationGainedRecord::class, window),
                    ).sumOf { it.elevation.inMeters }
                        .takeIf { it > 0 }
                } else {
                    null
                },
                sport = sport,
                treadmill = treadmill,
            )
        }
    }

    /// Keeps only the records written by the app that authored the session.
    private fun <T : Record> filterByOrigin(origin: String, list: List<T>): List<T> =
        list.filter { it.metadata.dataOrigin.packageName == origin }

    /**
     * The most recent body-weight entry from the last [days] (kg + date), or
     * null if weight wasn't granted or never logged.
     */
    suspend fun readWeight(days: Int = 60): Pair<Double, LocalDate>? {
        val client = client ?: return null
        // Only the weight permission is required; the other grants don't matter here.
        if (WEIGHT !in granted()) return null
        val end = Instant.now()
        val range = TimeRangeFilter.between(end.minus(Duration.ofDays(days.toLong())), end)
        // When several entries exist, the one with the latest timestamp wins.
        val latest = readAll(client, WeightRecord::class, range).maxByOrNull { it.time }
            ?: return null
        // The date is taken in the device's current time zone.
        return latest.weight.inKilograms to latest.time.atZone(ZoneId.systemDefault()).toLocalDate()
    }

    /** Human source label for a package, with a small known-app fallback map. */
    private fun appName(packageName: String): String {
        // The return inside the lambda leaves appName directly with the label; if the lookup
        // throws, for example because the package isn't installed, control falls through to the
        // fallback.
        runCatching {
            val pm = context.packageManager
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        }
        // An unknown package is shown by its raw package name.
        return KNOWN_APPS[packageName] ?: packageName
    }

    /**
     * Collects every page of one record type in the range, requesting up to 1000 records per page.
     */
    private suspend fun <T : Record> readAll(
        client: HealthConnectClient,
        recordType: KClass<T>,
        range: TimeRangeFilter,
    ): List<T> {
        val out = ArrayList<T>()
        var token: String? = null
        do {
            val resp = client.readRecords(
                ReadRecordsRequest(recordType, range, pageSize = 1000, pageToken = token),
            )
            out += resp.records
            token = resp.pageToken
        } while (token != null && out.size < 20000)
        return out
    }

    companion object {
        /**
         * This is the same package id that the store link in settingsIntent opens.
         */
        const val PROVIDER = "com.google.android.apps.healthdata"

        /// Strava's package; its records are skipped on import.
        const val STRAVA_APP = "com.strava"

        /// Exercise types treated as cycling: 8 = biking, 9 = biking (stationary).
        private val CYCLING = setOf(
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY,
        )

        /// Exercise types treated as a run: 56 RUNNING, 57 RUNNING_TREADMILL.
        private const val RUNNING = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING
        private const val RUNNING_TREADMILL = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL

        /// Maps an exercise type to a sport the feed builder understands, or null to skip.
        internal fun exerciseSport(type: Int): String? = when {
            // Both the outdoor and stationary cycling types map to "ride".
            type in CYCLING -> "ride"
            // Treadmill runs are still "run"; readRides records the treadmill flag separately.
            type == RUNNING || type == RUNNING_TREADMILL -> "run"
            else -> null
        }

        /// Fallback labels when the package can't be resolved via PackageManager.
        private val KNOWN_APPS = mapOf(
            "com.garmin.android.apps.connectmobile" to "Garmin Connect",
            "com.sec.android.app.shealth" to "Samsung Health",
            "com.wahoofitness.fitness" to "Wahoo",
            "com.google.android.apps.fitness" to "Google Fit",
            "com.fitbit.FitbitMobile" to "Fitbit",
            "com.strava" to "Strava",
            "com.polar.polarflow" to "Polar Flow",
            "com.coros.coros" to "COROS",
        )
        /**
         * Each value is the read-permission string for one record type; read and readRides compare
         * these against granted().
         */
        val HRV = HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class)
        val RESTING = HealthPermission.getReadPermission(RestingHeartRateRecord::class)
        val SLEEP = HealthPermission.getReadPermission(SleepSessionRecord::class)
        val HEART = HealthPermission.getReadPermission(HeartRateRecord::class)
        val EXERCISE = HealthPermission.getReadPermission(ExerciseSessionRecord::class)
        val POWER = HealthPermission.getReadPermission(PowerRecord::class)
        val CADENCE = HealthPermission.getReadPermission(CyclingPedalingCadenceRecord::class)
        val DISTANCE = HealthPermission.getReadPermission(DistanceRecord::class)
        val ELEVATION = HealthPermission.getReadPermission(ElevationGainedRecord::class)
        val WEIGHT = HealthPermission.getReadPermission(WeightRecord::class)
        /**
         * granted() intersects the platform's grants with this set, so permissions outside it are
         * never reported.
         */
        val PERMISSIONS = setOf(
            HRV, RESTING, SLEEP, HEART, EXERCISE, POWER, CADENCE, DISTANCE, ELEVATION, WEIGHT,
        )

        /** Write-side permissions from [HealthRideRecords]. */
        val WRITE_PERMISSIONS = HealthRideRecords.permissions

        /**
         * Time in these stages is subtracted from each sleep session to get the time asleep.
         */
        private val AWAKE_STAGES = setOf(
            SleepSessionRecord.STAGE_TYPE_AWAKE,
            SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
            SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED,
        )
    }
}
