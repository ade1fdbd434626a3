/*
 * Checks whether a URL can be reached with one GET request and returns that result with the
 * elapsed milliseconds. The time also counts failed attempts. Any exception, including a 5-second
 * timeout, gives false.
 */
package com.talvetix.v2

import java.net.HttpURLConnection
import java.net.URL

class EntitlementManagerPingResult(private val urlString: String) {
    fun ping(): Pair<Boolean, Long> {
        var ok = false
        val start = System.currentTimeMillis()
        try {
            val conn = URL(urlString).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            AppConfig.applyClientHeaders(conn)
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            val code = conn.responseCode
            // Any answer below a server error counts as reachable.
            ok = code in 200..499
            conn.disconnect()
        } catch (_: Exception) {
            ok = false
        }
        return Pair(ok, System.currentTimeMillis() - start)
    }
}
