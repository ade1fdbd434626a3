/*
 * Hands RemoteList the configured staff URL and its texts, and renders each person as a circular
 * photo beside name, role and about.
 */
package com.talvetix.v2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The venue's staff from the entitlement config's staffJsonUrl, each with a photo through the app's
 * image loader.
 */
@Composable
fun MeetTheStaffView(entitlementManager: EntitlementManager) {
    RemoteList(
        title = "Meet the Staff",
        url = entitlementManager.staffJsonUrl.value,
        key = "staff",
        noUrlText = "No staff list is configured.",
        failedText = "Couldn't load the staff. Please try again later.",
        emptyText = "No staff to show yet."
    ) { person ->
        Row {
            // optoUrl is asked for a 160 square variant, which is shown at 64 dp and clipped to a
            // circle; the name doubles as its content description.
            AsyncImage(
                model = BuddyApi.optoUrl(person.optString("photo_url"), 160, square = true),
                contentDescription = person.optString("name"),
                modifier = Modifier.size(64.dp).clip(CircleShape)
            )
            // Start padding keeps the text 12 dp clear of the photo; fields the entry lacks render
            // as empty lines, since optString falls back to an empty string.
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(person.optString("name"), style = MaterialTheme.typography.titleMedium)
                Text(person.optString("role"), color = Color.Gray)
                Text(person.optString("about"))
            }
        }
    }
}
