/*
 * Registers a team by POSTing its name, phone number and register=true as JSON to the trivia API's
 * register endpoint, then returns a pair of team code and outcome. The outcome is "success",
 * "fail" or "error". It is "error" when any exception is thrown, such as a bad URL, an IO failure
 * or a JSON parse failure. The base URL and endpoint are read from the entitlement manager on each
 * call.
 */
package com.talvetix.v2

import androidx.compose.runtime.MutableState
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun continueAsExistingTeamResult(
    entitlementManager: EntitlementManager,
    teamIdentifyingPhone: String,
    teamName: MutableState<String>
): Pair<String, String> {
    return try {
        val baseURL = entitlementManager.triviaAPIBaseUrl.value
        val registerEndPoint: String = entitlementManager.triviaAPIRegisterEndpoint.value
        // An empty base URL returns ("", "") without a request. An empty outcome here is separate
        // from "fail" and "error", so callers can tell missing configuration apart.
        if (baseURL.isEmpty()) {
            "" to ""
        } else {
            val url = URL("$baseURL$registerEndPoint")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true

            val body = JSONObject().apply {
                put("teamName", teamName.value)
                put("phoneNumber", teamIdentifyingPhone)
                put("register", true)
            }
            OutputStreamWriter(connection.outputStream).use { w ->
                w.write(body.toString())
                w.flush()
            }

            // Only status 200 counts as an answer. For example, 201 or 400 returns ("", "fail")
            // without reading any body.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val respText = connection.inputStream.bufferedReader().use(BufferedReader::readText)
                val obj = JSONObject(respText)
                // optString gives "" for a missing key, so a success reply without team_code still
                // returns ("", "success").
                if (obj.optString("status") == "success") {
                    val code = obj.optString("team_code", "")
                    code to "success"
                } else {
                    "" to "fail"
                }
            } else {
                // The error body is not read, so the connection is closed rather than kept alive.
                connection.disconnect()
                "" to "fail"
            }
        }
    } catch (e: Exception) {
        "" to "error"
    }
}
