/*
 * Posts the player's phone number and current answer text as JSON to the trivia API and turns the
 * outcome into a message for the user. The URL is built from the base URL and answer endpoint held
 * by the entitlement manager. No path throws: every failure, including exceptions, comes back as a
 * string.
 */
package com.talvetix.v2

import androidx.compose.runtime.MutableState
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun sendTriviaAnswer(
    entitlementManager: EntitlementManager,
    phoneNumber: String,
    answer: MutableState<String>
): String {
    try {
        // Only the base URL is checked below. An empty endpoint still builds a URL from the base
        // alone.
        val baseUrl = entitlementManager.triviaAPIBaseUrl.value
        val endpoint = entitlementManager.triviaAPIAnswerEndpoint.value
        // Early check: if the configuration isn't loaded yet, exit
        if (baseUrl.isEmpty()) {
            return "Configuration not loaded. Please try again."
        }

        val url = URL(baseUrl + endpoint)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true

        val jsonObject = JSONObject().apply {
            put("phoneNumber", phoneNumber)
            put("answer", answer.value)
        }

        // The request body must be written and closed before responseCode is read below.
        OutputStreamWriter(connection.outputStream).use { writer ->
            writer.write(jsonObject.toString())
            writer.flush()
        }

        // Any status other than 200 is treated as a connection error, including other 2xx codes.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            return "Connection error. Please try again."
        }

        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val responseObject = JSONObject(response)
        // optString yields an empty string when "status" is absent, so a missing field counts as
        // failure.
        val status = responseObject.optString("status")
        return if (status == "success") {
            "Answer submitted!"
        } else {
            "Failed to submit answer. Please try again."
        }
    } catch (e: Exception) {
        // Catches malformed URLs, network errors and non-JSON bodies (JSONException) alike.
        return "Error: ${e.localizedMessage}"
    }
}
