/*
 * Builds a Compose debug screen that reads the device id, app version, model, OS release and saved
 * phone numbers once, shows them, and lets the user post them to the server. DebugView keeps the
 * editable phone, a sending flag and a result message as remembered state. Its send button passes
 * setters for that state to submit, which posts a JSON body from a coroutine and writes the
 * outcome back. A second button empties Coil's image caches. When debug mode is on and a
 * NotificationService is supplied, FlowButtons adds notification, state and SSE test controls.
 */
package com.talvetix.v2

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows device info, lets the user send it as debug information, and
 * exposes the in-app debug flow buttons when debug mode is enabled.
 */
@Composable
fun DebugView(
    entitlementManager: EntitlementManager,
    service: NotificationService? = null,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // This scope belongs to DebugView's composition, and submit launches the upload in it.
    val scope = rememberCoroutineScope()

    // getString can return null for ANDROID_ID, so "unknown" keeps the value non-null for both the
    // info row and the JSON body. remember stops it being re-read on every recomposition.
    val deviceId = remember { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown" }
    // Formats as versionName followed by versionCode in parentheses, for example "1.4 (27)". Any
    // exception from the package lookup yields "?" instead of failing the screen.
    val appVersion = remember {
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pi.versionName} (${pi.versionCode})"
        } catch (e: Exception) { "?" }
    }
    // Joins the two build fields with a space, for example "Google Pixel 7".
    val model = remember { "${Build.MANUFACTURER} ${Build.MODEL}" }
    val osVersion = remember { Build.VERSION.RELEASE ?: "" }
    // Read only when the screen first composes, so a number saved while it is open shows only
    // after it is recreated. A missing key returns the empty default, and the ?: covers the
    // nullable return type.
    val loyaltyPhone = remember {
        context.getSharedPreferences("LoyaltyPrefs", Context.MODE_PRIVATE).getString("loyaltyPhoneNumber", "") ?: ""
    }
    val buddyPhone = remember {
        context.getSharedPreferences("BuddyPrefs", Context.MODE_PRIVATE).getString("buddyPhoneNumber", "") ?: ""
    }
    // Prefer the Loyalty number saved on this device, fall back to the Buddy phone number.
    val initialPhone = remember { if (loyaltyPhone.isNotEmpty()) loyaltyPhone else buddyPhone }
    // Recomputed on each recomposition but depends only on the remembered saved numbers. It
    // therefore keeps describing what was saved, not what the user has typed since.
    val phoneHint = when {
        loyaltyPhone.isNotEmpty() -> "This is the Loyalty number saved on this device — edit if it's wrong."
        buddyPhone.isNotEmpty() -> "This is the phone number saved on this device — edit if it's wrong."
        else -> "No number is saved on this device — enter your phone so staff can find you."
    }

    // Starts from the saved number. Edits live only in this state and are never written back to
    // either preference file.
    var phone by remember { mutableStateOf(initialPhone) }
    // While true, the send button is disabled and shows a spinner, so a second submit can't start
    // until the response is handled.
    var isSending by remember { mutableStateOf(false) }
    // Null hides the message. Both submit and the cache button write here, so the latest action's
    // text replaces the earlier one.
    var resultMessage by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Device Debug") }, navigationIcon = {
                IconButton(onClick = onBack) { Text("←") }
            })
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // Device info card
            Card(colors = CardDefaults.cardColors(containerColor = Color.LightGray.copy(alpha = 0.2f))) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Device Information", fontWeight = FontWeight.Bold)
                    infoRow("App Debug Id", deviceId)
                    infoRow("Platform", "Android $osVersion")
                    infoRow("App Version", appVersion)
                    infoRow("Model", model)
                }
            }
            Spacer(Modifier.height(12.dp))

            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Phone number") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true
            )
            Text(text = phoneHint, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(12.dp))

            // phone is read when the button is clicked, so the current edited text is sent. The
            // two lambdas let submit update this composable's state without holding it.
            Button(
                onClick = { submit(scope, { isSending = it }, { resultMessage = it }, deviceId, appVersion, model, osVersion, phone) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSending
            ) {
                if (isSending) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                else Text("Send my device debug information")
            }
            Text(
                text = "Staff may ask you to send this to help unlock features or troubleshoot.",
                color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)
            )
            // The spacer sits inside let, so no gap is left while there is no message.
            resultMessage?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Color(0xFF2E7D32))
            }

            Spacer(Modifier.height(20.dp))
            // Either cache on the loader may be null, and ?. skips it. The confirmation text is
            // set either way.
            OutlinedButton(
                onClick = {
                    val loader = Coil.imageLoader(context)
                    loader.diskCache?.clear()
                    loader.memoryCache?.clear()
                    resultMessage = "Device image cache cleared."
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Red)
            ) { Text("Clear image cache") }
            Text(
                text = "Removes cached Buddy photos and chat images from this device. They re-download as needed.",
                color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)
            )

            // Both conditions must hold. With debug mode on but no service passed (the parameter
            // defaults to null), the tools stay hidden, because every control in FlowButtons uses
            // the service.
            if (entitlementManager.debugModeEnabled.value && service != null) {
                Spacer(Modifier.height(20.dp))
                Text("Debug Tools", color = Color.Gray, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                FlowButtons(entitlementManager, service)
            }
        }
    }
}

/**
 * Stacks a small gray label above its value in monospace. Used for each line of the device
 * information card.
 */
@Composable
private fun infoRow(label: String, value: String) {
    Column {
        Text(label, color = Color.Gray, fontSize = 11.sp)
        Text(value, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Lays out the debug controls as rows of two buttons, where weight(1f) gives each button half the
 * row. Every button calls the service directly, except Debug Flow, which runs
 * checkLicenseFromFlowButtons with the manager. A final row shows the connection state.
 */
@Composable
private fun FlowButtons(manager: EntitlementManager, service: NotificationService) {
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The four test buttons each send one fixed message, and together they cover the
            // WARNING, INFO, SUCCESS and ERROR types.
            Button(onClick = { service.showTestNotification("Answers are locked now!", NotificationType.WARNING) }, modifier = Modifier.weight(1f)) { Text("Warning") }
            Button(onClick = { service.showTestNotification("Get ready for round 3!", NotificationType.INFO) }, modifier = Modifier.weight(1f)) { Text("Info") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = { service.showTestNotification("Thank you for coming!", NotificationType.SUCCESS) }, modifier = Modifier.weight(1f)) { Text("Success") }
            Button(onClick = { service.showTestNotification("Connection failed", NotificationType.ERROR) }, modifier = Modifier.weight(1f)) { Text("Error") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // These two buttons push the service into its active or background state on demand.
            Button(onClick = { service.forceActiveState() }, modifier = Modifier.weight(1f)) { Text("Active") }
            Button(onClick = { service.forceBackgroundState() }, modifier = Modifier.weight(1f)) { Text("Background") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The license check runs in this composable's own scope, so it is cancelled once the debug
            // tools leave the composition, for example when debug mode is switched off.
            Button(onClick = { scope.launch { checkLicenseFromFlowButtons(manager) } }, modifier = Modifier.weight(1f)) { Text("Debug Flow") }
            Button(onClick = { service.restartSSEConnection() }, modifier = Modifier.weight(1f)) { Text("Restart SSE") }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The dot is green when isConnected is true and red otherwise. The text beside it
            // shows connectionStatus as a string.
            Box(modifier = Modifier.size(8.dp).background(if (service.isConnected.value) Color.Green else Color.Red, CircleShape))
            Spacer(Modifier.width(6.dp))
            Text("SSE: ${service.connectionStatus.value}", color = Color.Gray, fontSize = 11.sp)
        }
    }
}

/**
 * Sets sending on and clears the old message synchronously, before the launch. The button
 * therefore disables and the previous result disappears right away while the request is still
 * pending.
 */
private fun submit(
    scope: CoroutineScope,
    setSending: (Boolean) -> Unit,
    setResult: (String?) -> Unit,
    deviceId: String, appVersion: String, model: String, osVersion: String,
    phone: String
) {
    setSending(true)
    setResult(null)
    // Every value put into the body is a plain string. appVersion fills both app_version and
    // build, and platform is always "android".
    scope.launch {
        val body = JSONObject()
        body.put("device_id", deviceId)
        body.put("platform", "android")
        body.put("app_version", appVersion)
        body.put("build", appVersion)
        body.put("license_key", "LICENSE_KEY_PLACEHOLDER")
        body.put("phone", phone)
        body.put("model", model)
        body.put("os_version", osVersion)
        // The result of postJson is nullable, and the message logic below depends on that. Nothing
        // here catches exceptions, so any error handling is up to postJson.
        val resp = BuddyApi.postJson(AppConfig.api("device_debug.php"), body)
        // Runs whenever postJson returns, null or not, which re-enables the button before the
        // message is set.
        setSending(false)
        // The server's "message" field is shown when present, else "Sent. Thank you!". A null
        // response (no server reached) says the send failed.
        setResult(resp?.optString("message", "Sent. Thank you!") ?: "Couldn't send the debug information. Please try again.")
    }
}
