package com.torneren.app.ui

import org.junit.Assert.assertNull
import java.time.LocalDate
import com.torneren.app.plan.PlanRequest
import com.torneren.app.plan.PlanRepo
import com.torneren.app.plan.PlanGenerator
import androidx.compose.ui.test.hasSetTextAction
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torneren.app.AppViewModel
import com.torneren.app.MainActivity
import com.torneren.app.TorneRenApp
import com.torneren.app.data.RideRecord
import com.torneren.app.net.AccountClient
import com.torneren.app.stubs.StubServer
import com.torneren.app.workout.Summary
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The History, run workouts, coach and race screens, driven as the rider drives them in MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ExistingScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<TorneRenApp>()
    private lateinit var vm: AppViewModel

    @After
    fun close() = server.close()

    /** Starts MainActivity against the stand-in server and signs in through the browser redirect. */
    private fun start() {
        app.workerHttp = server.client()
        app.stravaHttp = server.client()
        ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        val page = AccountClient(vm.prefs, server.client()).signInUri().buildUpon()
            .appendQueryParameter("email", "rider@example.com").build()
        vm.handleRedirect(Uri.parse(server.open(page.toString())))
        waitFor { !vm.needsSignIn || vm.legacyImport != null }
        // The first sign-in asks about what the device held before (the profile it starts with).
        if (vm.needsSignIn) compose.onNodeWithText("Add to rider@example.com's account").performClick()
        // "Signed in" lies over the tab bar until it goes.
        waitFor { !vm.needsSignIn && vm.message == null }
    }

    /** Lets the main looper run while the server answers on OkHttp's threads, until [done] or 10 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    private fun record(id: String, title: String, sport: String, start: Long) = RideRecord(
        id, title, start, Summary(1800, 180, 190, 350, 140, 165, 85, 324, 40, 6.2), uploaded = false, sport = sport,
    )

    @Test
    fun historyListsDeletesAndSavesAFeel() {
        val ride = record("r1", "Sweet spot 60", "ride", 1_700_000_000L)
        val run = record("n1", "Evening jog", "run", 1_700_100_000L)
        start()
        app.history.save(ride)
        app.history.save(run)
        compose.onNodeWithTag("tab-4").performClick()
        compose.onNodeWithText("Sweet spot 60").assertExists()
        compose.onNodeWithText("🏃 Evening jog").assertExists()
        // The ride's card opens; its Delete asks first, and the dialog's Delete removes it.
        compose.onNodeWithText("Sweet spot 60").performClick()
        compose.onNode(hasText("Delete") and hasClickAction()).performClick()
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Sweet spot 60").assertDoesNotExist()
        assertEquals(listOf(run), vm.history.rides.toList())
        assertFalse(app.filesDir.resolve("activities/r1.json").exists())
        // The run's card: an RPE and a note, saved.
        compose.onNodeWithText("🏃 Evening jog").performClick()
        compose.onNode(hasText("7") and hasClickAction()).performClick()
        compose.onNodeWithText("Note (optional), e.g. knee hurt").performTextInput("heavy legs")
        compose.onNode(hasText("Save") and hasClickAction()).performClick()
        assertEquals(7, vm.feels.of("n1")?.rpe)
        assertEquals("heavy legs", vm.feels.of("n1")?.note)
        compose.onNodeWithText("How it felt: 7 – Very hard").assertExists()
    }

    @Test
    fun runWorkoutFoundBySearchIsPickedForTheTreadmill() {
        start()
        compose.onNodeWithTag("tab-2").performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Running"))
        compose.onNodeWithText("Running").performClick()
        waitFor { compose.onAllNodesWithText("Search running workouts").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Search running workouts").performTextInput("hills 90")
        compose.onNodeWithText("Hills 6 × 1 min").assertDoesNotExist()
        compose.onNodeWithText("Hills 7 × 90 s").performClick()
        compose.onNodeWithTag("run-select").performClick()
        assertEquals("hills-7x90s", vm.runEngine.workout?.id)
    }
}
