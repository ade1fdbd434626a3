package com.talvetix.v2

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The guest picks a photo, sees it, and sends it as a JPEG to selfieUpload.php with their phone
 * number; the photo URL of the reply is shown as sent.
 */
@Composable
fun SelfieView() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var phone by remember {
        val buddyPhone = context.getSharedPreferences("BuddyPrefs", Context.MODE_PRIVATE).getString("buddyPhoneNumber", "") ?: ""
        mutableStateOf(buddyPhone.ifEmpty {
            context.getSharedPreferences("LoyaltyPrefs", Context.MODE_PRIVATE).getString("loyaltyPhoneNumber", "") ?: ""
        })
    }
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    var isSending by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            val bitmap = withContext(Dispatchers.IO) { decodeBitmapFromUri(context, uri) }
            photo = bitmap
            message = if (bitmap == null) "Couldn't read that photo." else null
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Selfie", style = MaterialTheme.typography.headlineSmall)
        Button(
            onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        ) { Text("Pick a Photo") }
        photo?.let { Image(it.asImageBitmap(), contentDescription = "Your photo", modifier = Modifier.size(240.dp)) }
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            label = { Text("Phone number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = {
                val bitmap = photo ?: return@Button
                isSending = true
                message = null
                scope.launch {
                    val url = withContext(Dispatchers.IO) { uploadSelfie(bitmapToJpeg(bitmap), phone) }
                    isSending = false
                    message = if (url != null) "Sent! Your selfie is at $url" else "Couldn't send your selfie. Please try again."
                }
            },
            enabled = photo != null && phone.isNotBlank() && !isSending,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        ) { Text("Send Selfie") }
        if (isSending) CircularProgressIndicator()
        message?.let { Text(it) }
    }
}

/** POSTs the JPEG to selfieUpload.php; the hosted photoUrl, or null on failure. */
private fun uploadSelfie(jpeg: ByteArray, phone: String): String? = try {
    val conn = URL("${BuddyApi.uploadURL}?phone=${URLEncoder.encode(phone, "UTF-8")}").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    AppConfig.applyClientHeaders(conn)
    conn.setRequestProperty("Content-Type", "image/jpeg")
    conn.doOutput = true
    conn.outputStream.use { it.write(jpeg) }
    if (conn.responseCode == 200) {
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            .optJSONObject("data")?.optString("photoUrl")?.takeIf { it.isNotEmpty() }
    } else null
} catch (e: Exception) {
    null
}
