/*
 * Turns a finished ride into Health Connect records, and reads per-second samples back from a
 * Trackpoint XML file. build takes a ride, its samples and an id, and checks that the ride
 * qualifies. It always emits a session record, and adds power, heart rate, cadence, distance and
 * calories records only when they carry data. All records share the id through metadata. types
 * lists every record class build can emit, and permissions is derived from it, so the two must
 * change together.
 */
package com.torneren.app.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Power
import com.torneren.app.data.RideRecord
import com.torneren.app.workout.Sample
import java.io.File
import java.time.Instant
import java.time.ZoneId
import javax.xml.parsers.SAXParserFactory
import kotlin.reflect.KClass
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

object HealthRideRecords {
    val types: List<KClass<out Record>> = listOf(
        ExerciseSessionRecord::class,
        PowerRecord::class,
        HeartRateRecord::class,
        CyclingPedalingCadenceRecord::class,
        DistanceRecord::class,
        TotalCaloriesBurnedRecord::class,
    )

    /**
     * linkedSetOf keeps the order of types and drops duplicates, giving one write permission per
     * record type.
     */
    val permissions: Set<String> = types.mapTo(linkedSetOf()) { HealthPermission.getWritePermission(it) }

    fun build(
        id: String,
        ride: RideRecord,
        samples: List<Sample>,
        stationary: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Record> {
        // Only rides that are neither simulated nor remote, and whose source is null or torneren,
        // are accepted; anything else throws IllegalArgumentException.
        require(!ride.simulated && !ride.remote && ride.source in setOf(null, "torneren"))
        // There must be exactly one sample per second of the summary, and at least one, because
        // samples.last() is read further down.
        require(samples.size == ride.summary.seconds && samples.isNotEmpty())
        val start = Instant.ofEpochSecond(ride.startEpoch)
        // The end follows from the sample count: startEpoch 1000 with 3600 samples ends at epoch
        // 4600.
        val end = start.plusSeconds(samples.size.toLong())
        // Offsets are looked up separately for each instant, so a ride crossing a daylight-saving
        // change gets different start and end offsets.
        val startOffset = zone.rules.getOffset(start)
        val endOffset = zone.rules.getOffset(end)
        val power = mutableListOf<PowerRecord.Sample>()
        val heart = mutableListOf<HeartRateRecord.Sample>()
        val cadence = mutableListOf<CyclingPedalingCadenceRecord.Sample>()
        // The sample at index i is stamped start plus i seconds. Null or out-of-range values are
        // skipped, which leaves gaps in that series rather than failing the build.
        samples.forEachIndexed { index, sample ->
            val time = start.plusSeconds(index.toLong())
            sample.power?.takeIf { it in 0..100_000 }?.let {
                power += PowerRecord.Sample(time, Power.watts(it.toDouble()))
            }
            sample.hr?.takeIf { it in 1..300 }?.let {
                heart += HeartRateRecord.Sample(time, it.toLong())
            }
            sample.cadence?.takeIf { it in 0..10_000 }?.let {
                cadence += CyclingPedalingCadenceRecord.Sample(time, it.toDouble())
            }
        }
        val records = mutableListOf<Record>()
        // The session is always written; stationary picks the stationary biking type, and the ride
        // title becomes the session title.
        records += ExerciseSessionRecord(
            start,
            startOffset,
            end,
            endOffset,
            metadata(id),
            if (stationary) ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY
            else ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
            ride.title,
        )
        // Series records are added only when at least one sample was kept, so a ride with no valid
        // heart rate writes no heart rate record.
        if (power.isNotEmpty()) {
            records += PowerRecord(
                start,
                startOffset,
                end,
                endOffset,
                power,
                metadata(id),
            )
        }
        if (heart.isNotEmpty()) {
            records += HeartRateRecord(
                start,
                startOffset,
                end,
                endOffset,
                heart,
                metadata(id),
            )
        }
        if (cadence.isNotEmpty()) {
            records += CyclingPedalingCadenceRecord(
                start,
                startOffset,
                end,
                endOffset,
                cadence,
                metadata(id),
            )
        }
        // Distance is taken from the last sample alone; a NaN, infinite, zero or negative value
        // writes no distance record.
        val distance = samples.last().distance
        if (distance.isFinite() && distance > 0.0) {
            records += DistanceRecord(
                start,
                startOffset,
                end,
                endOffset,
                Length.meters(distance),
                metadata(id),
            )
        }
        // A calories record is written only when the summary kj is positive.
        if (ride.summary.kj > 0) {
            records += TotalCaloriesBurnedRecord(
                start,
                startOffset,
                end,
                endOffset,
                Energy.kilocalories(ride.summary.kj.toDouble()),
                metadata(id),
            )
        }
        return records
    }

    // Collects one sample per Trackpoint element of the file.
    fun readSamples(file: File): List<Sample> {
        val output = mutableListOf<Sample>()
        // Namespace awareness makes localName the bare element name, and external entities are
        // switched off so the parser does not fetch them.
        val parserFactory = SAXParserFactory.newInstance().apply {
            isNamespaceAware = true
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
        val parser = parserFactory.newSAXParser()
        file.inputStream().buffered().use { input ->
            parser.parse(
                input,
                object : DefaultHandler() {
                    // text holds the characters since the latest start tag, and current is the
                    // Trackpoint being filled, or null outside one.
                    private val text = StringBuilder()
                    private var current: Sample? = null

                    override fun startElement(
                        uri: String,
                        localName: String,
                        qName: String,
                        attributes: Attributes,
                    ) {
                        // Clearing on every start tag means that, at an end tag, text holds only
                        // that element's own characters.
                        text.clear()
                        if (localName == "Trackpoint") {
                            // Fields start empty with distance 0.0; output.size gives the sample's
                            // position among the trackpoints collected so far.
                            current = Sample(output.size, null, null, null, 0.0)
                        }
                    }

                    override fun characters(chars: CharArray, offset: Int, length: Int) {
                        // Text outside a Trackpoint is ignored.
                        if (current != null) {
                            text.append(chars, offset, length)
                        }
                    }

                    override fun endElement(uri: String, localName: String, qName: String) {
                        // End tags outside a Trackpoint change nothing.
                        val sample = current ?: return
                        val value = text.toString().trim()
                        // Each known child element replaces one field. Unparseable text gives
                        // null, or 0.0 for distance, and any element named Value sets hr. The
                        // closing Trackpoint appends the sample and resets current.
                        current = when (localName) {
                            "Watts" -> sample.copy(power = value.toIntOrNull())
                            "Value" -> sample.copy(hr = value.toIntOrNull())
                            "Cadence" -> sample.copy(cadence = value.toIntOrNull())
                            "DistanceMeters" -> sample.copy(distance = value.toDoubleOrNull() ?: 0.0)
                            "Trackpoint" -> {
                                output += sample
                                null
                            }
                            else -> sample
                        }
                    }
                },
            )
        }
        return output
    }

    /**
     * Every record of a ride gets the same clientRecordId and an unknown device type, and is
     * marked as actively recorded.
     */
    private fun metadata(id: String) = Metadata.activelyRecorded(
        Device(type = Device.TYPE_UNKNOWN),
        clientRecordId = id,
    )
}
