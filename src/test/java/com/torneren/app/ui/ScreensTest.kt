/*
 * Robolectric tests that build MainActivity, open its screens by clicking the "tab-N" nodes
 * through the Compose rule, and check the outcome in AppViewModel and in what the app stores.
 * start points both HTTP clients at a StubServer, sets the no-account preference, resets the
 * view-model factory and only then builds the activity and takes its view model, so every test
 * begins from a fresh activity. Tests that open or save a document answer the picker with pick and
 * read the written bytes with written. close shuts the stub server after each test.
 */
package com.torneren.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.torneren.app.AppViewModel
import com.torneren.app.MainActivity
import com.torneren.app.TorneRenApp
import com.torneren.app.data.Prefs
import com.torneren.app.plan.PlanRepo
import com.torneren.app.plan.PlanWeek
import com.torneren.app.plan.TrainingPlan
import com.torneren.app.stubs.StubServer
import com.torneren.app.workout.Step
import com.torneren.app.workout.parseZwo
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each screen opens from its tab in MainActivity, and one action on it reaches the view model. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * An empty rule launches no activity itself; the nodes it queries come from the MainActivity
     * built in start.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<TorneRenApp>()
    private lateinit var activity: MainActivity
    private lateinit var vm: AppViewModel

    @Before
    fun start() {
        // Both clients are swapped before the activity is set up at the end of start.
        app.workerHttp = server.client()
        app.stravaHttp = server.client()
        // No account is needed for these screens.
        app.getSharedPreferences("torneren", 0).edit().putBoolean("e2eNoAccount", true).commit()
        // The view-model factory keeps the first test's application in a static field; each test
        // has its own application, so the factory is made anew.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // setup() drives the activity through create, start, resume and visible, so its Compose
        // content exists before any tab is clicked.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Taken from the activity's ViewModelStore, so a view model the activity already created
        // is returned, not a second one.
        vm = ViewModelProvider(activity)[AppViewModel::class.java]
    }

    @After
    fun close() = server.close()

    /**
     * Tabs are addressed by index only; these tests use 0, 1, 2, 3 and 6.
     */
    private fun tab(i: Int) = compose.onNodeWithTag("tab-$i").performClick()

    /**
     * Expects exactly one node with a scroll-to-node action; a second scrollable container on the
     * screen makes the lookup fail.
     */
    private fun scrollTo(node: SemanticsMatcher) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(node)

    /** Answers the document picker the screen opened with [uri]; the picker's request. */
    private fun pick(uri: Uri): Intent {
        // Pops the next intent started for a result; checkNotNull fails the test if the click
        // opened no picker.
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult).intent
        // Delivers RESULT_OK with the Uri as data, as a real document picker would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        return request
    }

    /** What the view model wrote to a picked document, once it is written. */
    private fun written(out: ByteArrayOutputStream): String {
        // The write happens after the click returns, so this polls for up to 5 s and fails with a
        // timeout if nothing arrives.
        compose.waitUntil(5_000) { out.size() > 0 }
        return out.toString(Charsets.UTF_8.name())
    }

    /** Today as a ride session of an active one-week plan; its day in the week. */
    private fun activePlan(): Pair<TrainingPlan, Int> {
        val today = LocalDate.now()
        // DayOfWeek runs 1 to 7 from Monday, so day is 0 to 6; on a Wednesday it is 2.
        val day = today.dayOfWeek.value - 1
        val plan = TrainingPlan(name = "Base block", weeks = mutableListOf(PlanWeek().apply { setRide(day, "Ramp Test") }))
        vm.plans.add(plan)
        // The start comes from PlanRepo.mondayOf(today), so week 0 holds today and the ride set on
        // day is today's session.
        vm.plans.activate(plan, PlanRepo.mondayOf(today))
        return plan to day
    }

    @Test
    fun homeTestMyFtpPicksTheRampTestForTheRideTab() {
        tab(0)
        scrollTo(hasText("Test my FTP"))
        compose.onNodeWithText("Test my FTP").performClick()
        assertEquals("Ramp Test", vm.selected?.name)
        compose.onNodeWithText("Start workout").assertExists()
    }

    @Test
    fun rideOnTheSimulatedTrainerIsSavedToHistory() {
        vm.ble.simulate()
        tab(1)
        compose.onNodeWithTag("ride-start").performClick()
        // Moves the main looper's clock on 5 s, which is why the ride's summary is allowed 4 to 6
        // seconds below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        compose.onNodeWithTag("ride-finish").performClick()
        compose.onNodeWithTag("ride-finish-confirm").performClick()
        compose.onNodeWithText("Ride complete").assertExists()
        compose.onNodeWithText("Ride time").assertExists()
        // single() also fails if the finish saved no ride or more than one.
        val ride = vm.history.rides.single()
        assertEquals(ride, vm.engine.lastRide)
        assertEquals("Free ride", ride.title)
        assertTrue(ride.simulated)
        assertTrue(ride.summary.seconds in 4..6)
    }

    @Test
    fun workoutsImportAZwoAndSaveItAsZwo() {
        // Both documents are the same workout and differ only in sportType.
        fun zwo(sport: String) = """<workout_file><name>Hill repeats</name><sportType>$sport</sportType><workout>
            <Warmup Duration="300" PowerLow="0.5" PowerHigh="0.75"/><SteadyState Duration="240" Power="1.05"/>
            </workout></workout_file>""".byteInputStream()
        val run = Uri.parse("content://docs.test/run.zwo")
        val file = Uri.parse("content://docs.test/intervals.zwo")
        // Makes contentResolver.openInputStream(run) return this stream.
        shadowOf(app.contentResolver).registerInputStream(run, zwo("run"))
        shadowOf(app.contentResolver).registerInputStream(file, zwo("bike"))
        tab(2)
        val library = vm.workouts
        // A running workout is refused and nothing is added.
        compose.onNodeWithTag("workouts-import").performClick()
        pick(run)
        assertTrue(vm.message!!.startsWith("Could not read the file"))
        // library was taken before the failed import, so equality shows the list was left as it
        // was.
        assertEquals(library, vm.workouts)
        assertEquals(null, vm.selected)
        compose.onNodeWithTag("workouts-import").performClick()
        pick(file)
        assertEquals("Hill repeats", vm.selected?.name)
        // The imported workout is put at the front of the list.
        assertEquals(vm.selected, vm.workouts.first())
        compose.onNodeWithTag("workouts-select-Hill repeats").assertExists()

        val saved = Uri.parse("content://docs.test/saved.zwo")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(saved, out)
        // The import's message is closed first: it lies over the bottom of the list.
        compose.onNodeWithText("Close").performClick()
        scrollTo(hasText("Save .zwo (Zwift)"))
        compose.onNodeWithText("Save .zwo (Zwift)").performClick()
        // The picker is offered the workout name plus ".zwo" as the file title.
        assertEquals("Hill repeats.zwo", pick(saved).getStringExtra(Intent.EXTRA_TITLE))
        val back = parseZwo(written(out).byteInputStream(), "x")
        assertEquals("Hill repeats", back.name)
        // The SteadyState comes back as a Step whose low and high are both 1.05.
        assertEquals(listOf(Step(300, 0.5, 0.75), Step(240, 1.05, 1.05)), back.steps)
    }

    @Test
    fun planSessionMarkedDone() {
        val (plan, day) = activePlan()
        tab(3)
        // Tags read plan-done-week-day; the done set stores the same pair as "week:day", here
        // "0:day".
        val tag = "plan-done-0-$day"
        scrollTo(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
        assertEquals(setOf("0:$day"), vm.plans.active?.done)
        // A new PlanRepo reads what was saved, showing the change was persisted and not only held
        // in memory.
        assertEquals(setOf("0:$day"), PlanRepo(app).find(plan.id)?.done)
        scrollTo(hasText("Marked as done"))
        compose.onNodeWithTag(tag).assertExists()
        compose.onNodeWithText("Undo done").assertExists()
    }

    @Test
    fun planCalendarIsSavedAsIcs() {
        activePlan()
        tab(3)
        val doc = Uri.parse("content://docs.test/plan.ics")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(doc, out)
        compose.onNodeWithText("Save to calendar (.ics)").performClick()
        assertEquals("Base block.ics", pick(doc).getStringExtra(Intent.EXTRA_TITLE))
        // A CRLF followed by a space continues a folded iCalendar line; removing it joins folded
        // lines before searching.
        val ics = written(out).replace("\r\n ", "")
        val today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        // Splitting on the marker yields one more piece than there are events.
        assertEquals(1, ics.split("BEGIN:VEVENT").size - 1)
        assertTrue(ics.contains("DTSTART;VALUE=DATE:$today\r\n"))
        assertTrue(ics.contains("SUMMARY:Ramp Test\r\n"))
    }

    @Test
    fun profileSavesFtp() {
        tab(6)
        scrollTo(hasTestTag("profile-save"))
        // performTextReplacement replaces whatever the field held, so any earlier FTP is
        // discarded.
        compose.onNodeWithTag("profile-ftp").performTextReplacement("265")
        // Typing scrolled the field into view; the button below it is scrolled to again.
        compose.onNodeWithTag("profile-save").performScrollTo().performClick()
        assertEquals(265, vm.profile.ftp)
        // A fresh Prefs reads the stored profile, proving the save reached storage.
        assertEquals(265, Prefs(app).loadProfile().ftp)
        assertEquals("Profile saved", vm.message)
    }
}
