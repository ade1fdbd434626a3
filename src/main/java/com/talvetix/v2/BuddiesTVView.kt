/*
 * Composes one form whose send() validates in order (profile phone, non-blank text, fine-location
 * permission), then chains the fused provider's last location into a coroutine that posts the text
 * with the coordinates. isSending and message are the state every branch shares: isSending
 * disables the button and shows the spinner, and each exit path resets it and leaves a status line
 * in message.
 */
package com.talvetix.v2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.launch

/**
 * A message for the venue's TV wall, sent with the guest's Buddies phone and the device's location.
 */
@Composable
fun BuddiesTVView(entitlementManager: EntitlementManager) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per entry into composition from the same preferences key My Buddies writes, so a
    // profile made meanwhile shows up only after this view leaves and re-enters composition.
    val buddyPhone = remember {
        context.getSharedPreferences("BuddyPrefs", Context.MODE_PRIVATE).getString("buddyPhoneNumber", "") ?: ""
    }
    val locationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    var text by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Only a denial is reported; after a grant the guest has to press Send again, because send()
    // returned as soon as it launched the request.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) message = "Location permission is required to post to the TV."
    }

    fun send() {
        when {
            buddyPhone.isEmpty() -> message = "Make a My Buddies profile first to post to the TV."
            text.isBlank() -> message = "Type a message first."
            // Checked last, so a missing profile or empty text is reported without asking for
            // location.
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ->
                launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            else -> {
                isSending = true
                message = null
                // isSending is set before the asynchronous lookup so further taps are blocked
                // until one of the three outcomes below clears it.
                locationClient.lastLocation
                    .addOnSuccessListener { location ->
                        if (location == null) {
                            isSending = false
                            message = "Couldn't get your location."
                            return@addOnSuccessListener
                        }
                        scope.launch {
                            val reply = BuddyApi.sendTvMessage(buddyPhone, text, location.latitude, location.longitude)
                            isSending = false
                            // The text is cleared only on success so a failed message can be sent
                            // again; message then takes the server's message, the default when the
                            // reply has none, or the unreachable notice for a null reply.
                            if (reply?.optBoolean("success", false) == true) text = ""
                            message = reply?.optString("message", "Sent to the TV!") ?: "Couldn't reach the TV. Please try again."
                        }
                    }
                    .addOnFailureListener {
                        isSending = false
                        message = "Couldn't get your location."
                    }
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text("Buddies TV", style = MaterialTheme.typography.headlineSmall)
        Text("Post a message on the TV at ${entitlementManager.establishmentAddress.value}.", color = Color.Gray)
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Message for the TV") },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        )
        Button(onClick = { send() }, enabled = !isSending, modifier = Modifier.fillMaxWidth()) { Text("Send to TV") }
        if (isSending) CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp))
        message?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
    }
}
