/*
 * Tests the Strava client against a StubServer once an account is signed in. authorize opens the
 * client's auth URI on the server page, which redirects back with state, code and scope. connected
 * runs the whole path: it passes the state to acceptRedirect and the resulting session, code and
 * scope to connect. tcx writes a 60-sample activity file into history for upload tests.
 */
package com.torneren.app.net

import android.net.Uri
import com.torneren.app.stubs.StubServer
import com.torneren.app.workout.Sample
import com.torneren.app.workout.buildActivityTcx
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StravaClientTest {
    /**
     * A fresh server for each test instance, closed after every test.
     */
    private val server = StubServer()

    @After
    fun close() = server.close()

    /** Strava's page, opened from the app's URI, sends the browser back with the state, code and scope. */
    private fun authorize(d: TestDevice): Uri = Uri.parse(server.open(
        d.strava.authUri().buildUpon().appendQueryParameter("athlete", "ann").build().toString()))

    /**
     * Each device name gets its own prefs and files, so callers can build several connected
     * devices.
     */
    private suspend fun connected(name: String = "a"): TestDevice {
        val d = TestDevice(server, name)
        d.signIn("ann@example.com")
        val back = authorize(d)
        d.strava.connect(back.getQueryParameter("code")!!, back.getQueryParameter("scope")!!,
            d.strava.acceptRedirect(back.getQueryParameter("state"))!!)
        return d
    }

    /**
     * The 60 samples all carry 200 in their second position, which the test later reads back as 60
     * seconds at 200 W average power. The function returns the file that saveTcx wrote.
     */
    private fun tcx(d: TestDevice, id: String, start: Instant) = d.history.tcxFile(id).also {
        d.history.saveTcx(id, buildActivityTcx(start, List(60) { Sample(it, 200, 140, 90, it * 8.0) }, 480.0, 12))
    }

    @Test
    fun connectFromTheRedirect() = runBlocking {
        val d = TestDevice(server, "a")
        d.signIn("ann@example.com")
        val back = authorize(d)
        val state = back.getQueryParameter("state")
        // Only the pending state is taken, and only once.
        assertNull(d.strava.acceptRedirect("other"))
        assertNull(d.strava.acceptRedirect(null))
        val session = d.strava.acceptRedirect(state)!!
        // The state is used up by the first accept, so the same state now gives null.
        assertNull(d.strava.acceptRedirect(state))
        d.strava.connect(back.getQueryParameter("code")!!, back.getQueryParameter("scope")!!, session)
        assertTrue(d.strava.isConnected)
        // The worker takes a code once.
        val again = runCatching { d.strava.connect(back.getQueryParameter("code")!!, "activity:write", session) }
        assertEquals(400, (again.exceptionOrNull() as ServerError).code)
    }

    @Test
    fun statusRefreshHandsOverAnOldTokenAndSeesOtherDevices() = runBlocking {
        val a = connected()
        // A local token from an older version is refused by the worker and dropped.
        a.prefs.stravaRefreshToken = "old"
        a.strava.refreshStatus()
        // After the refresh, the dropped token is left as an empty string while the connection
        // stays active.
        assertEquals("", a.prefs.stravaRefreshToken)
        assertTrue(a.strava.isConnected)
        val b = TestDevice(server, "b")
        b.signIn("ann@example.com")
        // Disconnecting from another device on the same account is seen by a only at its next
        // refreshStatus.
        b.strava.disconnect()
        a.strava.refreshStatus()
        assertFalse(a.strava.isConnected)
    }

    @Test
    fun readRidesFromStrava() = runBlocking {
        val d = connected()
        // A ride that reached Strava some other way.
        val upload = d.strava.upload(tcx(d, "watch", Instant.parse("2024-05-01T07:00:00Z")), "Watch ride")
        // The first sync imports the uploaded activity; the second finds nothing new and adds no
        // duplicate.
        assertEquals(1, d.strava.syncNow().added)
        assertEquals(0, d.strava.syncNow().added)
        d.items.run { d.account.items(it) }
        val ride = d.history.rides.single()
        // The imported ride is marked with source strava and keeps the activity id from the
        // upload.
        assertEquals("strava" to upload.activityId, ride.source to ride.stravaActivityId)
        assertEquals(60, ride.summary.seconds)
        assertEquals(200, ride.summary.avgPower)
    }

    @Test
    fun uploadKeepsTheActivityIdOnTheRide() = runBlocking {
        val d = connected()
        val ride = d.ride("r5")
        val file = tcx(d, "r5", Instant.parse("2024-05-02T07:00:00Z"))
        // What TorneRenApp.uploadRide does with the result.
        val result = d.strava.upload(file, ride.title, ride.sport)
        // markUploaded stores the activity id on the saved ride.
        d.history.markUploaded(ride, result.activityId)
        val kept = d.history.rides.single()
        assertTrue(kept.uploaded && kept.stravaActivityId != null)
        assertEquals(result.activityId, kept.stravaActivityId)
        // Strava refuses the same file twice.
        val twice = runCatching { d.strava.upload(file, ride.title, ride.sport) }.exceptionOrNull()
        // The error message names the earlier activity's id.
        assertEquals("Strava: duplicate of activity ${result.activityId}", twice?.message)
    }
}
