package com.talvetix.v2

import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decode the picked photo off the main thread, then hand it to the
// shared upload/send pipeline. A null bitmap means the content URI
// couldn't be opened or decoded — fall to a soft error.
internal suspend fun handlePickedPhoto(
    context: android.content.Context,
    uri: android.net.Uri,
    focusManager: androidx.compose.ui.focus.FocusManager,
    scope: kotlinx.coroutines.CoroutineScope,
    isUploading: androidx.compose.runtime.MutableState<Boolean>,
    errorMsg: androidx.compose.runtime.MutableState<String>,
    selfPhone: String,
    buddyId: Int,
    draft: androidx.compose.runtime.MutableState<String>,
    messages: androidx.compose.runtime.MutableState<List<BuddyMessageItem>>,
) {
    // Decoding runs on IO so reading the content URI never blocks the main thread.
    val bitmap = withContext(Dispatchers.IO) {
        try {
            // A null stream and an undecodable image both give null; `use` closes the stream
            // either way.
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            }
        } catch (e: Exception) {
            null
        }
    }
    if (bitmap != null) {
        uploadAndSend(focusManager, scope, isUploading, errorMsg, selfPhone, buddyId, draft, messages, bitmap)
    } else {
        // The upload never started here, so the flag is cleared directly.
        isUploading.value = false
        errorMsg.value = "Couldn't read that photo."
    }
}
