package com.talvetix.v2

import androidx.compose.runtime.MutableState

internal class ThreadOpenAction(
    private val onOpenThread: (Int, String, String) -> Unit,
    private val t: BuddyThreadSummary,
    private val revealed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A tap on a row with revealed actions only hides them
        if (revealed.value) {
            // Only a tap with no revealed actions gets past this point to open the thread.
            revealed.value = false
            return
        }
        // Passes buddyId, nickname and photoUrl in this order.
        onOpenThread(t.buddyId, t.nickname, t.photoUrl ?: "")
    }
}
