package com.talvetix.v2

import androidx.compose.runtime.MutableState

// Blocks the buddy; on success notifies the caller and navigates back.
internal suspend fun blockBuddyAndNotify(
    selfPhone: String,
    buddyId: Int,
    onChanged: () -> Unit,
    onBack: () -> Unit,
    working: MutableState<Boolean>
) {
    val resp = BuddyApi.blockBuddy(selfPhone, buddyId)
    val success = resp != null && resp.optBoolean("success", false)
    // The busy flag resets whether or not the block succeeded. On failure the screen stays open.
    working.value = false
    if (success) {
        onChanged()
        onBack()
    }
}
