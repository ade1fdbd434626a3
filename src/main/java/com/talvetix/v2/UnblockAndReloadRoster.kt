/*
 * Unblocks a buddy on the server, then reloads the roster lists and unread flag through
 * reloadBuddyRoster, passing along the caller's state holders.
 */
package com.talvetix.v2

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Unblocks the buddy on the server, then reloads the roster.
internal suspend fun unblockAndReloadRoster(
    selfPhone: String,
    buddyId: Int,
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    favorites: MutableState<List<BuddyListEntry>>,
    hereNow: MutableState<List<BuddyListEntry>>,
    lately: MutableState<List<BuddyListEntry>>,
    hasUnread: MutableState<Boolean>
) {
    // The response is discarded, so the roster reload below runs whether the unblock succeeded or
    // not.
    BuddyApi.unblockBuddy(selfPhone, buddyId)
    reloadBuddyRoster(scope, selfPhone, isRefreshing, favorites, hereNow, lately, hasUnread)
}
