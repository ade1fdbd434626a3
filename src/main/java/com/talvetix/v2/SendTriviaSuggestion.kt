/*
 * Sends a suggested answer on behalf of a team, following the same request and response flow as
 * sendTriviaAnswer but with different JSON fields and messages. Two phone numbers are involved.
 * The device's number is sent as the sender, and the phoneNumber parameter identifies the team.
 */
package com.talvetix.v2

import androidx.compose.runtime.MutableState
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun sendTriviaSuggestion(
    entitlementManager: EntitlementManager,
    devicePhoneNumber: String,
    phoneNumber: String,
    answer: MutableState<String>
): String {
    try {
        val baseUrl = entitlementManager.triviaAPIBaseUrl.value
        // The suggestion endpoint is the answer endpoint with "answer" replaced by "suggest"
        val endpoint = entitlementManager.triviaAPIAnswerEndpoint.value.replace("answer", "suggest")
        // Early check: if the configuration isn't loaded yet, exit
        if (baseUrl.isEmpty()) {
            return "Configuration not loaded. Please try again."
        }

        // replace changes every occurrence. For example, "/trivia/answer" becomes
        // "/trivia/suggest", but "/answer/answer" becomes "/suggest/suggest".
        val url = URL(baseUrl + endpoint)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true

        val jsonObject = JSONObject().apply {
            // The JSON keys swap meaning relative to the parameters. devicePhoneNumber goes under
            // "phoneNumber", while the phoneNumber parameter goes under "teamPhone".
            put("phoneNumber", devicePhoneNumber)
            put("answer", answer.value)
            put("teamPhone", phoneNumber)
        }

        OutputStreamWriter(connection.outputStream).use { writer ->
            writer.write(jsonObject.toString())
            writer.flush()
        }

        // Only HTTP 200 proceeds to parsing. Any other code returns before the body is read.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            return "Connection error. Please try again."
        }

        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val responseObject = JSONObject(response)
        // A missing "status" field reads as an empty string and yields the failure message.
        val status = responseObject.optString("status")
        return if (status == "success") {
            "Suggestion sent!"
        } else {
            "Failed to send suggestion. Please try again."
        }
    } catch (e: Exception) {
        // Exceptions from URL building, I/O or JSON parsing all surface as this message.
        return "Error: ${e.localizedMessage}"
    }
}
