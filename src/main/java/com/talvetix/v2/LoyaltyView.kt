package com.talvetix.v2

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Locale

// State accessors for the loyalty screen, the permission callback, and the
// location-gated check-in flow that posts the request and reports the result.
private var MutableState<String>.phoneNumber: String
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isEnrolled: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.serverUrl: String
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isLoading: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Int?>.balance: Int?
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isSubmitted: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isCheckingIn: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isLocationPending: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.resultMessage: String
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.showResultAlert: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.businessHours: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.establishmentName: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.loyaltyPhone: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.checkInHint: String
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isCheckedInToday: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.pendingMessage: String
    get() = value
    set(v) { value = v }

private fun onLocationPermissionResult(
    resultMessage: MutableState<String>,
    showResultAlert: MutableState<Boolean>,
    granted: Boolean
) {
    if (!granted) {
        resultMessage.resultMessage = "Location permission is required to check in."
        showResultAlert.showResultAlert = true
    }
}

private fun proceedWithCheckIn(
    url: String,
    scope: CoroutineScope,
    isCheckingIn: MutableState<Boolean>,
    phone: MutableState<String>,
    prefs: SharedPreferences,
    httpClient: OkHttpClient,
    balance: MutableState<Int?>,
    resultMessage: MutableState<String>,
    showResultAlert: MutableState<Boolean>
) {
    isCheckingIn.isCheckingIn = true

    val payload = JSONObject().apply {
        put("phone_number", phone.phoneNumber)
        put("timestamp", System.currentTimeMillis() / 1000)
    }

    val requestBody = payload.toString().toRequestBody("application/json".toMediaType())
    val request = Request.Builder()
        .url(url)
        .post(requestBody)
        .build()

    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                httpClient.newCall(request).execute()
            }
            val responseBody = response.body?.string()
            if (responseBody != null) {
                val json = JSONObject(responseBody)
                val success = json.optBoolean("success", false)
                val message = json.optString("message", "Unknown response")

                if (success) {
                    prefs.edit().putLong("LoyaltyLastCheckIn", System.currentTimeMillis()).apply()
                    val newBalance = json.optInt("balance", -1)
                    if (newBalance >= 0) balance.balance = newBalance
                }

                resultMessage.resultMessage = message
                showResultAlert.showResultAlert = true
            }
        } catch (e: Exception) {
            resultMessage.resultMessage = "Please try again, the loyalty server is undergoing maintenance."
            showResultAlert.showResultAlert = true
        } finally {
            isCheckingIn.isCheckingIn = false
        }
    }
}

private fun validateLocationAndProceed(
    manager: EntitlementManager,
    scope: CoroutineScope,
    context: android.content.Context,
    url: String,
    isCheckingIn: MutableState<Boolean>,
    phone: MutableState<String>,
    prefs: SharedPreferences,
    httpClient: OkHttpClient,
    balance: MutableState<Int?>,
    resultMessage: MutableState<String>,
    showResultAlert: MutableState<Boolean>,
    userLocation: Location
) {
    val maxDistance = manager.checkInRadiusMeters.value.toDouble()
    val estLat = manager.establishmentLat.value
    val estLng = manager.establishmentLng.value

    scope.launch {
        val venueLoc = try {
            // Use the establishment's stored coordinates when available
            if (estLat != null && estLng != null) {
                Location("venue").apply { latitude = estLat; longitude = estLng }
            } else {
                val geocoder = Geocoder(context, Locale.getDefault())
                val results = withContext(Dispatchers.IO) { geocoder.getFromLocationName("1 Sample Plaza, Example Town", 1) }
                results?.firstOrNull()?.let { addr ->
                    Location("venue").apply { latitude = addr.latitude; longitude = addr.longitude }
                }
            }
        } catch (e: Exception) {
            null
        }

        if (venueLoc == null) {
            // Can't validate location reliably; allow check-in as fallback
            proceedWithCheckIn(url, scope, isCheckingIn, phone, prefs, httpClient, balance, resultMessage, showResultAlert)
        } else {
            val distance = userLocation.distanceTo(venueLoc)
            if (distance <= maxDistance) {
                proceedWithCheckIn(url, scope, isCheckingIn, phone, prefs, httpClient, balance, resultMessage, showResultAlert)
            } else {
                resultMessage.resultMessage = "You must be at the establishment during business hours to check in."
                showResultAlert.showResultAlert = true
            }
        }
    }
}

private fun handleCheckIn(
    context: android.content.Context,
    locationPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    fusedLocationClient: FusedLocationProviderClient,
    isEnrolled: MutableState<Boolean>,
    phone: MutableState<String>,
    resultMessage: MutableState<String>,
    showResultAlert: MutableState<Boolean>,
    manager: EntitlementManager,
    scope: CoroutineScope,
    url: String,
    isCheckingIn: MutableState<Boolean>,
    prefs: SharedPreferences,
    httpClient: OkHttpClient,
    balance: MutableState<Int?>
) {
    if (!isEnrolled.isEnrolled || phone.phoneNumber.isEmpty()) {
        resultMessage.resultMessage = "Please set up your loyalty phone number first."
        showResultAlert.showResultAlert = true
        return
    }

    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
    ) {
        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        return
    }

    fusedLocationClient.lastLocation
        .addOnSuccessListener { location ->
            if (location == null) {
                resultMessage.resultMessage = "Unable to determine your location."
                showResultAlert.showResultAlert = true
                return@addOnSuccessListener
            }

            validateLocationAndProceed(
                manager, scope, context, url, isCheckingIn, phone,
                prefs, httpClient, balance, resultMessage, showResultAlert, location
            )
        }
        .addOnFailureListener {
            resultMessage.resultMessage = "Failed to get location."
            showResultAlert.showResultAlert = true
        }
}
