package com.torneren.app.data

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import javax.xml.parsers.SAXParserFactory
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.round
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Best power efforts and run paces read from TCX trackpoint recordings,
 * plus an FTP estimate built from the best efforts of recent rides.
 */
object PowerCurve {
    /** Durations to track, in seconds. */
    val durations = listOf(5, 15, 30, 60, 120, 300, 600, 1200, 1800, 3600)

    /**
     * Minutes use integer division, so 90 gives "1 min".
     */
    fun label(seconds: Int): String = if (seconds < 60) "$seconds s" else "${seconds / 60} min"

    /** Best-effort table for every tracked duration. */
    fun bests(power: List<Int>): List<Int> {
        // Prefix sums give every window total in O(1).
        val sums = LongArray(power.size + 1)
        for (i in power.indices) sums[i + 1] = sums[i] + power[i]
        return durations.map { seconds ->
            var best = 0L
            // A ride shorter than the window leaves an empty range, so that duration reports 0.
            for (end in seconds..power.size) best = maxOf(best, sums[end] - sums[end - seconds])
            // The best window total becomes a rounded mean: 1503 over 5 s gives 301 W.
            round(best.toDouble() / seconds).toInt()
        }
    }

    /** "Account" view: best efforts at 5 s, 1 min, 5 min, 20 min and 60 min. */
    fun accountBests(power: List<Int>): List<Int> {
        val full = bests(power)
        // These indices pick 5 s, 60 s, 300 s, 1200 s and 3600 s from durations, and they shift if
        // that list changes.
        return listOf(0, 3, 5, 7, 9).map { idx -> full[idx] }
    }

    /**
     * Cumulative distance (metres) per trackpoint from the TCX
     * `<DistanceMeters>` values, with a leading 0 m origin.
     */
    fun readDistances(file: File): List<Double> {
        val distances = readTrackpoints(file, "DistanceMeters")
            // A trackpoint without a distance reads as 0 and keeps the distance before it.
            .runningReduce { last, d -> if (d == 0.0) last else d }
        // List index serves as elapsed seconds in bestRunPaces.
        return listOf(0.0) + distances
    }

    /**
     * Best pace in seconds per 1000 m over 1 km, 5 km, 10 km and half
     * marathon, from one-second cumulative distances (see [readDistances]).
     * A course that is never covered, or a distance track that ever
     * decreases, gives 0.
     */
    fun bestRunPaces(distances: List<Double>): List<Int> = listOf(1000.0, 5000.0, 10000.0, 21097.5).map { d ->
        // The two-pointer search below needs non-decreasing distances.
        val monotone = distances.zipWithNext().all { (a, b) -> b >= a }
        if (!monotone) return@map 0
        var bestT = Double.POSITIVE_INFINITY
        var j = 1
        for (i in distances.indices) {
            val target = distances[i] + d
            // j never moves back because target only grows along a monotone track, so the search
            // stays linear.
            while (j < distances.size && distances[j] < target) j++
            if (j >= distances.size) break   // d not coverable from here on
            // Linear crossing inside segment j — the first time the ride
            // has been d metres past point i.
            val frac = (target - distances[j - 1]) / (distances[j] - distances[j - 1])
            // Seconds, one sample per second: a best of 1500 s over 5000 m gives 300 s per km.
            val t = (j - 1) + frac - i
            bestT = min(bestT, t)
        }
        // bestT stays infinite when no start point covers d.
        if (abs(bestT) > Double.MAX_VALUE) 0
        else kotlin.math.round(1000 * bestT / d).toInt()
    }

    /** Watt samples of a TCX file, one per trackpoint, as integer watts. */
    fun readPower(file: File): List<Int> =
        readTrackpoints(file, "Watts").map { it.toInt() }

    private fun readTrackpoints(file: File, element: String): List<Double> {
        val values = mutableListOf<Double>()
        var inPoint = false
        var current = 0.0
        var buf: StringBuilder? = null

        // XXE hardening: external entities are never resolved.
        val factory = SAXParserFactory.newInstance().apply {
            // Without namespace awareness, localName can be empty and no element would match.
            isNamespaceAware = true
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
        val parser = factory.newSAXParser()
        file.inputStream().buffered().use { input ->
            parser.parse(input, object : DefaultHandler() {
                override fun startElement(uri: String, localName: String, qName: String, attrs: Attributes) {
                    when (localName) {
                        "Trackpoint" -> { inPoint = true; current = 0.0 }
                        // Text is collected only while buf exists, so characters of other elements
                        // are dropped.
                        element -> if (inPoint) buf = StringBuilder()
                    }
                }

                override fun characters(ch: CharArray, start: Int, length: Int) {
                    buf?.append(ch, start, length)
                }

                override fun endElement(uri: String, localName: String, qName: String) {
                    if (inPoint && localName == element) {
                        // Unparsable, infinite or negative values become 0.
                        current = buf?.toString()?.trim()?.toDoubleOrNull()
                            ?.takeIf { it.isFinite() && it >= 0 } ?: 0.0
                        buf = null
                    }
                    if (inPoint && localName == "Trackpoint") {
                        values.add(current)   // 0 when the trackpoint had no valid value
                        inPoint = false
                    }
                }
            })
        }
        return values
    }

    // ---- multi-ride aggregation ----

    data class Ride(val date: LocalDate, val bests: List<Int>)

    /** Calendar day of the start timestamp in the given zone. */
    fun recordingDate(startEpoch: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochSecond(startEpoch).atZone(zone).toLocalDate()

    /** Best effort at each duration taken across every ride between two dates (inclusive). */
    fun between(rides: List<Ride>, from: LocalDate, to: LocalDate): List<Int> {
        val best = MutableList(durations.size) { 0 }
        for (ride in rides) {
            if (ride.date < from || ride.date > to) continue
            // ride.bests must be aligned with durations and at least as long.
            for (i in best.indices) best[i] = maxOf(best[i], ride.bests[i])
        }
        return best
    }

    /**
     * FTP estimate from the last 60 days: 95 % of the best 20-min effort or
     * the best 60-min effort, whichever is higher; null when there is none.
     */
    fun estimatedFtp(rides: List<Ride>, today: LocalDate): Int? {
        val from = today.minusDays(59)   // days-ago 0..59 = exactly 60 days
        val last60 = between(rides, from, today)
        // Index 7 is the 20-min best and index 9 the 60-min best: 300 W and 280 W give 285.
        val est = maxOf(last60[7] * 0.95, last60[9].toDouble())
        return if (est > 0) round(est).toInt() else null
    }
}
