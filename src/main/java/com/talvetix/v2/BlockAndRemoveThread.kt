package com.talvetix.v2

import androidx.compose.runtime.MutableState

internal suspend fun blockAndRemoveThread(
    selfPhone: String,
    t: BuddyThreadSummary,
    threads: MutableState<List<BuddyThreadSummary>>,
) {
    val resp = BuddyApi.blockBuddy(selfPhone, t.buddyId)
    // Runs only once blockBuddy reports success, so a failed request leaves the row listed.
    if (resp?.optBoolean("success", false) != true) return
    threads.value = threads.value.filter { it.buddyId != t.buddyId }
}
