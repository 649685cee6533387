/*
 * Checks that AppLog sends a crash file from the device's logs folder and the in-app log as
 * reports through whatever sender is set. It also checks that a crash it cannot send is kept. A
 * crash file is deleted only once it is sent, and sendLog returns the id that its report carries.
 */
package com.torneren.app

import com.torneren.app.net.TestDevice
import com.torneren.app.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppLogTest {
    @Test
    fun crashReportsAndTheLogGoToTheAccountServer() = runBlocking {
        val server = StubServer()
        val d = TestDevice(server, "a")
        AppLog.init(d.context)
        val crash = File(d.context.filesDir, "logs/crash-1.txt").apply { writeText("boom") }
        // Nothing goes out until whoever creates the account client hands its send path in.
        assertFalse(AppLog.sendPendingCrash())
        AppLog.sender = d.account::sendReport
        d.signIn("ann@example.com")
        AppLog.info("Ride saved")
        assertTrue(AppLog.sendPendingCrash())
        assertFalse(crash.exists())
        val id = AppLog.sendLog()
        // Reports reach the server in the order they were sent: the crash first, then the log.
        val (sentCrash, sentLog) = server.accounts.reports
        // The crash carries ann's e-mail because sign-in came before the send.
        assertEquals(listOf("crash", "boom", "ann@example.com"), listOf(sentCrash.getString("kind"), sentCrash.getString("text"), sentCrash.getString("email")))
        assertEquals(id, sentLog.getString("id"))
        assertTrue(sentLog.getString("text").contains("Ride saved"))
        // A report that cannot be sent stays for the next try.
        server.close()
        val later = File(d.context.filesDir, "logs/crash-2.txt").apply { writeText("again") }
        assertFalse(AppLog.sendPendingCrash())
        assertTrue(later.exists() && AppLog.hasPendingCrash())
        // AppLog is reached without an instance, so its sender outlives this test and is cleared
        // for the next one.
        AppLog.sender = null
    }
}
