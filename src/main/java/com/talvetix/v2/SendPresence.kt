package com.talvetix.v2

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Checks that [loc] is within the venue's check-in radius and posts a presence update to buddyPresence.php. */
internal suspend fun sendPresence(
    entitlementManager: EntitlementManager,
    loc: Location,
    silent: Boolean,
    context: Context,
    alert: MutableState<String?>,
    phoneNumber: String
) {
    // Prefer the stored venue coordinates; fall back to geocoding the address.
    val venueLat = entitlementManager.establishmentLat.value
    val venueLng = entitlementManager.establishmentLng.value
    val venueLoc: Location? = if (venueLat != null && venueLng != null) {
        Location("venue").also { it.latitude = venueLat; it.longitude = venueLng }
    } else {
        withContext(Dispatchers.IO) { findVenueLocation(context, entitlementManager) }
    }
    // An unknown venue location does not block the check-in.
    if (venueLoc != null &&
        !(loc.distanceTo(venueLoc).toDouble() <= entitlementManager.checkInRadiusMeters.value)
    ) {
        if (!silent) alert.value = "You must be at Harbor Lounge to check in."
        return
    }

    val payload = JSONObject().apply {
        put("phone_number", phoneNumber)
        put("timestamp", System.currentTimeMillis() / 1000)
    }

    val resp = BuddyApi.postJson(
        AppConfig.api("buddyPresence.php"),
        payload
    )

    if (!silent) alert.value = resp?.optString("message", "Presence updated.") ?: "Presence updated."
}
