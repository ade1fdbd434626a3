package com.talvetix.v2

import androidx.compose.runtime.MutableState

// Favorites or unfavorites the buddy depending on the current state and
// flips the local state when the server reports success.
internal suspend fun toggleBuddyFavorite(
    selfPhone: String,
    buddyId: Int,
    onChanged: () -> Unit,
    isFavorite: MutableState<Boolean>,
    favWorking: MutableState<Boolean>
) {
    val fav = isFavorite.value
    val resp = if (!fav)
        BuddyApi.favoriteBuddy(selfPhone, buddyId)
    else
        BuddyApi.unfavoriteBuddy(selfPhone, buddyId)
    // A null response or a missing "success" key counts as failure. The busy flag still clears,
    // but the favorite state stays unchanged.
    val success = resp != null && resp.optBoolean("success", false)
    favWorking.value = false
    if (success) {
        isFavorite.value = !isFavorite.value
        onChanged()
    }
}
