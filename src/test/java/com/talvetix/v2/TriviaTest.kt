/*
 * Tests trivia against BackendStub: registering a team and submitting an answer through the
 * screens, a member's suggestion reaching the captain over the device stream, the pause before a
 * refused stream is retried, vibration on wrong-answer feedback, the wording of stream events,
 * hiding of global messages, and the four-hour window of stored answers. The entitlements point
 * the trivia API and SSE bases at the stub and enable joining a team. Suspend helpers are called
 * through runWithMainLooper, so their main-thread steps run while the test thread waits for them.
 */
package com.talvetix.v2

import android.app.Application
import android.content.Context
import android.os.VibratorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BackendStub

// A phone-sized screen: the answer screen does not scroll.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class TriviaTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stub = BackendStub().start()
    /**
     * A fresh manager for each test instance. The stub routes its /trivia paths to TriviaStub and
     * its /sse/ paths to open streams.
     */
    private val entitlements = EntitlementManager(app).apply {
        triviaAPIBaseUrl.value = "${stub.url}/trivia"
        enhancedTriviaSSEBaseUrl.value = "${stub.url}/sse/trivia"
        triviaJoinTeamEnabled.value = true
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun registeringATeamThenSubmittingAnAnswerReachesTheServer() {
        compose.setContent {
            // While this is null the registration screen shows. The registration callback's three
            // values then swap in the answer screen, standing in for navigation.
            var playing by remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }
            val p = playing
            // Copied to a local val because a delegated property cannot be smart-cast.
            if (p == null) TriviaView({ captain, device, submits -> playing = Triple(captain, device, submits) }, entitlements)
            else TriviaAnswerView(p.first, entitlements, p.second, p.third)
        }
        compose.onNodeWithText("Team name").performTextInput("Quizzards")
        compose.onNodeWithText("Phone number").performTextInput("5550100201")
        compose.onNodeWithText("Register Team").performClick()
        compose.awaitText("Your team code: ")
        // The team code is assigned by the stub, so it is read back from the stub to check what
        // the screen shows.
        val code = stub.trivia.teams.getValue("5550100201").code
        compose.onNodeWithText("Your team code: $code").assertExists()

        compose.onNodeWithText("Start Playing").performClick()
        compose.onNodeWithText("Enter answer").performTextInput("Mount Everest")
        compose.onNodeWithText("Submit Answer").performClick()

        compose.awaitText("Answer submitted!")
        // The stub records each team's answers in arrival order.
        assertEquals(listOf("Mount Everest"), stub.trivia.teams.getValue("5550100201").answers)
    }

    @Test
    fun aMembersSuggestionReachesTheCaptainWhoseTapTakesIt() {
        val captain = "5550100301"
        val member = "5550100302"
        // Registration is called directly rather than through the screens; the returned pair gives
        // the team code.
        val (_, code) = runWithMainLooper { submitRegistrationResult(entitlements, mutableStateOf("Brainiacs"), mutableStateOf(captain)) }
        compose.setContent { TriviaAnswerView(captain, entitlements, captain, true) }
        // Waits until the answer screen has opened its device stream. The stub's publish reaches
        // only streams that are open at that moment, so events sent earlier would be lost.
        waitUntil { stub.subscribers("trivia/device/$captain") > 0 }

        val joined = runWithMainLooper { submitJoinTeamResult(entitlements, mutableStateOf(code), mutableStateOf(member)) }
        assertEquals(captain, joined.getString("captain_phone"))
        compose.awaitText("Waiting for team suggestions...")
        // The helper returns its status text, which is checked here.
        assertEquals("Suggestion sent!", runWithMainLooper { sendTriviaSuggestion(entitlements, member, captain, mutableStateOf("Paris")) })
        compose.awaitText("Paris")

        // Tapping the shown suggestion must copy it into the answer field.
        compose.onNodeWithText("Paris").performClick()
        compose.onNodeWithText("Enter answer").assert(hasText("Paris"))
    }

    @Test
    fun aRefusedDeviceStreamIsTriedAgainOnlyAfterAPause() {
        // Every request gets a 503, so each stream attempt is refused.
        val refusing = MockWebServer().apply { dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503)
        } }
        entitlements.enhancedTriviaSSEBaseUrl.value = refusing.url("/sse/trivia").toString()
        // Runs on IO with no main looper turning; the test only counts requests.
        val job = CoroutineScope(Dispatchers.IO).launch {
            runDeviceSseConnection(entitlements, "5550100209", app, mutableStateOf(false), mutableStateOf(8),
                mutableStateOf(emptyList()), mutableStateOf(emptyList()))
        }

        // Tries at once and after 1 s; the next waits 2 s more.
        Thread.sleep(2500)
        // Cancelled before counting, so no later attempt can add to the count.
        job.cancel()
        // With tries at 0 s, 1 s and 3 s, the 2.5 s window allows at most two. Three would mean
        // there was no pause, and one is accepted in case the start is slow.
        assertTrue("${refusing.requestCount} tries", refusing.requestCount in 1..2)
        refusing.shutdown()
    }

    @Test
    fun wrongAnswerFeedbackVibratesOnlyWhenEnabled() {
        // The shadow of the default vibrator reports whether a vibration is running.
        val vibrator = (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        val log = mutableStateOf<List<String>>(emptyList())
        fun feedback(correct: Boolean) = runWithMainLooper {
            handleDeviceSseMessage("""{"type":"answer_feedback","correct":$correct,"message":"Nope"}""", entitlements, app,
                mutableStateOf(false), mutableStateOf(8), mutableStateOf(emptyList()), log)
        }

        entitlements.triviaIncorrectVibrationEnabled.value = false
        feedback(false)
        assertFalse(shadowOf(vibrator).isVibrating)
        // A correct answer must not vibrate either.
        feedback(true)
        assertFalse(shadowOf(vibrator).isVibrating)
        entitlements.triviaIncorrectVibrationEnabled.value = true
        feedback(false)
        assertTrue(shadowOf(vibrator).isVibrating)
        // Every event carries the message "Nope", so whichever entry comes first reads "[DEVICE]
        // Nope".
        assertEquals("[DEVICE] Nope", log.value.first())
    }

    @Test
    fun formatSseMessageGivesEachEventItsWording() {
        // A "+" in the answer becomes a space.
        assertEquals("555: answered: New York", formatSSEMessage("""{"type":"answer_submitted","phoneNumber":"555","answer":"New+York"}"""))
        assertEquals("✅ \"Paris\" — correct", formatSSEMessage("""{"type":"answer_scored","score_label":"correct","answer_data":"Paris"}"""))
        assertEquals("❌ \"Rome\" — close", formatSSEMessage("""{"type":"answer_scored","score_label":"close","answer_data":"Rome"}"""))
        // The "+" is decoded but the incomplete escape "%2" is left as it is.
        assertEquals("556 suggests: a b%2", formatSSEMessage("""{"type":"team_suggestion","memberPhone":"556","suggestion":"a+b%2"}"""))
        assertEquals("557 joined the team", formatSSEMessage("""{"type":"team_member_joined","memberPhone":"557"}"""))
        // Without a type, a phone number and an answer still give "phone: answer".
        assertEquals("555: Oslo", formatSSEMessage("""{"phoneNumber":"555","answer":"Oslo"}"""))
        assertEquals("Event: round_start", formatSSEMessage("""{"type":"round_start"}"""))
        assertEquals("Trivia event received", formatSSEMessage("{}"))
        // Text that is not JSON is returned unchanged.
        assertEquals("plain text", formatSSEMessage("plain text"))
    }

    @Test
    fun globalMessagesNamingThisPhoneAreHiddenUnlessItIsADebugPhone() {
        val event = """{"phoneNumber":"5550100401","answer":"x"}"""
        // An event naming this phone is hidden from it.
        assertFalse(shouldShowGlobalMessage("5550100401", entitlements, event))
        assertTrue(shouldShowGlobalMessage("5550100402", entitlements, event))
        // An event with no phoneNumber is shown, and so is text that is not JSON.
        assertTrue(shouldShowGlobalMessage("5550100401", entitlements, """{"answer":"x"}"""))
        assertTrue(shouldShowGlobalMessage("5550100401", entitlements, "not json"))
        entitlements.debugPhoneNumbers.value = listOf("5550100401")
        // Listing the phone as a debug phone shows its own events again.
        assertTrue(shouldShowGlobalMessage("5550100401", entitlements, event))
    }

    @Test
    fun previousListsOnlyAnswersOfTheLastFourHours() {
        val now = System.currentTimeMillis()
        // Entries are stored as millis_text: one 5 h old, one 1 h old, and one with no numeric
        // timestamp.
        app.getSharedPreferences("TriviaPrefs", Context.MODE_PRIVATE).edit().putStringSet(
            "TriviaSubmittedAnswers",
            setOf("${now - 5 * 3600_000L}_Old answer", "${now - 3600_000L}_Recent answer", "garbage_entry")
        ).commit()
        compose.setContent { TriviaAnswerView("5550100501", entitlements) }

        compose.onNodeWithText("Previous").performClick()

        compose.awaitText("Recent answer")
        assertTrue(compose.onAllNodesWithText("Old answer").fetchSemanticsNodes().isEmpty())
        // Only the recent entry is still stored, so opening Previous also removed the old entry
        // and the unparsable one from preferences.
        assertEquals(1, app.getSharedPreferences("TriviaPrefs", Context.MODE_PRIVATE).getStringSet("TriviaSubmittedAnswers", null)!!.size)
    }
}
