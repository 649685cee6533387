package com.torneren.app.data

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PowerCurveTest {
    @Test
    fun powerCurveFromTcx() {
        // Watts in the activity extension; one point without power and one with a bad value count as 0.
        val watts = listOf("100", "300", "310", "320", "330", "340", "", "abc", "200")
        val points = watts.joinToString("") { w ->
            "<Trackpoint><DistanceMeters>1</DistanceMeters>" +
                (if (w.isEmpty()) "" else "<Extensions><ns3:TPX><ns3:Watts>$w</ns3:Watts></ns3:TPX></Extensions>") +
                "</Trackpoint>"
        }
        val file = File(Files.createTempDirectory("tcx").toFile(), "ride.tcx")
        file.writeText(
            """<?xml version="1.0" encoding="UTF-8"?><TrainingCenterDatabase xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2"
            xmlns:ns3="http://www.garmin.com/xmlschemas/ActivityExtension/v2"><Activities><Activity Sport="Biking"><Lap><Track>$points</Track></Lap></Activity></Activities></TrainingCenterDatabase>""",
        )
        val power = PowerCurve.readPower(file)
        assertEquals(listOf(100, 300, 310, 320, 330, 340, 0, 0, 200), power)
        val bests = PowerCurve.bests(power)
        assertEquals(320, bests[0]) // best 5 s: 300..340
        // A ride shorter than a window has no best for it.
        assertEquals(listOf(320, 0, 0, 0, 0), PowerCurve.accountBests(power))

        // A run's trackpoint without a distance keeps the distance before it: 1 km in 4 s.
        val run = File(file.parentFile, "run.tcx")
        run.writeText(file.readText().replace(points, listOf("0", "250", "", "750", "1000").joinToString("") { d ->
            "<Trackpoint>" + (if (d.isEmpty()) "" else "<DistanceMeters>$d</DistanceMeters>") + "</Trackpoint>"
        }))
        assertEquals(listOf(4, 0, 0, 0), PowerCurve.bestRunPaces(PowerCurve.readDistances(run)))
    }
}
