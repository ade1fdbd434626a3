/*
 * Holds the chat bubble renderer and the photo-send path. MessageBubble lays a message out by its
 * mine flag and calls onImageClick with the image id so the caller can show it full size;
 * uploadAndSendImageBytes runs in the caller's coroutine and writes its outcome back into the
 * MutableState holders it is given, the same ones the chat screen reads.
 */
package com.talvetix.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * One chat message: the guest's own on the right in blue, the buddy's on the left in grey beside
 * their photo. A chat image shows inside the bubble and opens full size on tap.
 */
@Composable
internal fun MessageBubble(
    message: BuddyMessageItem,
    buddyPhoto: String,
    selfPhone: String,
    onImageClick: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start
    ) {
        // Only the buddy's messages get the 28 dp avatar, so the guest's own bubbles sit flush
        // right.
        if (!message.mine) {
            AsyncImage(
                model = BuddyApi.optoUrl(buddyPhoto, 64, square = true),
                contentDescription = null,
                modifier = Modifier.size(28.dp).clip(CircleShape).background(Color.LightGray)
            )
        }
        // widthIn caps a bubble at 260 dp so long text wraps; the background comes before the
        // inner padding in the chain, so the colour covers the padded area.
        Column(
            modifier = Modifier
                .padding(horizontal = 6.dp)
                .widthIn(max = 260.dp)
                .background(if (message.mine) Color(0xFF1565C0) else Color(0xFFE0E0E0), RoundedCornerShape(14.dp))
                .padding(10.dp)
        ) {
            // Chat images load through chatImageUrl with the viewer's own phone, here and in the
            // full-size view.
            message.imageId?.let { imageId ->
                AsyncImage(
                    model = BuddyApi.chatImageUrl(imageId, selfPhone),
                    contentDescription = "Chat photo",
                    modifier = Modifier.size(160.dp).background(Color.Gray).clickable { onImageClick(imageId) }
                )
            }
            // Skipped when empty so an image-only message has no blank line under the photo.
            if (message.body.isNotEmpty()) {
                Text(message.body, color = if (message.mine) Color.White else Color.Black)
            }
        }
    }
}

/**
 * Uploads a chat photo's JPEG bytes, then sends it (with any draft text) to the buddy and reloads
 * the thread; a failure shows in errorMsg.
 */
internal suspend fun uploadAndSendImageBytes(
    bytes: ByteArray,
    fileName: String,
    selfPhone: String,
    buddyId: Int,
    draft: MutableState<String>,
    messages: MutableState<List<BuddyMessageItem>>,
    isUploading: MutableState<Boolean>,
    errorMsg: MutableState<String>
) {
    // A null id means the upload failed, and && then skips sendMessage entirely.
    val imageId = BuddyApi.uploadMessageImage(bytes, selfPhone)
    // The draft text goes with the image, so a caption typed before picking the photo is sent in
    // the same message.
    val sent = imageId != null && BuddyApi.sendMessage(selfPhone, buddyId, draft.value, imageId)?.optBoolean("success", false) == true
    if (sent) {
        draft.value = ""
        messages.value = BuddyApi.fetchThread(selfPhone, buddyId)
    } else {
        errorMsg.value = "Couldn't send $fileName. Please try again."
    }
    // Reset on every path, so the caller's spinner and disabled buttons recover after success or
    // failure.
    isUploading.value = false
}
