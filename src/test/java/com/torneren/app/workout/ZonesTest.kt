/*
 * Checks zone lookups and zone tables for power against FTP and for heart rate by Karvonen.
 */
package com.torneren.app.workout

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ZonesTest {
    @Test
    fun powerAndHeartRateZones() {
        // Upper boundaries belong to the lower zone.
        assertEquals(listOf(0, 3, 4, 5, 6), listOf(0, 262, 263, 375, 376).map { Zones.powerZone(it, 250) })
        // Karvonen with max 190, resting 50: zone 1 ends at 134 bpm, zone 4 at 176.
        assertEquals(listOf(0, 1, 3, 4), listOf(134, 135, 176, 177).map { Zones.hrZone(it, 190, 50) })
        val table = Zones.powerTable(200)
        // With FTP 200, 110 W is 55 %, 150 W is 75 % and 300 W is 150 %.
        assertEquals("Z1  Active recovery" to "up to 110 W", table[0])
        assertEquals("Z2  Endurance" to "111 – 150 W", table[1])
        assertEquals("Z7  Neuromuscular" to "over 300 W", table[6])
        assertEquals("Z5  Maximum" to "over 176 bpm", Zones.hrTable(190, 50)[4])
    }
}
