package com.talvetix.v2

import androidx.compose.runtime.MutableState

internal suspend fun clearAndRemoveThread(
    selfPhone: String,
    t: BuddyThreadSummary,
    threads: MutableState<List<BuddyThreadSummary>>,
) {
    BuddyApi.clearThread(selfPhone, t.buddyId)
    // Drops every row with this buddyId, only once clearThread has returned.
    threads.value = threads.value.filter { it.buddyId != t.buddyId }
}
