/*
 * Points RemoteList at the backend's merch endpoint and renders each item as a full-width photo,
 * then name, price and description; ContentScale.Crop fills the 160 dp band without letterboxing.
 */
package com.talvetix.v2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** The venue's merch from the backend's merch endpoint. */
@Composable
fun MerchView() {
    RemoteList(
        title = "Merch",
        url = AppConfig.api("merch.php"),
        key = "items",
        noUrlText = "",
        failedText = "Couldn't load the merch. Please try again later.",
        emptyText = "No merch for sale right now."
    ) { item ->
        AsyncImage(
            model = BuddyApi.optoUrl(item.optString("photo_url"), 480),
            contentDescription = item.optString("name"),
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(160.dp)
        )
        Text(item.optString("name"), style = MaterialTheme.typography.titleMedium)
        // A missing price defaults to 0.0 and is formatted to two decimals: 4.5 shows as $4.50, 12
        // as $12.00.
        Text("$" + String.format("%.2f", item.optDouble("price", 0.0)), color = Color(0xFF2E7D32))
        Text(item.optString("description"))
    }
}
