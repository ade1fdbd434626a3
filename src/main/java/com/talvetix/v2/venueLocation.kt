package com.talvetix.v2

import android.content.Context
import android.location.Geocoder
import android.location.Location
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Geocodes the establishment address to a location, or null if no match is found.
@Suppress("DEPRECATION")
suspend fun venueLocation(context: Context, entitlementManager: EntitlementManager): Location? {
    val geocoder = Geocoder(context, Locale.getDefault())
    val address = entitlementManager.establishmentAddress.value
    // Blocking lookup capped at one match, on an IO thread; may return null or throw IOException.
    val addresses = withContext(Dispatchers.IO) { geocoder.getFromLocationName(address, 1) }
    if (addresses != null && addresses.isNotEmpty()) {
        val location = Location("venue")
        location.latitude = addresses[0].latitude
        location.longitude = addresses[0].longitude
        return location
    }
    return null
}
