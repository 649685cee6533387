@file:JvmName("WorkoutKt")

package com.torneren.app.workout

import android.util.Xml
import com.torneren.app.t
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/** First case-insensitive Double attribute value as written (',' decimal separators accepted). */
private fun XmlPullParser.attr(name: String): Double? {
    for (i in 0 until attributeCount) {
        if (getAttributeName(i).equals(name, ignoreCase = true)) {
            return getAttributeValue(i).replace(',', '.').toDoubleOrNull()
        }
    }
    return null
}

/**
 * Parse a workout from a .zwo stream.
 * @param fallbackName used when the file has no non-empty <name> element
 * @throws IllegalArgumentException on a running file when rejectRun is set, or a file with no workout segments
 */
@Throws(IOException::class, XmlPullParserException::class)
fun parseZwo(input: InputStream, fallbackName: String, rejectRun: Boolean = false): Workout {
    val p = Xml.newPullParser()
    p.setInput(input, null)
    var name = fallbackName
    var description = ""
    var inWorkout = false
    val steps = mutableListOf<Step>()

    var event = p.eventType
    while (event != XmlPullParser.END_DOCUMENT) {
        if (event == XmlPullParser.START_TAG) {
            val tag = p.name
            // Durations may be written with decimals, so they are read as Double
            val duration = p.attr("Duration")?.toInt() ?: 0
            if (!inWorkout) {
                when (tag) {
                    "name" -> name = p.nextText().trim().ifEmpty { fallbackName }
                    "description" -> description = p.nextText().trim()
                    "sportType" -> {
                        val sport = p.nextText().trim()
                        if (rejectRun && sport.equals("run", ignoreCase = true))
                            throw IllegalArgumentException("Running .zwo files cannot be imported here.")
                    }
                    "workout" -> inWorkout = true
                }
            } else when (tag) {
                "SteadyState" -> {
                    val power = p.attr("Power") ?: p.attr("PowerLow") ?: 0.5
                    steps += Step(duration, power, power)
                }
                "Warmup", "Cooldown", "Ramp" -> {
                    val low = p.attr("PowerLow") ?: p.attr("Power") ?: 0.5
                    val high = p.attr("PowerHigh") ?: low
                    // A warm-up always climbs and a cool-down always falls, whatever order the file gives
                    val (from, to) = when {
                        tag == "Warmup" && low > high -> high to low
                        tag == "Cooldown" && low < high -> high to low
                        else -> low to high
                    }
                    steps += Step(duration, from, to)
                }
                "IntervalsT" -> {
                    val n = (p.attr("Repeat") ?: 1.0).toInt().coerceAtLeast(1)
                    val on = p.attr("OnDuration")?.toInt() ?: 0
                    val off = p.attr("OffDuration")?.toInt() ?: 0
                    val onP = p.attr("OnPower") ?: p.attr("PowerOnHigh") ?: 1.0
                    val offP = p.attr("OffPower") ?: p.attr("PowerOffHigh") ?: 0.5
                    repeat(n) {
                        steps += Step(on, onP, onP)
                        steps += Step(off, offP, offP)
                    }
                }
                "FreeRide", "MaxEffort" -> steps += Step(duration, 0.0, 0.0, free = true)
            }
        }
        event = p.next()
    }
    val valid = steps.filter { it.duration > 0 }
    if (valid.isEmpty()) throw IllegalArgumentException(t("The file contains no workout segments"))
    return Workout(name, description, valid)
}
