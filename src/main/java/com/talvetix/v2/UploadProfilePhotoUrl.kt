package com.talvetix.v2

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Uploads [bmp] as JPEG to selfieUpload.php with profile=1.
 * Returns the hosted photoUrl on success, or null on failure.
 */
internal fun uploadProfilePhotoUrl(bmp: Bitmap, phoneNumber: String): String? {
    return try {
        val bos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos)
        val bytes = bos.toByteArray()

        val url = URL(AppConfig.api("selfieUpload.php") + "?phone=${URLEncoder.encode(phoneNumber, "UTF-8")}&profile=1")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        AppConfig.applyClientHeaders(conn)
        conn.setRequestProperty("Content-Type", "image/jpeg")
        conn.doOutput = true
        conn.outputStream.use { it.write(bytes); it.flush() }

        if (conn.responseCode == 200) {
            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(response)
            val data = json.optJSONObject("data")
            data?.optString("photoUrl")?.takeIf { it.isNotEmpty() }
        } else {
            // The error body is not read, so the connection is closed rather than kept alive.
            conn.disconnect()
            null
        }
    } catch (e: Exception) {
        null
    }
}
