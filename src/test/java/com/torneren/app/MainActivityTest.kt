package com.torneren.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.torneren.app.net.AccountClient
import com.torneren.app.stubs.GoogleSignInStandIn
import com.torneren.app.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as a phone starts it: MainActivity from the launcher, its screens and dialogs. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test points the app's two clients at its
     * own server before anything starts.
     */
    private val app = ApplicationProvider.getApplicationContext<TorneRenApp>()
    private val server = StubServer().also {
        app.workerHttp = it.client()
        app.stravaHttp = it.client()
    }

    @Before
    fun setUp() {
        // The view model factory keeps the first test's application in a static field; a phone
        // has one application per process.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        server.close()
        // The language test leaves the texts in Polish, while the other tests look for English
        // texts.
        Tr.setLanguage("en")
    }

    /**
     * setup() takes the activity through create, start and resume, so its first screen is composed
     * on return.
     */
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
    ).setup()

    /** The browser sign-in page of the stand-in server, with [email] filled in. */
    private fun signInPage(email: String) = AccountClient(app.prefs, app.workerHttp).signInUri().buildUpon()
        .appendQueryParameter("email", email).build().toString()

    /** Signs in before the app starts, through the browser page of the stand-in server. */
    private fun signIn(email: String) = runBlocking {
        // The page answers with the app's redirect, and its grant parameter is what the account
        // client exchanges.
        val grant = Uri.parse(server.open(signInPage(email))).getQueryParameter("grant")!!
        assertTrue(AccountClient(app.prefs, app.workerHttp).finish(grant) { false })
    }

    /** Waits, in real time, for work on OkHttp's threads whose results come back on the main looper. */
    private fun until(condition: () -> Boolean) {
        // 200 rounds of 50 ms sleep make the 10 s of the message; idling first lets callbacks
        // already posted to the main looper run before each check.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("Condition still not met after 10 s")
    }

    /**
     * Unlike assertExists, this returns false when no node matches, and it also matches parts of
     * texts.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startsToWelcomeAndAfterSignInEachTabOpensItsScreen() {
        val activity = launch()
        compose.onNodeWithText("Sign in with Google").assertExists()
        // Before sign-in the tab bar is not there at all.
        assertTrue(compose.onAllNodes(hasTestTag("tab-0")).fetchSemanticsNodes().isEmpty())

        // The browser page's redirect comes back to the running activity as a new intent. (The
        // page is the one the button opens when Google's own sign-in is not there.)
        val back = server.open(signInPage("ann@example.com"))
        assertTrue(back.startsWith("torneren://signin?grant="))
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        until { compose.onAllNodes(hasTestTag("tab-0")).fetchSemanticsNodes().isNotEmpty() }
        // The token the app stored belongs to the account the page signed in.
        assertEquals("ann@example.com", server.accounts.account(app.prefs.accountToken)!!.email)

        // Index i is the text that tab-i shows, from the first tab to the profile one.
        val screens = listOf(
            "FITNESS", "No workout selected", "Import .zwo file", "TRAINING PLAN",
            "No rides yet. Finished rides will appear here.", "Find devices", "Signed in as ann@example.com",
        )
        screens.forEachIndexed { i, text ->
            compose.onNodeWithTag("tab-$i").performClick()
            compose.waitForIdle()
            assertTrue("tab $i shows \"$text\"", shows(text))
        }
    }

    @Test
    fun signInWithGoogleOnThePhoneOpensTheTabs() {
        val activity = launch().get()
        compose.onNodeWithText("Sign in with Google").performClick()
        until { compose.onAllNodes(hasTestTag("tab-0")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(GoogleSignInStandIn.EMAIL, ViewModelProvider(activity)[AppViewModel::class.java].accountEmail)
        assertEquals(GoogleSignInStandIn.EMAIL, server.accounts.account(app.prefs.accountToken)!!.email)
    }

    @Test
    fun messageOnTheViewModelShowsAndGoesAway() {
        // Signed in before launch, the app opens straight to the tabs.
        signIn("ann@example.com")
        val activity = launch().get()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        compose.waitForIdle()
        vm.message = "Plan saved"
        compose.onNodeWithText("Plan saved").assertExists()
        // 4.5 s of the Compose clock are enough for the message to go and for the view model to
        // clear it.
        compose.mainClock.advanceTimeBy(4_500)
        compose.waitForIdle()
        assertFalse(shows("Plan saved"))
        assertEquals(null, vm.message)
    }

    @Test
    fun languageSettingSwitchesTheTextsToPolish() {
        signIn("ann@example.com")
        launch()
        compose.onNodeWithTag("tab-6").performClick()
        // The language choices lie further down the profile screen, out of reach until scrolled
        // to.
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("language-pl"))
        compose.onNodeWithTag("language-pl").performClick()
        compose.waitForIdle()
        assertEquals("pl", app.prefs.language)
        // These are the seven tab labels in order, now in Polish.
        for ((i, label) in listOf("Start", "Jazda", "Treningi", "Plan", "Historia", "Urządzenia", "Profil").withIndex()) {
            compose.onNodeWithTag("tab-label-$i", useUnmergedTree = true).assertTextEquals(label)
        }
    }

    @Test
    fun pendingCrashIsOfferedAndSent() {
        // The crash report is written by the handler AppLog installs; the handler it hands on to
        // (the system's, which would end the process) is a quiet one here.
        val saved = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // AppLog.init wraps whatever default handler it finds, so the quiet one goes in first.
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
            AppLog.init(app)
            // The default handler is now AppLog's, and calling it stands in for an uncaught crash.
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("Trainer gone"))
        } finally {
            // The handler is restored whatever happens, so later tests keep the one they started
            // with.
            Thread.setDefaultUncaughtExceptionHandler(saved)
        }
        assertTrue(AppLog.hasPendingCrash())

        signIn("ann@example.com")
        launch()
        compose.onNodeWithText("TorneRen closed unexpectedly last time").assertExists()
        compose.onNodeWithText("Send").performClick()
        // Sending goes over the network, so the pending crash clears only after the server
        // answers.
        until { !AppLog.hasPendingCrash() }
        assertFalse(shows("TorneRen closed unexpectedly last time"))
        // single fails if the crash went out twice or not at all.
        val report = server.accounts.reports.single()
        assertEquals("crash", report.getString("kind"))
        assertEquals("ann@example.com", report.getString("email"))
        assertTrue(report.getString("text").contains("IllegalStateException: Trainer gone"))
    }
}
