/*
 * Sends a POST with a JSON entitlement request, which includes the device's Android ID, and
 * returns the response body only when the server answers HTTP 200. The status code is written into
 * the shared IntRef before the body is read, so the caller can tell a non-200 answer apart from a
 * null result.
 */
package com.talvetix.v2

import android.provider.Settings

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class EntitlementManagerFetchResult(
    private val url: String,
    private val manager: EntitlementManager,
    private val statusCode: Ref.IntRef
) {
    fun fetch(): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        AppConfig.applyClientHeaders(conn)
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.doOutput = true
        val body = JSONObject().apply {
            put("licenseKey", "YOUR_LICENSE_KEY")
            put("os", "android")
            put("platform", "android")
            put("deviceId", Settings.Secure.getString(manager.context.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
        }
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()); it.flush() }
        // Reading responseCode blocks until the server replies or the 10-second timeout throws,
        // and I/O exceptions are passed on to the caller.
        statusCode.element = conn.responseCode
        return if (statusCode.element == HttpURLConnection.HTTP_OK) conn.inputStream.bufferedReader().use { it.readText() } else null
    }
}
