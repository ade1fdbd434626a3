package com.talvetix.v2

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the photo picked from the gallery and stores the bitmap in
 * [capturedBitmap], or shows an alert if it can't be read.
 */
internal suspend fun loadProfilePhoto(
    context: Context,
    uri: Uri,
    capturedBitmap: MutableState<Bitmap?>,
    alert: MutableState<String?>
) {
    val bmp = withContext(Dispatchers.IO) { decodeBitmapFromUri(context, uri) }
    if (bmp != null) capturedBitmap.value = bmp
    else alert.value = "Couldn't read that photo."
}
