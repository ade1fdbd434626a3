/*
 * Sends the same register request as continueAsExistingTeamResult, but returns a user-facing
 * message first and the team code second. The code is empty on every failure path. Exceptions
 * become "Error: " plus the exception's message rather than a fixed outcome word.
 */
package com.talvetix.v2

import androidx.compose.runtime.MutableState
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun submitRegistrationResult(
    entitlementManager: EntitlementManager,
    teamName: MutableState<String>,
    phoneNumber: MutableState<String>
): Pair<String, String> {
    return try {
        // Network call logic
        val baseURL = entitlementManager.triviaAPIBaseUrl.value
        val registerEndPoint: String = entitlementManager.triviaAPIRegisterEndpoint.value
        // Returning here skips the request and pairs a retry message with an empty code.
        if (baseURL.isEmpty()) {
            return "Configuration not loaded. Please try again." to ""
        }
        val url = URL("$baseURL$registerEndPoint")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true

        val body = JSONObject().apply {
            put("teamName", teamName.value)
            put("phoneNumber", phoneNumber.value)
            put("register", true)
        }
        OutputStreamWriter(connection.outputStream).use { w ->
            w.write(body.toString())
            w.flush()
        }

        // Reading responseCode completes the request. Any status other than 200, including 201,
        // gets the connection-error message.
        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val respText = connection.inputStream.bufferedReader().use(BufferedReader::readText)
            val obj = JSONObject(respText)
            if (obj.optString("status") == "success") {
                val msg = "Your team is registered"
                // If team_code is missing, optString yields "", so callers can receive the success
                // message with an empty code.
                msg to obj.optString("team_code", "")
            } else {
                "Registration failed. Please try again." to ""
            }
        } else {
            // The error body is not read, so the connection is closed rather than kept alive.
            connection.disconnect()
            "Connection error. Please try again." to ""
        }
    } catch (e: Exception) {
        "Error: ${e.localizedMessage}" to ""
    }
}
