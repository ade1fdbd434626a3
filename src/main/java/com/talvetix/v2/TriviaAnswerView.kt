/*
 * Builds the Compose trivia screen where a player types an answer and either submits it
 * (isSubmission true) or sends it as a suggestion for phoneNumber. It also keeps a local,
 * time-stamped log of sent answers in SharedPreferences and turns raw SSE JSON into display lines.
 * On first composition the view prunes that log and starts the device stream through
 * loadTeamState. Only phone numbers in the debug list also open the global stream through
 * collectSseEvents. Background work reports back only through setter lambdas, which
 * ForwardingState wraps for helpers that expect MutableState, so all UI state stays owned by the
 * view's remembered variables.
 */
package com.talvetix.v2

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Buzzes the device once for 300 ms. Android 12 (API 31) and later reach the default vibrator
 * through VibratorManager; older versions ask for the Vibrator service directly.
 */
fun vibrateIncorrectAnswer(context: android.content.Context) {
    val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
        vibratorManager.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
    }
    // From API 26, a one-shot VibrationEffect at the default amplitude is used; below that, the
    // deprecated duration overload is the only option.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        vibrator.vibrate(android.os.VibrationEffect.createOneShot(300, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(300)
    }
}

/**
 * phoneNumber is the number answers are sent for, and devicePhoneNumber is this handset's own
 * number. devicePhoneNumber drives the debug check, the device stream and the sender of
 * suggestions. The two only differ when a caller passes both, for example a team member suggesting
 * to a captain's number with isSubmission false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TriviaAnswerView(phoneNumber: String, entitlementManager: EntitlementManager, devicePhoneNumber: String = phoneNumber, isSubmission: Boolean = true) {
    val context = LocalContext.current
    var answer by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    var showResultAlert by remember { mutableStateOf(false) }
    var resultMessage by remember { mutableStateOf("") }

    var showPreviousAnswers by remember { mutableStateOf(false) }
    var previousAnswers by remember { mutableStateOf<List<String>>(emptyList()) }

    // sseEvents is fed by the global stream and deviceSseEvents by the device stream. The debug
    // box lists them in that order, device lines first.
    var sseEvents by remember { mutableStateOf<List<String>>(emptyList()) }
    var deviceSseEvents by remember { mutableStateOf<List<String>>(emptyList()) }
    var showSse by remember { mutableStateOf(false) }
    var teamSuggestions by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var showTeamSuggestions by remember { mutableStateOf(false) }
    // Starts at 8 to match the initial value loadTeamState hands to its ForwardingState.
    var teamMaxSize by remember { mutableStateOf(8) }

    // Read on every recomposition, so the debug-only UI and the global stream follow the current
    // contents of debugPhoneNumbers.
    val isDebugForThisPhone = entitlementManager.debugPhoneNumbers.value.contains(devicePhoneNumber)
    val scope = rememberCoroutineScope()

    // Entries are stored as "<epoch millis>_<answer>". Keyed on Unit, this runs once each time the
    // view enters composition and rewrites the set without entries older than four hours. For
    // example, an entry stamped 15,000,000 ms ago exceeds maxAgeMs (14,400,000) and is dropped. An
    // entry whose prefix before '_' is not a number is dropped too.
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences("TriviaPrefs", Context.MODE_PRIVATE)
        val savedAnswers = prefs.getStringSet("TriviaSubmittedAnswers", mutableSetOf()) ?: mutableSetOf()
        val now = System.currentTimeMillis()
        val maxAgeMs = 4L * 60 * 60 * 1000
        val pruned = savedAnswers.filter { entry ->
            val ts = entry.substringBefore('_').toLongOrNull() ?: return@filter false
            (now - ts) < maxAgeMs
        }.toSet()
        prefs.edit().putStringSet("TriviaSubmittedAnswers", pruned).apply()
    }

    // The child launch on Dispatchers.IO belongs to the effect's coroutine, so the device stream
    // is cancelled when the view leaves composition.
    LaunchedEffect(Unit) {
        launch(Dispatchers.IO) {
            loadTeamState(entitlementManager, devicePhoneNumber, context, { showTeamSuggestions = it }, { teamMaxSize = it }, { teamSuggestions = it }, { deviceSseEvents = it })
        }
    }

    // Because the effect sits inside this branch, it is cancelled if the phone drops out of the
    // debug list. It starts again if the phone is added back.
    if (isDebugForThisPhone) {
        LaunchedEffect(Unit) {
            launch(Dispatchers.IO) {
                collectSseEvents(entitlementManager, { sseEvents = it }, phoneNumber)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo shrinks from 130 dp to 80 dp while the suggestions panel is visible,
            // leaving room for the list.
            Image(
                painter = painterResource(id = R.drawable.splash_logo),
                contentDescription = "Logo",
                modifier = Modifier.size(if (showTeamSuggestions) 80.dp else 130.dp).padding(top = 16.dp, bottom = 8.dp),
                contentScale = ContentScale.Fit
            )

            // Team Suggestions Section
            if (showTeamSuggestions) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Team Suggestions", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        // Only hides the panel locally. Whether a later device-stream event shows
                        // it again depends on runDeviceSseConnection.
                        TextButton(onClick = { showTeamSuggestions = false }) {
                            Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
                        }
                    }
                    if (teamSuggestions.isEmpty()) {
                        Text("Waiting for team suggestions...", modifier = Modifier.padding(vertical = 8.dp), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    } else {
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 150.dp),
                        ) {
                            // isSubmission is passed as isCaptain, so only the submitting view can
                            // tap a suggestion to copy it into the answer field.
                            items(teamSuggestions.size) { index ->
                                TeamSuggestionItem(teamSuggestions, index, isSubmission, { answer = it })
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }

            Text("Please enter your answer below", modifier = Modifier.padding(top = 40.dp), style = MaterialTheme.typography.titleMedium)

            OutlinedTextField(
                value = answer,
                onValueChange = { answer = it },
                modifier = Modifier.fillMaxWidth().height(150.dp),
                enabled = !isSubmitting,
                label = { Text("Enter answer") },
                maxLines = 8
            )

            Spacer(modifier = Modifier.height(20.dp))

            if (isDebugForThisPhone && showSse) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(100.dp).background(Color.LightGray).padding(8.dp)
                ) {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(deviceSseEvents.size) { index -> SubtitleRowItem(deviceSseEvents)(this, index) }
                        items(sseEvents.size) { index -> SubtitleRowItem(sseEvents)(this, index) }
                    }
                }
                Spacer(modifier = Modifier.height(20.dp))
            }

            // The button is disabled while a request is in flight and for blank input.
            // submitAnswer and submitSuggestion repeat the blank check, so a tap cannot send
            // whitespace either way.
            Button(
                onClick = {
                    if (isSubmission) submitAnswer(scope, answer, { isSubmitting = it }, entitlementManager, phoneNumber, { resultMessage = it }, context, { answer = it }, { teamSuggestions = it }, { showResultAlert = it })
                    else submitSuggestion(scope, answer, { isSubmitting = it }, entitlementManager, devicePhoneNumber, phoneNumber, { resultMessage = it }, context, { answer = it }, { showResultAlert = it })
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = answer.isNotBlank() && !isSubmitting
            ) {
                if (isSubmitting) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                else Text(if (isSubmission) "Submit Answer" else "Suggest")
            }

            Spacer(modifier = Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Reads the stored set synchronously on the main thread, then opens the sheet. The
                // list is therefore a snapshot and is not refreshed while the sheet stays open.
                Button(onClick = { loadPreviousAnswers(context) { previousAnswers = it }; showPreviousAnswers = true }) { Text("Previous") }
                if (isDebugForThisPhone) Button(onClick = { showSse = !showSse }) { Text(if (showSse) "Hide SSE" else "Show SSE") }
            }
        }

        if (showPreviousAnswers) {
            ModalBottomSheet(onDismissRequest = { showPreviousAnswers = false }) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text("Previous Answers", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        IconButton(onClick = { showPreviousAnswers = false }) { Icon(Icons.Default.Close, contentDescription = null) }
                    }
                    Divider(modifier = Modifier.padding(vertical = 8.dp))
                    // Items are answer texts with their timestamps already stripped by
                    // loadPreviousAnswers, newest first.
                    if (previousAnswers.isEmpty()) Text("No previous answers found.", color = Color.Gray)
                    else LazyColumn { items(previousAnswers.size) { index -> TriviaAnswerViewItemContent(previousAnswers)(this, index) } }
                }
            }
        }

        if (showResultAlert) {
            AlertDialog(
                onDismissRequest = { showResultAlert = false },
                confirmButton = { Button(onClick = { showResultAlert = false }) { Text("OK") } },
                title = { Text("Result") },
                text = { Text(resultMessage) }
            )
        }
    }
}

/**
 * Decodes percent-encoded text as UTF-8, with '+' read as a space. When the escapes are malformed,
 * only the '+' to space swap is applied. For example, "Paris%21+France" becomes "Paris! France".
 * "50%+off" turns into "50%%20off", makes the decoder throw on "%%2" and falls back to "50% off".
 */
private fun decodeAnswer(value: String): String {
    return try {
        val s = value.replace("+", "%20")
        java.net.URLDecoder.decode(s, "UTF-8")
    } catch (e: Exception) {
        value.replace("+", " ")
    }
}

/**
 * Returns false only when the event names this user's own number and that number is not in the
 * debug list. No phone field, another phone or unparseable JSON all return true. For example,
 * {"phoneNumber":"A"} for user A returns false unless A is a debug number.
 */
fun shouldShowGlobalMessage(userPhoneNumber: String, entitlementManager: EntitlementManager, event: String): Boolean {
    return try {
        val payload = JSONObject(event)
        val filterPhone = payload.optString("phoneNumber", "")
        if (filterPhone.isEmpty()) true
        else if (filterPhone != userPhoneNumber) true
        else entitlementManager.debugPhoneNumbers.value.contains(userPhoneNumber)
    } catch (e: Exception) {
        true
    }
}

/**
 * The branches are tried in order: known typed events first, then untyped fallbacks for
 * phoneNumber plus answer, then message, then any type. A typed event missing its fields falls
 * through to the later checks. For example, {"type":"answer_submitted","message":"hi"} shows "hi".
 * Text that is not JSON is returned unchanged.
 */
fun formatSSEMessage(event: String): String {
    return try {
        val json = JSONObject(event)
        when {
            json.has("type") && json.getString("type") == "answer_submitted" &&
                    json.has("phoneNumber") && json.has("answer") -> {
                val phone = json.getString("phoneNumber")
                val answer = decodeAnswer(json.getString("answer"))
                "$phone: answered: $answer"
            }
            json.has("type") && json.getString("type") == "answer_scored" &&
                    json.has("score_label") -> {
                val scoreLabel = json.getString("score_label")
                val answerData = json.optString("answer_data", "")
                // Any label other than exactly "correct" gets the cross. For example,
                // {"type":"answer_scored","score_label":"wrong","answer_data":"Paris"} shows ❌
                // "Paris" — wrong.
                val icon = if (scoreLabel == "correct") "✅" else "❌"
                "$icon \"$answerData\" — $scoreLabel"
            }
            json.has("type") && json.getString("type") == "answer_feedback" &&
                    json.has("message") -> {
                decodeAnswer(json.getString("message"))
            }
            json.has("type") && json.getString("type") == "team_suggestion" &&
                    json.has("memberPhone") && json.has("suggestion") -> {
                val member = json.getString("memberPhone")
                val suggestion = decodeAnswer(json.getString("suggestion"))
                "$member suggests: $suggestion"
            }
            json.has("type") && json.getString("type") == "team_member_joined" &&
                    json.has("memberPhone") -> {
                val member = json.getString("memberPhone")
                "$member joined the team"
            }
            json.has("phoneNumber") && json.has("answer") -> {
                val phone = json.getString("phoneNumber")
                val answer = decodeAnswer(json.getString("answer"))
                "$phone: $answer"
            }
            json.has("message") -> decodeAnswer(json.getString("message"))
            json.has("type") -> "Event: ${json.getString("type")}"
            else -> "Trivia event received"
        }
    } catch (e: Exception) {
        event
    }
}

/**
 * Appends "<now millis>_<answer>" to a copy, because the set returned by getStringSet must not be
 * modified in place. Sending the same text twice gives two entries, since their timestamps differ
 * unless both land in the same millisecond.
 */
private fun saveAnswerLocally(context: android.content.Context, answer: String) {
    val prefs = context.getSharedPreferences("TriviaPrefs", Context.MODE_PRIVATE)
    val existing = prefs.getStringSet("TriviaSubmittedAnswers", emptySet())?.toMutableSet() ?: mutableSetOf()
    existing.add("${System.currentTimeMillis()}_$answer")
    prefs.edit().putStringSet("TriviaSubmittedAnswers", existing).apply()
}

private fun loadPreviousAnswers(context: android.content.Context, onLoaded: (List<String>) -> Unit) {
    val prefs = context.getSharedPreferences("TriviaPrefs", Context.MODE_PRIVATE)
    val saved = prefs.getStringSet("TriviaSubmittedAnswers", emptySet()) ?: emptySet()
    // This is a string sort, so it orders newest first while all timestamps have the same number
    // of digits. substringAfter splits at the first '_', so underscores inside the answer itself
    // survive. No age filter is applied here; entries are pruned only when the view starts.
    val list = saved.filter { it.contains('_') }.sortedDescending().map { it.substringAfter('_') }
    onLoaded(list)
}

/**
 * setSubmitting(true) runs before the launch, so the button disables on the same frame as the tap.
 * The request runs on IO and the rest returns to the scope's context. If the view leaves
 * composition mid-request, the scope is cancelled and none of the later setters run.
 */
private fun submitAnswer(scope: CoroutineScope, answer: String, setSubmitting: (Boolean) -> Unit, entitlementManager: EntitlementManager, phoneNumber: String, setResultMessage: (String) -> Unit, context: Context, setAnswer: (String) -> Unit, setTeamSuggestions: (List<Pair<String, String>>) -> Unit, setShowResult: (Boolean) -> Unit) {
    if (answer.isBlank()) return
    setSubmitting(true)
    scope.launch {
        val msg = withContext(Dispatchers.IO) { sendTriviaAnswer(entitlementManager, phoneNumber, mutableStateOf(answer)) }
        setSubmitting(false)
        setResultMessage(msg)
        // Success is recognised only by this exact returned text. Any other message still shows in
        // the dialog but keeps the typed answer for a retry and leaves the log and suggestions
        // untouched.
        if (msg == "Answer submitted!") {
            saveAnswerLocally(context, answer)
            setAnswer("")
            // On success the suggestion list is cleared, so suggestions from earlier rounds
            // disappear.
            setTeamSuggestions(emptyList())
        }
        setShowResult(true)
    }
}

/**
 * Follows the same flow as submitAnswer, sending both this device's number and the target
 * phoneNumber. On success it does not clear team suggestions.
 */
private fun submitSuggestion(scope: CoroutineScope, answer: String, setSubmitting: (Boolean) -> Unit, entitlementManager: EntitlementManager, devicePhoneNumber: String, phoneNumber: String, setResultMessage: (String) -> Unit, context: Context, setAnswer: (String) -> Unit, setShowResult: (Boolean) -> Unit) {
    if (answer.isBlank()) return
    setSubmitting(true)
    scope.launch {
        val msg = withContext(Dispatchers.IO) { sendTriviaSuggestion(entitlementManager, devicePhoneNumber, phoneNumber, mutableStateOf(answer)) }
        setSubmitting(false)
        setResultMessage(msg)
        if (msg == "Suggestion sent!") {
            saveAnswerLocally(context, answer)
            setAnswer("")
        }
        setShowResult(true)
    }
}

/**
 * A state for helpers that take MutableState while the view hands over only a setter: it keeps the
 * value it was last given and passes every write on.
 */
internal class ForwardingState<T>(initial: T, private val onSet: (T) -> Unit) : MutableState<T> {
    /**
     * The initial value is stored without calling onSet; only later writes are forwarded.
     */
    override var value: T = initial
        set(v) {
            field = v
            onSet(v)
        }
    override fun component1(): T = value
    /**
     * Writing through the destructured setter goes through value, so it forwards to onSet as well.
     */
    override fun component2(): (T) -> Unit = { value = it }
}

/**
 * A team suggestion row: AnswerCardItem, where the captain's tap takes the suggestion as the
 * answer.
 */
@Composable
private fun LazyItemScope.TeamSuggestionItem(
    suggestions: List<Pair<String, String>>,
    index: Int,
    isCaptain: Boolean,
    setAnswer: (String) -> Unit
) {
    // remember has no key, so this state and the setAnswer it captured last as long as the item
    // stays composed. Its own value always starts empty.
    val answer = remember { ForwardingState("", setAnswer) }
    AnswerCardItem(suggestions, isCaptain, answer)(this, index)
}

/**
 * Runs the device trivia stream (team joins, suggestions, answer feedback) for this device,
 * feeding the view's setters.
 */
private suspend fun loadTeamState(
    entitlementManager: EntitlementManager,
    devicePhoneNumber: String,
    context: Context,
    setShowTeamSuggestions: (Boolean) -> Unit,
    setTeamMaxSize: (Int) -> Unit,
    setTeamSuggestions: (List<Pair<String, String>>) -> Unit,
    setDeviceSseEvents: (List<String>) -> Unit
) = coroutineScope {
    // coroutineScope makes this call suspend until runDeviceSseConnection returns, and cancelling
    // the caller cancels the connection work too. The initial values given here are not pushed to
    // the view, which already starts from the same defaults.
    runDeviceSseConnection(
        entitlementManager, devicePhoneNumber, context,
        ForwardingState(false, setShowTeamSuggestions), ForwardingState(8, setTeamMaxSize),
        ForwardingState(emptyList(), setTeamSuggestions), ForwardingState(emptyList(), setDeviceSseEvents)
    )
}

/**
 * Reads the global trivia stream (the enhanced global endpoint, else triviaSSEUrl) into the event
 * log, reconnecting 2 s after it ends. A URL without a scheme logs "Invalid SSE URL" once.
 */
private suspend fun collectSseEvents(entitlementManager: EntitlementManager, setSseEvents: (List<String>) -> Unit, phoneNumber: String) {
    val sseEvents = ForwardingState(emptyList(), setSseEvents)
    // When an enhanced base URL is set, the global endpoint path is appended to it directly, with
    // no separator added. Otherwise the plain triviaSSEUrl is used as is.
    val streamUrl = if (entitlementManager.enhancedTriviaSSEBaseUrl.value.isNotEmpty()) {
        entitlementManager.enhancedTriviaSSEBaseUrl.value + entitlementManager.enhancedTriviaSSEGlobalEndpoint.value
    } else entitlementManager.triviaSSEUrl.value
    // The scheme check runs once, before the loop. A URL without "://" therefore never retries,
    // even if the configuration changes later.
    if (!streamUrl.contains("://")) {
        withContext(Dispatchers.Main) { appendInvalidSseUrlEvent(sseEvents) }
        return
    }
    // Each pass opens a fresh connection. A non-200 reply, a closed stream, a read timeout or any
    // exception all end the pass, and the delay below then spaces reconnects 2 s apart.
    while (currentCoroutineContext().isActive) {
        try {
            val connection = URL(streamUrl).openConnection() as HttpURLConnection
            connection.setRequestProperty("Accept", "text/event-stream")
            // A 300,000 ms (five minute) read timeout makes a silent stream throw, so the loop
            // reconnects instead of blocking forever.
            connection.readTimeout = 300000
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = connection.inputStream.bufferedReader()
                // Cancellation is checked only between lines, because a blocked readLine returns
                // only on data, end of stream or the timeout.
                while (currentCoroutineContext().isActive) {
                    val line = reader.readLine() ?: break
                    // Only SSE "data:" lines are used, and each one becomes its own event. Other
                    // lines such as "event:", "id:", comments and blank separators are ignored.
                    if (line.startsWith("data:")) {
                        val data = line.removePrefix("data:").trim()
                        // Appends run on the main thread, so the view's state is written from the
                        // UI thread.
                        withContext(Dispatchers.Main) { appendGlobalSseEvent(data, phoneNumber, entitlementManager, sseEvents) }
                    }
                }
            }
        } catch (e: Exception) {
            // A CancellationException from withContext is caught here as well. The delay that
            // follows throws again once the job is cancelled, so the loop still stops.
            println("🌍 DEBUG: GLOBAL TRIVIA SSE error: ${e.message}")
        }
        delay(2000)
    }
}
