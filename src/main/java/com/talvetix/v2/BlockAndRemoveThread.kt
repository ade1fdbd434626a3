package com.talvetix.v2

import androidx.compose.runtime.MutableState

internal suspend fun blockAndRemoveThread(
    selfPhone: String,
    t: BuddyThreadSummary,
    threads: MutableState<List<BuddyThreadSummary>>,
) {
    BuddyApi.blockBuddy(selfPhone, t.buddyId)
    // Runs only after blockBuddy returns, so a thrown error leaves the row listed.
    threads.value = threads.value.filter { it.buddyId != t.buddyId }
}
