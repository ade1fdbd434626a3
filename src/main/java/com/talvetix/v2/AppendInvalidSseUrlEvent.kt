/*
 * Adds a fixed invalid-URL notice at the end of the list, keeping only the newest 20.
 */
package com.talvetix.v2

import androidx.compose.runtime.MutableState

internal suspend fun appendInvalidSseUrlEvent(
    sseEvents: MutableState<List<String>>
) {
    sseEvents.value = (sseEvents.value + "[GLOBAL-TRIVIA] ❌ Invalid SSE URL").takeLast(20)
}
