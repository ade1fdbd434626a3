package com.talvetix.v2

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Calls `BuddyApi.deleteProfile` and on success clears the stored about text
 * and pending edits before calling [onDeleted]; otherwise shows an error alert.
 */
internal suspend fun deleteProfileAction(
    phoneNumber: String,
    homePrefs: SharedPreferences,
    onDeleted: () -> Unit,
    isDeleting: MutableState<Boolean>,
    pendingAbout: MutableState<String>,
    pendingNickname: MutableState<String>,
    alert: MutableState<String?>
) {
    val result = BuddyApi.deleteProfile(phoneNumber)
    val success = result?.optBoolean("success", false) == true
    isDeleting.value = false

    if (success) {
        homePrefs.edit()
            .remove("buddyAbout")
            .apply()
        pendingAbout.value = ""
        pendingNickname.value = ""

        onDeleted()
    } else {
        alert.value = "Couldn't delete your profile. Please try again."
    }
}
