/*
 * Runs whole-app launches of MainActivity under Robolectric against one of two backends: a
 * MockWebServer whose dispatcher answers only the entitlement check with the current
 * `entitlements` body, or BackendStub for the failed-check case. Each test sets the server URL
 * system property, launches, and then pumps the paused main looper with advanceUntilShown until
 * the expected text appears. Scenarios are kept in a list so tearDown can close every launched
 * activity before it shuts the server down and clears the property.
 */
package com.talvetix.v2

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = MockWebServer()
    /**
     * The dispatcher reads this at each request, so a value assigned before launch is the body the
     * app's check receives.
     */
    private var entitlements = "{}"
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun setUp() {
        giveDeviceInternet()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith("check_entitlements.php")) MockResponse().setBody(entitlements)
                else MockResponse().setResponseCode(404)
        }
    }

    @After
    fun tearDown() {
        // Activities close before the server stops, and the property is cleared so it cannot leak
        // into the next test's launch.
        scenarios.forEach { it.close() }
        server.shutdown()
        System.clearProperty("buddies.server")
    }

    private fun launch(serverUrl: String) {
        // The property is set before the launch so it is already in place when the activity
        // starts.
        System.setProperty("buddies.server", serverUrl)
        scenarios.add(ActivityScenario.launch(MainActivity::class.java))
    }

    /** Runs the main looper's clock on (the check's retry delays) until [text] shows. */
    private fun advanceUntilShown(text: String) {
        // The cap is 30 s of wall-clock time. check throws IllegalStateException with a message
        // naming the text that never appeared.
        val end = System.currentTimeMillis() + 30_000
        // substring = true lets the text match inside a longer label or message.
        while (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed" }
            // Each pass runs 250 ms of main-looper time, and the 20 ms sleep lets other threads
            // progress. Because the loop sleeps at least 20 ms per pass, 30 s allows at most about
            // 1500 passes, which is roughly 375 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
        }
    }

    @Test
    fun withTheLicenceStandInEveryFeatureIsLockedAndTheFailureOffersTheRecheck() {
        val stub = BackendStub().start()
        try {
            launch(stub.url)
            advanceUntilShown("Couldn't reach the venue's server")
            // performScrollTo brings each entry into view before it is checked. Every listed
            // feature must be disabled, while Debug and Try Again stay usable.
            for (feature in listOf("Trivia", "Events", "Loyalty", "My Buddies", "Buddies TV", "Selfie", "Merch", "Meet the Staff")) {
                compose.onNodeWithText(feature).performScrollTo().assertIsNotEnabled()
            }
            compose.onNodeWithText("Debug").performScrollTo().assertIsEnabled()
            compose.onNodeWithText("Try Again").assertIsEnabled()
        } finally {
            stub.stop()
        }
    }

    @Test
    fun grantedFeaturesAreEnabledAndAnEntryOpensItsScreenThatBackLeaves() {
        // Only merch and events are granted. Trivia and loyalty are absent from the body and are
        // asserted disabled below.
        entitlements = """{"merchEnabled": true, "eventsEnabled": true}"""
        // server.url("/") ends in a slash, so it is trimmed to give a bare base URL.
        launch(server.url("/").toString().trimEnd('/'))
        advanceUntilShown("Welcome")

        compose.onNodeWithText("Merch").performScrollTo().assertIsEnabled()
        compose.onNodeWithText("Events").assertIsEnabled()
        compose.onNodeWithText("Trivia").assertIsNotEnabled()
        compose.onNodeWithText("Loyalty").assertIsNotEnabled()
        compose.onNodeWithText("Events").performClick()
        advanceUntilShown("No events are configured.")

        // onActivity runs the back press on the main thread through the activity's
        // OnBackPressedDispatcher.
        scenarios.last().onActivity { it.onBackPressedDispatcher.onBackPressed() }
        advanceUntilShown("Welcome")
    }

    @Test
    fun whatsNewShowsOnceForANewIdAndNotAfterItWasAcknowledged() {
        // The whatsNew block sits inside the nested entitlements object, with id 7.
        entitlements = """{"entitlements": {"whatsNew": {"id": 7, "enabled": true, "title": "New this week", "bullets": ["Buddies TV is here"]}}}"""
        launch(server.url("/").toString().trimEnd('/'))
        advanceUntilShown("Buddies TV is here")
        compose.onNodeWithText("Got It").performClick()
        advanceUntilShown("Welcome")
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("BuddyPrefs", 0)
        // The default of 0 stands for no acknowledgement, so reading 7 shows that "Got It" stored
        // this announcement's id.
        assertEquals(7, prefs.getInt("whatsNewAckId", 0))
        // removeLast closes the first activity, so the second launch starts fresh while the shared
        // preferences persist.
        scenarios.removeLast().close()

        launch(server.url("/").toString().trimEnd('/'))
        advanceUntilShown("Welcome")
        // The same id comes back on the second launch, and zero matching nodes means the
        // acknowledged announcement stayed hidden.
        assertEquals(0, compose.onAllNodesWithText("Buddies TV is here").fetchSemanticsNodes().size)
    }
}
