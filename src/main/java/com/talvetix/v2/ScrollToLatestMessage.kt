package com.talvetix.v2

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// Scrolls the thread list to the last message, if there is any.
internal suspend fun scrollToLatestMessage(
    listState: LazyListState,
    messages: MutableState<List<BuddyMessageItem>>
) {
    val items = messages.value
    // The guard avoids scrolling to index -1 when the thread is empty.
    if (items.isNotEmpty()) listState.animateScrollToItem(items.size - 1)
}
