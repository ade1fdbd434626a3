/*
 * Supplies the venue position that sendPresence falls back on when no stored coordinates exist;
 * the first geocoder match becomes a Location, and a null result lets the check-in go ahead
 * unchecked.
 */
package com.talvetix.v2

import android.content.Context
import android.location.Geocoder
import android.location.Location
import java.util.Locale

/** Geocodes the venue address via Android Geocoder. Returns null on any failure. */
internal fun findVenueLocation(context: Context, entitlementManager: EntitlementManager): Location? {
    try {
        val address = entitlementManager.establishmentAddress.value
        @Suppress("DEPRECATION")
        val results = Geocoder(context, Locale.getDefault()).getFromLocationName(address, 1)
        // At most one match is requested, so results[0] is the only candidate.
        if (!results.isNullOrEmpty()) {
            val l = Location("venue")
            l.latitude = results[0].latitude
            l.longitude = results[0].longitude
            return l
        }
    } catch (_: Exception) {}
    return null
}
