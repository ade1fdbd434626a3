package com.talvetix.v2

import androidx.compose.runtime.MutableState

internal suspend fun appendGlobalSseEvent(
    rawData: String,
    phoneNumber: String,
    entitlementManager: EntitlementManager,
    sseEvents: MutableState<List<String>>
) {
    // Format the SSE message for better readability
    val formattedMessage = formatSSEMessage(rawData)
    // Respect delivery filters for global messages
    if (shouldShowGlobalMessage(phoneNumber, entitlementManager, rawData)) {
        // Filtered messages are dropped entirely, not logged; the list is kept newest first and
        // capped at 20.
        sseEvents.value = (listOf("[GLOBAL] $formattedMessage") + sseEvents.value).take(20)
    }
}
