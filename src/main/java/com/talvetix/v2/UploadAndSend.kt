/*
 * Marks an upload as running and clears any old error and the focus. It then encodes the bitmap to
 * JPEG on the Default dispatcher and passes the bytes to uploadAndSendImageBytes.
 */
package com.talvetix.v2

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// encode JPEG off-main then upload/send
internal fun uploadAndSend(
    focusManager: androidx.compose.ui.focus.FocusManager,
    scope: kotlinx.coroutines.CoroutineScope,
    isUploading: androidx.compose.runtime.MutableState<Boolean>,
    errorMsg: androidx.compose.runtime.MutableState<String>,
    selfPhone: String,
    buddyId: Int,
    draft: androidx.compose.runtime.MutableState<String>,
    messages: androidx.compose.runtime.MutableState<List<BuddyMessageItem>>,
    bitmap: Bitmap,
) {
    isUploading.value = true
    errorMsg.value = ""
    focusManager.clearFocus()
    // The caller gets control back before encoding starts, because the work runs in the given
    // scope.
    scope.launch {
        try {
            val bytes = withContext(Dispatchers.Default) { bitmapToJpeg(bitmap) }
            uploadAndSendImageBytes(
                bytes, "photo.jpg", selfPhone, buddyId, draft, messages, isUploading, errorMsg)
        } catch (e: Exception) {
            isUploading.value = false
        }
    }
}
