package com.torneren.app.ui

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.torneren.app.AppViewModel
import com.torneren.app.MainActivity
import com.torneren.app.TorneRenApp
import com.torneren.app.data.RideRecord
import com.torneren.app.net.AccountClient
import com.torneren.app.plan.PlanGenerator
import com.torneren.app.plan.PlanRepo
import com.torneren.app.plan.PlanRequest
import com.torneren.app.stubs.StubServer
import com.torneren.app.workout.Summary
import java.time.Duration
import java.time.LocalDate
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The History, run workouts, coach and race screens, driven as the rider drives them in MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ExistingScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<TorneRenApp>()
    private lateinit var vm: AppViewModel
    private lateinit var activity: ActivityController<MainActivity>

    /**
     * The activity ends and the main looper runs what it still holds: Compose's snapshot
     * notifications, shared by every test in this JVM, stop for good when a test leaves them queued.
     */
    @After
    fun close() {
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
    }

    /** Starts MainActivity against the stand-in server and signs in through the browser redirect. */
    private fun start() {
        app.workerHttp = server.client()
        app.stravaHttp = server.client()
        // The view model factory keeps the first test's application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        vm = ViewModelProvider(activity.get())[AppViewModel::class.java]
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

    @Test
    fun notesAndProfileFieldsAreSavedOnTheServer() {
        start()
        compose.onNodeWithTag("tab-6").performClick()
        val profileTab = compose.onNode(hasScrollToIndexAction())
        profileTab.performScrollToNode(hasTestTag("coachNotesToggle"))
        compose.onNodeWithTag("coachNotesToggle").performClick()
        compose.onNodeWithTag("coachNotes").performTextInput("Long rides on Sundays")
        compose.onNodeWithTag("coachNotesSave").performClick()
        waitFor { serverDoc("notes")?.optJSONObject("sections")?.optString("discussion") == "Long rides on Sundays" }
        profileTab.performScrollToNode(hasText("Coach profile settings"))
        compose.onNodeWithText("Coach profile settings").performClick()
        compose.onNodeWithTag("coachProfileValue").performTextClearance()
        compose.onNodeWithTag("coachProfileValue").performTextInput("68,5")
        compose.onNodeWithTag("coachProfileSave").performClick()
        // The server's answer sets the rider's profile on the phone too.
        waitFor { vm.profile.weightKg == 68.5 }
        assertEquals(68.5, serverDoc("profile")!!.optDouble("weightKg"), 0.0)
    }

    @Test
    fun aiChangeIsListedAndUndone() {
        start()
        val weight = vm.profile.weightKg
        compose.onNodeWithText("Coach", useUnmergedTree = true).performClick()
        ask("Set my weight 70")
        compose.onNodeWithText("Apply").performClick()
        waitFor { serverDoc("profile")?.optDouble("weightKg") == 70.0 && vm.message == null }
        compose.onNodeWithTag("tab-6").performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("AI changes"))
        compose.onNodeWithText("AI changes").performClick()
        waitFor { compose.onAllNodesWithText("Undo").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Profile updated · Weight (kg)").assertExists()
        compose.onNodeWithText("Undo").performClick()
        waitFor { compose.onAllNodesWithText("Undone").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(weight, serverDoc("profile")!!.optDouble("weightKg"), 0.0)
        assertEquals(weight, vm.profile.weightKg, 0.0)
    }

    /** The data of the account's document [name] as the server holds it, or the whole document. */
    private fun serverDoc(name: String, whole: Boolean = false) =
        server.accounts.account(vm.prefs.accountToken)?.docs?.get(name)?.let { if (whole) it else it.getJSONObject("data") }

    @Test
    fun racesAreAddedEditedDeletedAndAConflictShowsTheCurrentRace() {
        start()
        compose.onNodeWithTag("tab-6").performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Races") and hasClickAction())
        compose.onNode(hasText("Races") and hasClickAction()).performClick()
        frames()
        tap("Add race")
        type("Race name" to "Spring Classic", "Race date" to "2031-04-13", "Distance (km)" to "120")
        tap("Save race")
        waitFor { vm.races.size == 1 && shown("Edit") }
        val id = vm.races[0].id
        tap("Add race")
        type("Race name" to "Autumn Gran Fondo", "Race date" to "2031-09-20", "Distance (km)" to "90")
        tap("Save race")
        waitFor { vm.races.size == 2 && shown("Spring Classic") && shown("Autumn Gran Fondo") }
        assertEquals("Spring Classic", serverRace(id)?.getString("name"))
        tap("Edit")
        type("Distance (km)" to "140")
        tap("Save race")
        waitFor { serverRace(id)?.getDouble("distanceKm") == 140.0 && shown("Edit") }
        // Another device renames the race while this one edits it: the save is refused with the current race.
        tap("Edit")
        val renamed = JSONObject(serverRace(id).toString()).put("name", "Spring Classic Open")
        val change = JSONObject().put("kind", "race").put("who", "rider").put("base", serverDoc("races", true)!!.getLong("updated"))
            .put("edit", JSONObject().put("action", "edit").put("id", id).put("race", renamed))
        server.client().newCall(Request.Builder().url("https://accounts.example/coach/change")
            .header("Authorization", "Bearer " + vm.prefs.accountToken)
            .post(change.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
        type("Distance (km)" to "150")
        tap("Save race")
        waitFor { shown("Current saved race: Spring Classic Open · ") }
        assertEquals(140.0, serverRace(id)!!.getDouble("distanceKm"), 0.0)
        tap("Cancel")
        tap("Delete")
        assertTrue(shown("Delete race?"))
        tap("Delete")
        waitFor { vm.races.map { it.name } == listOf("Autumn Gran Fondo") }
        assertNull(serverRace(id))
    }

    /*
     * The race dialogs are driven through their semantics as they stand: under Robolectric a
     * dialog that gives way to another keeps a layout pending for ever, so Compose's test rule,
     * which waits for every layout, would never act.
     */

    private fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The merged nodes of the activity and of the dialogs on screen, the latest dialog first. */
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        val windows = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } +
            activity.get().window.decorView
        return windows.flatMap { roots(it) }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun shown(text: String) = nodes().any { node -> node.texts().any { it.startsWith(text) } }

    /** Lets the looper and Compose's clock run a few frames. */
    private fun frames() = repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        compose.mainClock.advanceTimeBy(20)
    }

    private fun tap(text: String) {
        nodes().first { SemanticsActions.OnClick in it.config && text in it.texts() }.config[SemanticsActions.OnClick].action!!()
        frames()
    }

    /** Sets the text of the fields with these labels. */
    private fun type(vararg fields: Pair<String, String>) {
        for ((label, text) in fields) {
            nodes().first { SemanticsActions.SetText in it.config && label in it.texts() }
                .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
            frames()
        }
    }

    private fun serverRace(id: String) = serverDoc("races")?.optJSONObject(id)
}
