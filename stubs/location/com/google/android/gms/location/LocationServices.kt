// Stand-in for Google Play services location, a device service that this device (Robolectric)
// lacks: only the members the app calls. The client answers with Android's own LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}
