package com.torneren.app.workout

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Build a TCX activity from per-second samples; readings with no value are omitted per point. */
fun buildActivityTcx(startTime: Instant, samples: List<Sample>,
                     distance: Double, calories: Int, sport: String = "Biking"): String {
    val iso = DateTimeFormatter.ISO_INSTANT
    val sb = StringBuilder()
    sb.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
    sb.append("""<TrainingCenterDatabase xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2" """)
    sb.append("""xmlns:ns3="http://www.garmin.com/xmlschemas/ActivityExtension/v2">""").append('\n')
    sb.append("<Activities><Activity Sport=\"").append(sport).append("\">\n")
    sb.append("<Id>").append(iso.format(startTime)).append("</Id>\n")
    sb.append("<Lap StartTime=\"").append(iso.format(startTime)).append("\">\n")
    sb.append("<TotalTimeSeconds>").append(samples.size).append("</TotalTimeSeconds>\n")
    sb.append("<DistanceMeters>").append(String.format(Locale.US, "%.1f", distance)).append("</DistanceMeters>\n")
    sb.append("<Calories>").append(calories).append("</Calories>\n")
    sb.append("<Intensity>Active</Intensity><TriggerMethod>Manual</TriggerMethod>\n<Track>\n")
    samples.forEachIndexed { i, s ->
        sb.append("<Trackpoint><Time>").append(iso.format(startTime.plusSeconds((i + 1).toLong()))).append("</Time>")
        sb.append("<DistanceMeters>").append(String.format(Locale.US, "%.1f", s.distance)).append("</DistanceMeters>")
        if (s.hr != null && s.hr > 0) sb.append("<HeartRateBpm><Value>").append(s.hr).append("</Value></HeartRateBpm>")
        if (s.cadence != null) sb.append("<Cadence>").append(s.cadence.coerceIn(0, 254)).append("</Cadence>")
        if (s.power != null) sb.append("<Extensions><ns3:TPX><ns3:Watts>").append(s.power).append("</ns3:Watts></ns3:TPX></Extensions>")
        sb.append("</Trackpoint>\n")
    }
    sb.append("</Track>\n</Lap>\n</Activity></Activities>\n</TrainingCenterDatabase>\n")
    return sb.toString()
}
