/*
 * Fills RemoteList with the configured events URL and the text for each state, and renders each
 * event object as a title, a grey time line and a description.
 */
package com.talvetix.v2

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The venue's events from the entitlement config's eventsUrl; a trivia night offers the way to
 * Trivia.
 */
@Composable
fun EventsView(entitlementManager: EntitlementManager, onTrivia: () -> Unit) {
    RemoteList(
        title = "Events",
        url = entitlementManager.eventsUrl.value,
        key = "events",
        noUrlText = "No events are configured.",
        failedText = "Couldn't load events. Please try again later.",
        emptyText = "No upcoming events."
    ) { event ->
        Text(event.optString("title"), style = MaterialTheme.typography.titleMedium)
        Text(event.optString("when"), color = Color.Gray)
        Text(event.optString("description"))
        // Events without a trivia field count as false, so only events flagged true get the
        // button.
        if (event.optBoolean("trivia", false)) {
            Button(onClick = onTrivia) { Text("Play Trivia") }
        }
    }
}
