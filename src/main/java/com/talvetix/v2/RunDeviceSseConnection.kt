/*
 * Keeps a device-specific server-sent-events stream open while the scope is active. Each non-empty
 * "data:" payload goes to handleDeviceSseMessage on the main dispatcher. The URL is rebuilt from
 * the entitlement manager's current values on every attempt, so changes to them take effect at the
 * next reconnect. Exceptions and non-200 responses wait with a doubling backoff, and a successful
 * connect resets it. If no URL can be built, the function returns and stops trying for good.
 */
package com.talvetix.v2

import android.content.Context
import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runDeviceSseConnection(
    entitlementManager: EntitlementManager,
    devicePhoneNumber: String,
    context: Context,
    showTeamSuggestions: MutableState<Boolean>,
    teamMaxSize: MutableState<Int>,
    teamSuggestions: MutableState<List<Pair<String, String>>>,
    deviceSseEvents: MutableState<List<String>>
) {
    // Backoff starts at 1 s and goes back to 1 s after each HTTP 200.
    var reconnectDelay = 1000L
    val maxReconnectDelay = 30000L

    while (isActive) {
        var connection: HttpURLConnection? = null
        try {
            val deviceSseUrl = if (entitlementManager.enhancedTriviaSSEBaseUrl.value.isNotEmpty()) {
                // Use the device endpoint from server, replace {deviceId} placeholder
                val endpoint = entitlementManager.enhancedTriviaSSEDeviceEndpoint.value.replace(
                    "{deviceId}",
                    devicePhoneNumber
                )
                "${entitlementManager.enhancedTriviaSSEBaseUrl.value}${endpoint}"
            } else {
                val triviaSseUrl = entitlementManager.triviaSSEUrl.value
                if (triviaSseUrl.contains("://")) {
                    // Fall back to the host of triviaSSEUrl if the server didn't provide a base URL
                    val url = URL(triviaSseUrl)
                    "${url.protocol}://${url.host}/events/$devicePhoneNumber"
                } else {
                    // If no server URL is available, don't attempt device-specific trivia connection
                    ""
                }
            }

            if (deviceSseUrl.isEmpty()) {
                println("📱 DEBUG: No device-specific trivia URL available - only global trivia messages will be received")
                // This exits the whole function, not just this attempt. The finally block still
                // runs, but the connection is still null at that point.
                return
            }

            println("📱 DEBUG: DEVICE TRIVIA SSE connecting to: $deviceSseUrl for phone: $devicePhoneNumber")

            val url = URL(deviceSseUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                setRequestProperty("Accept", "text/event-stream")
                setRequestProperty("Cache-Control", "no-cache")
                connectTimeout = 30000
                // After 115 s of silence, readLine throws SocketTimeoutException. The catch below
                // keeps reading, so an idle stream does not trigger a reconnect, and isActive is
                // checked again on each pass.
                readTimeout = 115000
            }

            val responseCode = connection.responseCode

            if (responseCode == HttpURLConnection.HTTP_OK) {
                println("📱 DEBUG: Device trivia SSE connected successfully for $devicePhoneNumber")

                val reader = connection.inputStream.bufferedReader()
                reconnectDelay = 1000L

                while (isActive) {
                    val line = try {
                        reader.readLine()
                    } catch (e: SocketTimeoutException) {
                        continue
                    }

                    // A null line means the server closed the stream. The break leaves the inner
                    // loop with no exception, so the outer loop reconnects at once, without any
                    // delay.
                    if (line == null) {
                        break
                    }

                    println("📱 DEBUG: DEVICE TRIVIA SSE - Received line for $devicePhoneNumber: '$line'")

                    // Only "data:" lines are handled; event, id, comment and blank lines are
                    // ignored. A payload spread over several data lines is passed on line by line,
                    // not joined.
                    if (line.startsWith("data:")) {
                        val data = line.removePrefix("data:").trim()
                        println("📱 DEBUG: DEVICE TRIVIA SSE - Processing data for $devicePhoneNumber: '$data'")

                        if (data.isNotEmpty()) {
                            // The handler writes Compose state and may vibrate, so it runs on the
                            // main thread. The blocking reads stay on the caller's context.
                            withContext(Dispatchers.Main) {
                                handleDeviceSseMessage(
                                    rawData = data,
                                    entitlementManager = entitlementManager,
                                    context = context,
                                    showTeamSuggestions = showTeamSuggestions,
                                    teamMaxSize = teamMaxSize,
                                    teamSuggestions = teamSuggestions,
                                    deviceSseEvents = deviceSseEvents
                                )
                            }
                        }
                    }
                }
            } else {
                // Throwing sends a non-200 response through the same backoff as a network error.
                throw Exception("Server returned $responseCode: ${connection.responseMessage}")
            }

        } catch (e: Exception) {
            // Waits before the next try, twice as long after each failure up to 30 s.
            println("📱 DEBUG: Device trivia SSE failed (${e.message}), retrying in ${reconnectDelay}ms")
            delay(reconnectDelay)
            // Successive waits are 1, 2, 4, 8 and 16 s, then 30 s, because 32 s is clamped.
            reconnectDelay = (reconnectDelay * 2).coerceAtMost(maxReconnectDelay)
        } finally {
            // This runs on every exit from the attempt, including the break on end of stream, so
            // each connection is released before the next one opens.
            connection?.disconnect()
        }
    }
}
