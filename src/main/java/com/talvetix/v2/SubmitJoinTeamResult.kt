/*
 * Asks the trivia API to add a member to a team by POSTing the team code, member phone and
 * establishment address as venue_id. It returns the server's parsed JSON reply unchanged. On any
 * failure it returns an object with ok=false and an error string.
 */
package com.talvetix.v2

import androidx.compose.runtime.MutableState
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun submitJoinTeamResult(
    entitlementManager: EntitlementManager,
    joinTeamCode: MutableState<String>,
    joinMemberPhone: MutableState<String>
): JSONObject {
    return try {
        val baseURL = entitlementManager.triviaAPIBaseUrl.value
        val joinEndPoint: String = entitlementManager.triviaAPIJoinTeamEndpoint.value
        if (baseURL.isEmpty()) {
            // This return leaves the function directly, bypassing the try expression's value.
            return JSONObject().put("ok", false).put("error", "no_config")
        }
        val url = URL("$baseURL$joinEndPoint")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }
        val body = JSONObject().apply {
            put("team_code", joinTeamCode.value)
            put("member_phone", joinMemberPhone.value)
            put("venue_id", entitlementManager.establishmentAddress.value)
        }
        OutputStreamWriter(connection.outputStream).use { w ->
            w.write(body.toString()); w.flush()
        }

        // The HTTP status is never checked. For statuses of 400 and above, HttpURLConnection's
        // inputStream throws, and a non-JSON body fails in the parse. Both cases land in this
        // inner catch as "network:" errors.
        try {
            val text = connection.inputStream.bufferedReader().use(BufferedReader::readText)
            JSONObject(text)
        } catch (err: Exception) {
            JSONObject().put("ok", false).put("error", "network:${err.localizedMessage}")
        }
    } catch (e: Exception) {
        // Covers failures before the reply is read, such as URL building, connecting or writing
        // the body.
        JSONObject().put("ok", false).put("error", "network:${e.localizedMessage}")
    }
}
