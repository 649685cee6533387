/*
 * Checks that parseZwo reads a cycling workout file into steps and rejects a running file when
 * rejectRun is set.
 */
package com.torneren.app.workout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ZwoParserTest {
    /**
     * Wraps the given workout elements in a minimal file named "Sweet 2x10" with the given sport
     * type.
     */
    private fun zwo(sport: String, workout: String) = """
        <workout_file><name>Sweet 2x10</name><sportType>$sport</sportType>
        <workout>$workout</workout></workout_file>""".byteInputStream()

    @Test
    fun cyclingFileIsReadAndRunningFileRejected() {
        val w = parseZwo(
            zwo("bike", """<Warmup Duration="300" PowerLow="0.5" PowerHigh="0.75"/>
                <SteadyState Duration="600" Power="0,9"/>"""),
            "fallback", rejectRun = true,
        )
        // The name in the file wins over the fallback argument.
        assertEquals("Sweet 2x10", w.name)
        // A Warmup becomes one ramp step from PowerLow to PowerHigh. A SteadyState has equal low
        // and high.
        assertEquals(listOf(Step(300, 0.5, 0.75), Step(600, 0.9, 0.9)), w.steps)
        // The total is 300 + 600 = 900 seconds.
        assertEquals(900, w.total)
        assertThrows(IllegalArgumentException::class.java) {
            parseZwo(zwo("run", """<SteadyState Duration="600" Power="0.9"/>"""), "x", rejectRun = true)
        }
    }
}
