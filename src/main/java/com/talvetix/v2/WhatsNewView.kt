package com.talvetix.v2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** What's New: the title, one line per bullet, and the button that acknowledges it. */
@Composable
fun WhatsNewView(whatsNew: WhatsNew, onDismiss: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text(whatsNew.title.ifEmpty { "What's New" }, style = MaterialTheme.typography.headlineSmall)
        whatsNew.bullets.forEach { Text("• $it", modifier = Modifier.padding(top = 8.dp)) }
        Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth().padding(top = 24.dp)) { Text("Got It") }
    }
}
