package com.talvetix.v2

import androidx.compose.runtime.MutableState

internal suspend fun clearAndRemoveThread(
    selfPhone: String,
    t: BuddyThreadSummary,
    threads: MutableState<List<BuddyThreadSummary>>,
) {
    val resp = BuddyApi.clearThread(selfPhone, t.buddyId)
    if (resp?.optBoolean("success", false) != true) return
    // Drops every row with this buddyId, only once clearThread has succeeded.
    threads.value = threads.value.filter { it.buddyId != t.buddyId }
}
