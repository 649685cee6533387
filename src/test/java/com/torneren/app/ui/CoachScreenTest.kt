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

/** The coach screen, driven as the rider drives it in MainActivity (a class of its own: a process of its own). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CoachScreenTest {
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

    @Test
    fun coachRepliesAndAProposalIsAppliedAndAnotherRejected() {
        start()
        val monday = PlanRepo.mondayOf(LocalDate.now())
        val plan = PlanGenerator.generate(PlanRequest(rampTest = false))
        vm.plans.add(plan)
        vm.plans.activate(plan, monday)
        // Next week's Tuesday and Thursday are training days of the plan.
        val tuesday = monday.plusDays(8)
        val thursday = monday.plusDays(10)
        val thursdayRide = plan.weeks[1].days[3]
        compose.onNodeWithText("Coach", useUnmergedTree = true).performClick()
        ask("Can I rest on $tuesday?")
        compose.onNodeWithText("You asked: “Can I rest on $tuesday?”.", substring = true).assertExists()
        compose.onNodeWithText("Apply").performClick()
        compose.onNodeWithText("Applied").assertExists()
        assertNull(vm.plans.active!!.weeks[1].days[1])
        ask("Make $thursday easier")
        compose.onNodeWithText("Reject").performClick()
        compose.onNodeWithText("Rejected").assertExists()
        assertEquals(thursdayRide, vm.plans.active!!.weeks[1].days[3])
    }

    /** Types [text] to the coach, sends it and waits for the reply. */
    private fun ask(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("↑").performClick()
        waitFor { vm.coach.messages.size % 2 == 0 && !vm.coach.busy }
    }
}
