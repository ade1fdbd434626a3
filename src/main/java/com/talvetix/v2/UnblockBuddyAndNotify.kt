package com.talvetix.v2

import androidx.compose.runtime.MutableState

// Unblocks the buddy, clears the blocked state on success and notifies
// the caller.
internal suspend fun unblockBuddyAndNotify(
    selfPhone: String,
    buddyId: Int,
    onChanged: () -> Unit,
    working: MutableState<Boolean>,
    isBlocked: MutableState<Boolean>
) {
    val resp = BuddyApi.unblockBuddy(selfPhone, buddyId)
    val success = resp != null && resp.optBoolean("success", false)
    // This runs before the success check, so the busy flag resets even when the unblock fails.
    working.value = false
    if (success) {
        isBlocked.value = false
        onChanged()
    }
}
