/*
 * Parses one device-stream payload as JSON and, depending on its type field, updates team-trivia
 * state or vibrates on a wrong answer. Then, even when the payload is not valid JSON, it adds the
 * formatted payload to the front of the device event log.
 */
package com.talvetix.v2

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun handleDeviceSseMessage(
    rawData: String,
    entitlementManager: EntitlementManager,
    context: Context,
    showTeamSuggestions: MutableState<Boolean>,
    teamMaxSize: MutableState<Int>,
    teamSuggestions: MutableState<List<Pair<String, String>>>,
    deviceSseEvents: MutableState<List<String>>
) {
    // Team trivia UI switching logic
    try {
        val json = JSONObject(rawData)
        // A missing or unknown type becomes "" and matches no branch, so no state changes.
        when (json.optString("type", "")) {
            "team_member_joined" -> {
                showTeamSuggestions.value = true
                // If the payload has no maxSize, the team size falls back to 8.
                val maxSize = json.optInt("maxSize", 8)
                teamMaxSize.value = maxSize
            }
            "team_suggestion" -> {
                val memberPhone = json.optString("memberPhone", "")
                val suggestion = json.optString("suggestion", "")
                if (memberPhone.isNotEmpty() && suggestion.isNotEmpty()) {
                    // Suggestions pile up with no limit and no dedup, so one phone can appear
                    // several times.
                    teamSuggestions.value = teamSuggestions.value + (memberPhone to suggestion)
                }
            }
            "answer_feedback" -> {
                // A missing "correct" counts as true, so only an explicit false can vibrate.
                val correct = json.optBoolean("correct", true)
                if (!correct && entitlementManager.triviaIncorrectVibrationEnabled.value) {
                    vibrateIncorrectAnswer(context)
                }
            }
        }
    } catch (_: Exception) {}
    val formatted = formatSSEMessage(rawData)
    // Newest entries come first. With 20 entries already, the new one goes to index 0 and the
    // oldest is dropped.
    deviceSseEvents.value = (listOf("[DEVICE] $formatted") + deviceSseEvents.value).take(20)
}
