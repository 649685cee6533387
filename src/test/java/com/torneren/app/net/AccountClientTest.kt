/*
 * Drives the account client against a StubServer, signing in through the browser redirect
 * (signInUri, the server's page, the grant, finish) or through an ID token. Later calls then use
 * the session token that sign-in stores in prefs. Several TestDevice instances can share one
 * server, so what one device pushes or syncs can be pulled by another signed in with the same
 * e-mail. Each test replaces callbacks such as onForget, confirmLegacyImport, unsentRideCount and
 * onSessionLost to count or record what the client asks and discards. The server is closed after
 * every test.
 */
package com.torneren.app.net

import android.net.Uri
import com.torneren.app.data.WellnessDay
import com.torneren.app.plan.RaceEditConflict
import com.torneren.app.stubs.StubServer
import java.time.LocalDate
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountClientTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own server with no
     * accounts or events left over from another test.
     */
    private val server = StubServer()

    @After
    fun close() = server.close()

    @Test
    fun signInThroughTheBrowserRedirect() = runBlocking {
        val d = TestDevice(server, "a")
        assertTrue(d.signIn("ann@example.com"))
        assertTrue(d.account.isSignedIn)
        assertEquals("ann@example.com", d.prefs.accountEmail)
        // A grant whose challenge came from an earlier sign-in URI is refused by the server.
        val first = d.account.signInUri()
        // The second call starts a newer sign-in, which makes first the earlier URI whose grant is
        // refused below.
        d.account.signInUri()
        val grant = Uri.parse(server.open(first.buildUpon().appendQueryParameter("email", "ann@example.com").build().toString()))
            .getQueryParameter("grant")!!
        // runCatching keeps the exception so its HTTP status can be checked, and the lambda
        // answers any question about losing data with no.
        val refused = runCatching { d.account.finish(grant) { false } }.exceptionOrNull()
        assertEquals(400, (refused as AccountResponseException).status)
        // The verifier is used up by that attempt, and a page without a real e-mail sends an error back.
        assertThrows(IllegalStateException::class.java) { runBlocking { d.account.finish(grant) { false } } }
        val noEmail = d.account.signInUri().buildUpon().appendQueryParameter("email", "ann").build()
        // The page sends the browser back to the app's signin URI with error=email instead of a
        // grant.
        assertEquals("torneren://signin?error=email", server.open(noEmail.toString()))
    }

    @Test
    fun signInWithAGoogleIdToken() = runBlocking {
        val d = TestDevice(server, "a")
        // What Credential Manager hands over: a JWT whose claims name the e-mail and the client.
        fun idToken(audience: String) = "h." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
            JSONObject().put("aud", audience).put("email", "ann@example.com").put("email_verified", true).toString().toByteArray()) + ".s"
        // Only the middle, Base64url-encoded segment carries claims, and the outer segments are
        // the fixed strings h and s. An aud naming another client is rejected with 400.
        val refused = runCatching { d.account.signInWithIdToken(idToken("another-app")) { false } }.exceptionOrNull()
        assertEquals(400, (refused as AccountResponseException).status)
        // The same claims with aud set to the client's own googleClientId() are accepted, and the
        // call returns true.
        assertTrue(d.account.signInWithIdToken(idToken(d.account.googleClientId())) { false })
        assertEquals("ann@example.com", d.prefs.accountEmail)
    }

    @Test
    fun aiConnectionsAndCalendarLink() = runBlocking {
        val d = TestDevice(server, "a")
        d.signIn("ann@example.com")
        // The rider's AI app signs up at the connector with the account.
        d.http.newCall(okhttp3.Request.Builder().url("https://mcp-connector.example/mcp").header("Authorization", "Bearer ${d.prefs.accountToken}")
            .post(JSONObject().put("name", "Claude").toString().toRequestBody()).build()).execute().close()
        // single() fails unless exactly one connection is listed, so this also checks that the
        // POST above registered exactly one.
        val connection = d.account.connections().single()
        assertEquals("Claude", connection.name)
        d.account.disconnectAi(connection.id)
        assertTrue(d.account.connections().isEmpty())
        // With polish set, the link ends in ?lang=pl. Asking again returns the same link, and
        // reset = true returns a different one.
        val link = d.account.calendarLink(polish = true)
        assertTrue(link.endsWith("?lang=pl"))
        assertEquals(link, d.account.calendarLink(polish = true))
        assertTrue(link != d.account.calendarLink(polish = true, reset = true))
    }

    @Test
    fun firstSignInAsksAboutDataOnTheDevice() = runBlocking {
        val d = TestDevice(server, "a")
        // The device reports two local rides, which is what makes the first sign-in call
        // confirmLegacyImport.
        d.account.localData = { LocalAccountData(rides = 2) }
        var forgotten = 0
        d.account.onForget = { _, _, _, _ -> forgotten++ }
        var asked: Pair<LocalAccountData, String>? = null
        // CANCEL aborts the sign-in: finish returns false and no session is kept, as the next
        // three assertions show.
        d.account.confirmLegacyImport = { data, email -> asked = data to email; LegacyImportChoice.CANCEL }
        assertFalse(d.signIn("ann@example.com"))
        assertEquals(LocalAccountData(rides = 2) to "ann@example.com", asked)
        assertFalse(d.account.isSignedIn)
        // Delete clears the device's data before the session is stored; add keeps it.
        d.account.confirmLegacyImport = { _, _ -> LegacyImportChoice.DELETE }
        assertTrue(d.signIn("ann@example.com"))
        assertEquals(1, forgotten)
        // Device b has its own prefs and files, holds one local plan and chooses ADD. forgotten
        // stays at 1, so ADD does not call onForget.
        val other = TestDevice(server, "b")
        other.account.localData = { LocalAccountData(plans = 1) }
        other.account.onForget = { _, _, _, _ -> forgotten++ }
        other.account.confirmLegacyImport = { _, _ -> LegacyImportChoice.ADD }
        assertTrue(other.signIn("bob@example.com"))
        assertEquals(1, forgotten)
    }

    @Test
    fun syncPushesAndPullsAndASecondDeviceSeesIt() = runBlocking {
        val a = TestDevice(server, "a")
        a.signIn("ann@example.com")
        val plans = JSONObject().put("activeId", "p1").put("plans", org.json.JSONArray().put(JSONObject().put("id", "p1").put("name", "Base")))
        // Each document carries its data, an updated stamp and base 0. The answer holds the stored
        // profile, which is checked through its ftp.
        val pushed = a.account.push(JSONObject()
            .put("profile", JSONObject().put("data", JSONObject().put("ftp", 260)).put("previous", JSONObject()).put("base", 0).put("updated", 5))
            .put("plans", JSONObject().put("data", plans).put("updated", 1000).put("base", 0)))
        assertEquals(260, pushed.getJSONObject("profile").getJSONObject("data").getInt("ftp"))
        // Saves ride r1 in history without uploading it, so the item sync below has a ride to
        // send.
        a.ride("r1")
        // More feels than fit one page of the server's answer.
        for (i in 1..101) a.feels.set("f$i", 5, "")
        // Together with the loop, this gives 102 feels, with ride r1 rated 7.
        a.feels.set("r1", 7, "solid")
        val today = LocalDate.now().toString()
        a.wellness.putOwn(listOf(WellnessDay(today, hrv = 60.0)))
        a.workouts.importedFile("Mine.zwo").writeText("<workout_file><name>Mine</name><workout/></workout_file>")
        // items.run sends local items through account.items. Afterwards no ride is left unsent.
        a.items.run { a.account.items(it) }
        assertTrue(a.items.unsentRideIds().isEmpty())

        val b = TestDevice(server, "b")
        // Device b starts empty under the same account, so everything it sees after pull and item
        // sync came through the server.
        b.signIn("ann@example.com")
        val pulled = b.account.pull()
        assertEquals(260, pulled.getJSONObject("profile").getJSONObject("data").getInt("ftp"))
        assertEquals(plans.toString(), pulled.getJSONObject("plans").getJSONObject("data").toString())
        assertTrue(b.items.run { b.account.items(it) })
        // The ride arrives on b flagged as remote.
        assertEquals(listOf("r1" to true), b.history.rides.map { it.id to it.remote })
        assertEquals(7, b.feels.of("r1")?.rpe)
        // f101 is the last of the 101 feels, so it only arrives if the sync reads past the
        // server's first page.
        assertEquals(5, b.feels.of("f101")?.rpe)
        // a's own wellness day shows up on b under remote, not as b's own data.
        assertEquals(60.0, b.wellness.remote[today]?.hrv)
        assertTrue(b.workouts.importedFile("Mine.zwo").isFile)
        // A ride deleted on the second device goes away on the first.
        b.history.delete(b.history.rides.single())
        // b syncs the deletion first; a's later sync then removes the ride locally.
        b.items.run { b.account.items(it) }
        a.items.run { a.account.items(it) }
        assertTrue(a.history.rides.isEmpty())
    }

    @Test
    fun signOutWarnsAboutUnsentRides() = runBlocking {
        val a = TestDevice(server, "a")
        a.account.unsentRideIds = { a.items.unsentRideIds() }
        // The count is derived from unsentRideIds, which reads ItemSync's list of rides not yet
        // sent.
        a.account.unsentRideCount = { a.account.unsentRideIds().size }
        a.signIn("ann@example.com")
        // Saved after sign-in and never synced, r2 is the single unsent ride counted next.
        a.ride("r2")
        assertEquals(1, a.account.unsentRideCount())
        // Another account taking over asks about the unsent ride; declining keeps this one.
        var warned = 0
        // confirmLoss receives the unsent count, 1. Answering false keeps ann signed in.
        assertFalse(a.signIn("bob@example.com") { n -> warned = n; false })
        assertEquals(1, warned)
        assertEquals("ann@example.com", a.prefs.accountEmail)
        var discarded: Set<String>? = null
        a.account.onForget = { _, _, _, ids -> discarded = ids }
        // The token is kept so the test can check that signOut also ended the session on the
        // server.
        val token = a.prefs.accountToken
        a.account.signOut()
        // onForget's fourth argument is the set of ride ids being dropped.
        assertEquals(setOf("r2"), discarded)
        assertFalse(a.account.isSignedIn)
        assertNull(server.accounts.account(token))
    }

    @Test
    fun deleteAccount() = runBlocking {
        val a = TestDevice(server, "a")
        a.signIn("ann@example.com")
        // A stored document gives the pull after deletion something that has to be gone.
        a.account.push(JSONObject().put("runProfile", JSONObject().put("updated", 9).put("data", JSONObject().put("lthr", 170))))
        var deletesRideFiles = false
        // onForget's second argument tells whether ride files are removed, and account deletion
        // passes true.
        a.account.onForget = { _, files, _, _ -> deletesRideFiles = files }
        a.account.delete()
        assertTrue(deletesRideFiles)
        assertFalse(a.account.isSignedIn)
        a.signIn("ann@example.com")
        // Signing in again with the same e-mail yields an account whose pull returns an empty
        // object.
        assertEquals(0, a.account.pull().length())
    }

    @Test
    fun a401EndsTheSession() = runBlocking {
        val a = TestDevice(server, "a")
        var lost = 0
        var forgotten = 0
        a.account.onSessionLost = { lost++ }
        a.account.onForget = { _, _, _, _ -> forgotten++ }
        // With an unsent ride only the session ends; without one the account's data goes too.
        for (unsent in listOf(1, 0)) {
            // The first pass reports one unsent ride, the second none.
            a.account.unsentRideCount = { unsent }
            a.signIn("ann@example.com")
            // Another device deletes the account, so a's token stops working and a's next pull
            // throws SignedOutException.
            TestDevice(server, "b").run { signIn("ann@example.com"); account.delete() }
            assertThrows(SignedOutException::class.java) { runBlocking { a.account.pull() } }
            assertFalse(a.account.isSignedIn)
        }
        // onSessionLost runs on both passes, but onForget only on the pass without unsent rides.
        assertEquals(2, lost)
        assertEquals(1, forgotten)
    }

    @Test
    fun coachReplyStreamsThroughTheGivenClient() {
        val a = TestDevice(server, "a")
        runBlocking { a.signIn("ann@example.com") }
        val streamed = StringBuilder()
        val body = JSONObject().put("messages", org.json.JSONArray().put(JSONObject().put("role", "user").put("text", "How hard tomorrow?")))
            .put("context", JSONObject().put("profile", JSONObject().put("ftp", 250)))
        // The stream checks the session on the main thread, so the call runs there as in the app.
        val reply = CoroutineScope(Dispatchers.Main).async { a.account.coach(body) { streamed.append(it) } }
        // runBlocking does not run the main looper, so the test idles Robolectric's main looper
        // itself until the async completes.
        while (!reply.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        val answer = runBlocking { reply.await() }
        // The streamed pieces, put together, equal the final reply.
        assertEquals(answer.getString("reply"), streamed.toString())
        // The reply contains the user's question and the ftp of 250 from the context, written as
        // 250 W.
        assertTrue(streamed.contains("How hard tomorrow?") && streamed.contains("250 W"))
        // The answer's left field reads 19 after this single coach request.
        assertEquals(19, answer.getInt("left"))
    }

    @Test
    fun raceEditsConflictAndCoachChangesUndo() = runBlocking {
        val a = TestDevice(server, "a")
        a.signIn("ann@example.com")
        val race = JSONObject().put("name", "Gran Fondo").put("date", "2030-06-01").put("sport", "ride")
            .put("kind", "road").put("distanceKm", 120.0).put("priority", "A")
        // The rider adds a race against base 0. The returned docs give the races version the
        // server now holds.
        val added = a.account.changeCoachMemory(JSONObject().put("kind", "race").put("who", "rider")
            .put("edit", JSONObject().put("action", "add").put("race", race)).put("base", 0))
        val version = added.getJSONObject("docs").getJSONObject("races").getLong("updated")
        // An edit made against the older list is refused with the current races.
        val stale = runCatching {
            // The same add, still sent with base 0, no longer matches the stored version and is
            // refused with 409.
            a.account.changeCoachMemory(JSONObject().put("kind", "race").put("who", "rider")
                .put("edit", JSONObject().put("action", "add").put("race", race)).put("base", 0))
        }.exceptionOrNull() as AccountResponseException
        assertEquals(409, stale.status)
        // RaceEditConflict parses the conflict body, and its version equals the one returned by
        // the successful add.
        assertEquals(version, RaceEditConflict.from(stale.conflict!!)!!.version)

        // This change comes from the AI rather than the rider, and it is sent without a base.
        a.account.changeCoachMemory(JSONObject().put("kind", "profile").put("who", "ai").put("profile", JSONObject().put("heightCm", 170)))
        val change = a.account.coachChanges(null).getJSONArray("changes").getJSONObject(0)
        assertTrue(change.getBoolean("canUndo"))
        // Undo is addressed by the change id. The answer carries the undone event and the updated
        // docs.
        val undone = a.account.changeCoachMemory(JSONObject().put("kind", "undo").put("id", change.getLong("id")))
        assertEquals("profile", undone.getJSONObject("event").getJSONObject("fields").getString("kind"))
        assertFalse(undone.getJSONObject("docs").getJSONObject("profile").getJSONObject("data").has("heightCm"))
        // After undo, the same change is listed as no longer undoable.
        assertFalse(a.account.coachChanges(null).getJSONArray("changes").getJSONObject(0).getBoolean("canUndo"))
    }
}
