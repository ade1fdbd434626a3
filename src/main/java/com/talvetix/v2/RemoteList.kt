package com.talvetix.v2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * A titled list fetched as JSON from [url] (its array under [key]): a spinner while loading, then
 * one card per entry, or the failure in words. An empty [url] means none is configured.
 */
@Composable
internal fun RemoteList(
    title: String,
    url: String,
    key: String,
    noUrlText: String,
    failedText: String,
    emptyText: String,
    item: @Composable (JSONObject) -> Unit
) {
    var entries by remember(url) { mutableStateOf<List<JSONObject>?>(null) }
    var message by remember(url) { mutableStateOf<String?>(null) }
    LaunchedEffect(url) {
        if (url.isEmpty()) {
            message = noUrlText
            return@LaunchedEffect
        }
        val reply = BuddyApi.getJson(url)
        val array = reply?.optJSONArray(key)
        if (array == null) message = failedText
        else {
            entries = (0 until array.length()).map { array.getJSONObject(it) }
            if (array.length() == 0) message = emptyText
        }
    }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(bottom = 12.dp))
        val list = entries
        when {
            message != null -> Text(message!!, color = Color.Gray)
            list == null -> CircularProgressIndicator()
            else -> LazyColumn {
                items(list.size) { index ->
                    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Column(modifier = Modifier.padding(12.dp)) { item(list[index]) }
                    }
                }
            }
        }
    }
}
