/*
 * Builds a UsageJournal from the same kinds of lambdas the app passes: a token that is empty while
 * account cleanup is pending, the statistics switch, a queue read and written through prefs, and a
 * sender. track queues events and flush sends them. With statistics off, removeUsage and the
 * switch keep usage events out, but errors still go out.
 */
package com.torneren.app.net

import com.torneren.app.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UsageJournalTest {
    private val server = StubServer()

    @After
    fun close() = server.close()

    @Test
    fun eventsReachTheEndpointAndAreDroppedWhenStatisticsAreOff() = runBlocking {
        val d = TestDevice(server, "a")
        d.signIn("ann@example.com")
        val prefs = d.prefs
        // Built as TorneRenApp builds it.
        val events = UsageJournal(
            this,
            { if (prefs.accountCleanupPending) "" else prefs.accountToken },
            { prefs.sendUsageStatistics },
            { prefs.usageEventQueue },
            { prefs.usageEventQueue = it },
            { token, body -> UsageJournal.send(d.http, token, body) },
        )
        // rideDuration turns 1800 seconds into the bucket 30_60, checked below.
        events.track("ride_finished", "duration" to UsageJournal.rideDuration(1800))
        events.flush()
        val first = server.accounts.events.single()
        assertEquals(listOf("ride_finished", "30_60", "ann@example.com"),
            listOf(first.getString("name"), first.getJSONObject("fields").getString("duration"), first.getString("email")))

        events.track("workout_opened")
        prefs.sendUsageStatistics = false
        // Clears the queued workout_opened. feel_saved, tracked after the switch is off, is not
        // sent either.
        events.removeUsage()
        events.track("feel_saved")
        // Errors still go out.
        events.error("sync", ServerError("refused", 503))
        events.flush(drain = true)
        assertEquals(listOf("ride_finished", "error"), server.accounts.events.map { it.getString("name") })
        // The error event carries code http_503, taken from the ServerError's status.
        assertEquals("http_503", server.accounts.events.last().getJSONObject("fields").getString("code"))
    }
}
