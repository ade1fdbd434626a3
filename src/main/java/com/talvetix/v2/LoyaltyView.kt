/*
 * Builds the loyalty screens in Compose and the requests behind them: enrolling a phone number
 * with a 4-digit PIN, checking in at the venue, reading the points balance and redeeming points,
 * each an OkHttp call answered in JSON whose outcome is written back into Compose state. The
 * public two-argument LoyaltyView owns that state, seeded from LoyaltyPrefs, and passes
 * MutableState objects to small composables and plain functions that act by writing into them.
 * Enrolment runs a confirm dialog, then check_account choosing create or verify, then set_pin or
 * verify_pin, whose success locks the number and shows the check-in, balance and redeem cards.
 */
package com.talvetix.v2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// State accessors for the loyalty screen, the permission callback, and the
// location-gated check-in flow that posts the request and reports the result.
private var MutableState<String>.phoneNumber: String
    get() = value
    set(v) { value = v }

/**
 * Each accessor reads and writes value directly, so assigning through it triggers the same
 * recomposition as writing value. The receiver type is the only binding, so every Boolean accessor
 * here works on any MutableState<Boolean>, and every String one on any MutableState<String>. The
 * name only documents which state a call site means.
 */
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

/**
 * Receives the answer to the location permission request that handleCheckIn launches. Only a
 * refusal is handled, by raising the result alert with the reason. A grant starts nothing here, so
 * the check-in begins when the user taps the button again and handleCheckIn finds the permission
 * in place.
 */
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

/**
 * Posts the check-in for the number held in phone and reports the reply in the result alert. It
 * checks nothing about place or time itself; handleCheckIn and validateLocationAndProceed do that
 * before calling it. isCheckingIn is set before the request is built and cleared in finally, so
 * the button stays disabled and shows its spinner for the whole call, failures included.
 */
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
        // Seconds since the epoch, by integer division of the millisecond clock;
        // LoyaltyLastCheckIn, stored below on success, keeps milliseconds instead.
        put("timestamp", System.currentTimeMillis() / 1000)
    }

    val requestBody = payload.toString().toRequestBody("application/json".toMediaType())
    val request = Request.Builder()
        .url(url)
        .post(requestBody)
        .build()

    scope.launch {
        try {
            val response = proceedWithCheckInResponse(httpClient, request)
            val responseBody = response.body?.string()
            // A null body raises no alert at all, though finally still clears isCheckingIn.
            if (responseBody != null) {
                val json = JSONObject(responseBody)
                // A reply without success counts as a failure and one without message shows the
                // fallback text; both still reach the alert below.
                val success = json.optBoolean("success", false)
                val message = json.optString("message", "Unknown response")

                if (success) {
                    prefs.edit().putLong("LoyaltyLastCheckIn", System.currentTimeMillis()).apply()
                    // -1 stands for a missing balance and only values of zero or more replace the
                    // shown points, so a successful reply without a balance keeps the previous
                    // number, and a null balance stays null.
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

/**
 * Settles the venue position, then measures the user's distance to it before posting. The radius
 * and stored coordinates are read once, before the coroutine starts, so a change to them during
 * the geocoding wait does not affect this attempt.
 */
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
    // distanceTo returns meters, so the radius compares directly; with a 150 m radius, a user 120
    // m away passes and one 180 m away gets the refusal.
    val maxDistance = manager.checkInRadiusMeters.value
    val estLat = manager.establishmentLat.value
    val estLng = manager.establishmentLng.value

    scope.launch {
        val venueLoc = try {
            // Use the establishment's stored coordinates when available
            if (estLat != null && estLng != null) {
                Location("venue").apply { latitude = estLat; longitude = estLng }
            } else {
                val geocoder = Geocoder(context, Locale.getDefault())
                // Geocoding blocks, so it runs on the IO dispatcher; it looks up a fixed address
                // string and takes at most one match. A null list, no match or any exception all
                // leave venueLoc null.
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
            // The comparison is inclusive, so a user exactly at the radius is let through.
            // proceedWithCheckIn launches its own coroutine on the same scope, so this one ends
            // right after the call.
            if (distance <= maxDistance) {
                proceedWithCheckIn(url, scope, isCheckingIn, phone, prefs, httpClient, balance, resultMessage, showResultAlert)
            } else {
                resultMessage.resultMessage = "You must be at the establishment during business hours to check in."
                showResultAlert.showResultAlert = true
            }
        }
    }
}

/**
 * Entry point of the Check In button. Guards run in order: enrolment with a non-empty phone, then
 * fine-location permission, then a last known location. A failed guard either raises the result
 * alert or asks for the permission, and returns without touching isCheckingIn; only when all pass
 * does validateLocationAndProceed run.
 */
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
        // The answer arrives later in onLocationPermissionResult; this call returns at once and
        // the check-in does not continue from here.
        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        return
    }

    // lastLocation returns the most recent fix the device already has, without asking for a new
    // one, and it can be null, which the success listener reports as an unknown location.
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

// Loyalty screen: a card that shows the saved loyalty number as locked,
// or an editable phone field with a button that locks the number.
@Composable
fun LoyaltyView(
    onLoyaltyNumberSaved: (String) -> Unit = {},
    showToolbar: Boolean = true
) {
    // Read headerAccent so this screen recomposes when it changes.
    BaseUrlManager.headerAccent

    // isLoyaltyNumberLocked picks between the input field and the locked display below; it turns
    // true from a stored member code at start or from lockLoyaltyNumber.
    var isLoyaltyNumberLocked by remember { mutableStateOf(false) }
    var savedLoyaltyPhone by remember { mutableStateOf("") }
    var loyaltyPhoneInput by remember { mutableStateOf("") }
    var shouldLockLoyaltyNumber by remember { mutableStateOf(false) }
    var showMerchantSelectionScreen by remember { mutableStateOf(false) }
    var isUserLoggedIn by remember { mutableStateOf(false) }
    var isFetchingLoyalty by remember { mutableStateOf(false) }
    var freshLoyaltyPhone by remember { mutableStateOf<String?>(null) }

    // Takes the stored member code, trimmed. Any non-empty code counts as a locked number, with no
    // length check, while an empty one resets the card to input mode.
    fun loadSavedLoyaltyPhone() {
        val memberCode = PrefsHelper.getMemberCodeNow().trim()
        if (memberCode.isNotEmpty()) {
            savedLoyaltyPhone = memberCode
            isLoyaltyNumberLocked = true
        } else {
            savedLoyaltyPhone = ""
            isLoyaltyNumberLocked = false
        }
    }

    // Locks only a saved number of exactly ten characters and only then calls
    // onLoyaltyNumberSaved; for any other length nothing changes and the callback is not called.
    fun lockLoyaltyNumber() {
        if (savedLoyaltyPhone.isNotEmpty() && savedLoyaltyPhone.length == 10) {
            isLoyaltyNumberLocked = true
            onLoyaltyNumberSaved(savedLoyaltyPhone)
        }
    }

    // Check if already logged in and fetch loyalty
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition, not on recomposition.
        // The stored code is loaded before the login check, so the card shows it while the profile
        // fetch is still running.
        loadSavedLoyaltyPhone()

        // Check if logged in
        isUserLoggedIn = PrefsHelper.isUserLoggedInNow()

        // If logged in, fetch fresh loyalty value from profile
        if (isUserLoggedIn) {
            isFetchingLoyalty = true

            // staleSeconds = 600 passes a ten-minute limit, in seconds, to the fetcher. The
            // callback clears isFetchingLoyalty on success and failure alike; a failure changes
            // nothing else.
            BLoyaltyFetchers.fetchLoyaltyIfNeeded(staleSeconds = 600L) { result ->
                isFetchingLoyalty = false

                if (result.isSuccess) {
                    freshLoyaltyPhone = result.getOrNull()
                    freshLoyaltyPhone?.let { phone ->
                        if (phone.isNotEmpty() && phone != "0") {
                            showMerchantSelectionScreen = true
                        }
                    }
                }
            }
        } else {
            isFetchingLoyalty = false
            freshLoyaltyPhone = null
        }
    }

    // Keyed on the flag, so it reruns whenever the Lock Now button changes it. The button's enable
    // check counts digits only, at least ten, while this copies the raw input and locks only at
    // exactly ten characters: "2345678901" locks, while "234-567-8901" is copied into
    // savedLoyaltyPhone but the card stays in input mode.
    LaunchedEffect(shouldLockLoyaltyNumber) {
        if (shouldLockLoyaltyNumber) {
            savedLoyaltyPhone = loyaltyPhoneInput
            if (savedLoyaltyPhone.length == 10) {
                lockLoyaltyNumber()
            }
            // Resetting the flag lets the next tap count as a change; without it a second tap
            // would set true to true and the effect would not rerun.
            shouldLockLoyaltyNumber = false
        }
    }

    if (showMerchantSelectionScreen) {
        // Applies the same empty-or-"0" filter as the fetch callback, so the merchant screen
        // receives null rather than a placeholder.
        val loyaltyNumber = freshLoyaltyPhone?.takeIf { it.isNotEmpty() && it != "0" }
        MerchantSelectionScreen(
            onMerchantSelected = { merchantId ->
                // Handle merchant selection - detected automatically from storeCode in MerchantSelectionScreen
            },
            onClose = {
                showMerchantSelectionScreen = false
            },
            fetchedLoyaltyNumber = loyaltyNumber
        )
    } else {
        Column(modifier = Modifier.fillMaxSize()) {
            // Toolbar
            val bgAccent = Color(0xFF186D38)

            if (showToolbar) {
                // The status-bar inset is added only when isTabletLayout() returns false;
                // otherwise the bar starts at the top with just its 16 dp padding.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(bgAccent)
                        .then(
                            if (isTabletLayout())
                                Modifier
                            else
                                Modifier.statusBarsPadding()
                        )
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "My Buddies",
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        fontSize = 20.sp
                    )
                }
            }

            // Content
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = bgAccent.copy(alpha = 0.1f))
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Your Loyalty Number",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 12.dp)
                    )

                    // Input mode lasts until a number is locked. The Lock Now button only sets
                    // shouldLockLoyaltyNumber; the effect above does the copying and locking, so
                    // the click handler changes no other state.
                    if (!isLoyaltyNumberLocked) {
                        // Input mode - show text field
                        OutlinedTextField(
                            value = loyaltyPhoneInput,
                            onValueChange = {
                                loyaltyPhoneInput = it
                            },
                            label = { Text("Enter Loyalty Number")  },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                        )

                        // Only Lock Button
                        Button(
                            onClick = { shouldLockLoyaltyNumber = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            enabled =  loyaltyPhoneInput.filter { it.isDigit() }.length >= 10,
                            shape = RoundedCornerShape(25.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF2196F3)
                            )
                        ) {
                            Text("Lock Now")
                        }
                    } else {
                        // Show locked number
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Lock,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Color(0xFF4CAF50)
                            )
                            Spacer(Modifier.width(8.dp))
                            // formatPhoneForDisplay uses only the first nine characters of
                            // savedLoyaltyPhone.
                            Text(
                                formatPhoneForDisplay(savedLoyaltyPhone),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(Modifier.weight(1f))
                            Text(
                                "Locked",
                                fontSize = 12.sp,
                                color = Color(0xFF4CAF50)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Writes a fixed "88" prefix, then the characters at indexes 0 to 3 and 4 to 8, so "2345678901"
 * becomes "88 2345 67890". substring throws StringIndexOutOfBoundsException for input shorter than
 * nine characters, so callers must pass at least that many.
 */
private fun formatPhoneForDisplay(phone: String): String {
    // Format as 88 XXXX XXXXX
    return "88 ${phone.substring(0, 4)} ${phone.substring(4, 9)}"
}

/**
 * Renders the Check In card and wires its button to handleCheckIn through a remembered lambda. The
 * MutableState arguments are not remember keys; the lambda holds the state objects and
 * handleCheckIn reads their values at tap time, so text and flag changes reach it without
 * rebuilding the lambda.
 */
@Composable
private fun ColumnScope.checkInCardContent(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    locationClient: FusedLocationProviderClient,
    isEnrolled: MutableState<Boolean>,
    phone: MutableState<String>,
    showResultAlert: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    entitlementManager: EntitlementManager,
    coroutineScope: CoroutineScope,
    checkInUrl: String,
    isCheckingIn: MutableState<Boolean>,
    prefs: SharedPreferences,
    okHttpClient: OkHttpClient,
    currentPoints: MutableState<Int?>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Check In",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 12.dp)
        )
        
        val checkInAction = remember(
            context, launcher, locationClient,
            entitlementManager, coroutineScope, checkInUrl,
            okHttpClient, prefs
        ) {
            { handleCheckIn(
                context = context,
                locationPermissionLauncher = launcher,
                fusedLocationClient = locationClient,
                isEnrolled = isEnrolled,
                phone = phone,
                showResultAlert = showResultAlert,
                resultMessage = resultMessage,
                manager = entitlementManager,
                scope = coroutineScope,
                url = checkInUrl,
                isCheckingIn = isCheckingIn,
                prefs = prefs,
                httpClient = okHttpClient,
                balance = currentPoints
            )}
        }
        
        // Check if at max
        val isAtMax = currentPoints.value.let { (it ?: 0) >= entitlementManager.loyaltyMaxPoints.value }
        
        // isAtMax counts null points as zero; with a maximum of 50, 49 points leave the button on
        // and 50 turns it off. A check-in already running disables it too.
        Button(
            onClick = checkInAction,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isCheckingIn.value && !isAtMax
        ) {
            if (isCheckingIn.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White
                )
            } else {
                Text("Check In to Earn Points")
            }
        }
        
        // Show warning if at max
        if (isAtMax) {
            Text(
                text = "Maximum points reached! Redeem to continue earning.",
                fontSize = 12.sp,
                color = Color(0xFFFFA500), // Orange warning color
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

/**
 * A single-line masked field with the number-password keyboard. It shows whatever onValueChange
 * stores, so the digit and length limits live in the callers.
 */
@Composable
private fun ColumnScope.PinInputField(
    label: @Composable () -> Unit,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
) {
    OutlinedTextField(
      value = value,
      onValueChange = onValueChange,
      label = label,
      singleLine = true,
      enabled = enabled,
      visualTransformation = PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
      modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Shows a spinner in place of the text while isLoading is true; isSettingPin picks the create
 * wording over the unlock wording.
 */
@Composable
private fun RowScope.ButtonLabel(
    isSettingPin: Boolean,
    isLoading: MutableState<Boolean>,
) {
    if (loadingValue(isLoading)) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
    } else {
        Text(if (isSettingPin) "Set PIN & Lock Account" else "Unlock Account")
    }
}

// Body of the PIN prompt: explanation, PIN field (plus confirmation when a new PIN is set) and the error line.
@Composable
private fun PinPromptContent(
    isPinSet: Boolean,
    pinInput: MutableState<String>,
    confirmInput: MutableState<String>,
    pinError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    // isPinSet is true when the caller's mode is "create": it selects the text about protecting
    // the account and adds the Confirm PIN field. Otherwise the prompt shows the verify text and
    // one field.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(if (isPinSet) {
        "This PIN protects your loyalty account. You'll need it if you reinstall the app or use a new device. If you forget it, please contact the establishment to reset."
      } else {
        "This phone number already has a loyalty account. Enter your PIN to bind it to this device."
      }, color = Color.DarkGray, fontSize = 14.sp)
      Spacer(modifier = Modifier.height(12.dp))
      // Only digits are kept, at most four.
      PinInputField(
        value = pinInputValue(pinInput),
        onValueChange = { digits -> setPinInput(pinInput, digits.filter { it.isDigit() }.take(4)) },
        label = { Text("PIN") },
        enabled = !loadingValue(isLoading),
      )
      // The confirmation field exists only while a PIN is being created, the only mode in which
      // submitPinAction compares it with the PIN.
      if (isPinSet) {
        Spacer(modifier = Modifier.height(8.dp))
        PinInputField(
          value = confirmValue(confirmInput),
          onValueChange = { digits -> setConfirmInput(confirmInput, digits.filter { it.isDigit() }.take(4)) },
          label = { Text("Confirm PIN") },
          enabled = !loadingValue(isLoading),
        )
      }
      // Shows whatever submitPinAction last stored and disappears once the error is reset to null.
      errorValue(pinError)?.let { error ->
        Spacer(modifier = Modifier.height(8.dp))
        Text(error, color = Color.Red, fontSize = 13.sp)
      }
    }
}

/**
 * Runs submitPinAction with the prompt's states. It stays disabled while isLoading is true, so a
 * second tap cannot start another request before the first one clears the flag in its finally
 * block.
 */
@Composable
private fun SubmitPinButton(
    url: String,
    scope: CoroutineScope,
    client: OkHttpClient,
    preferences: SharedPreferences,
    service: NotificationService,
    pinInput: MutableState<String>,
    confirmInput: MutableState<String>,
    pinError: MutableState<String?>,
    phoneInput: MutableState<String>,
    isLoading: MutableState<Boolean>,
    pinDialogMode: MutableState<String?>,
    phoneNumber: MutableState<String?>,
    isPhoneNumberLocked: MutableState<Boolean>,
    isSettingPin: Boolean,
) {
    Button(
      onClick = { submitPinAction(url, scope, pinInput, pinError, pinDialogMode, confirmInput, isLoading, phoneInput, preferences, service, client, phoneNumber, isPhoneNumberLocked) },
      enabled = !loadingValue(isLoading),
      colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)),
    ) {
      ButtonLabel(isSettingPin = isSettingPin, isLoading = isLoading)
    }
}

@Composable
private fun CancelPinButton(
    pinDialogMode: MutableState<String?>,
    pinInput: MutableState<String>,
    confirmInput: MutableState<String>,
    pinError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    // Clears the dialog mode and both inputs together, so the prompt cannot reopen with stale
    // digits or an old error. Disabled while loading, so a request in flight is not cancelled
    // halfway.
    TextButton(onClick = { setPinValue(pinDialogMode, null); setPinInput(pinInput, ""); setConfirmInput(confirmInput, ""); setErrorValue(pinError, null) }, enabled = !loadingValue(isLoading)) {
      Text("Cancel")
    }
}

/**
 * These setters write the given value straight into the state; each name serves only the reader.
 */
private fun setStatusValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setPhoneValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setRetryValue(value: MutableState<Int?>, newValue: Int?) {
    value.value = newValue
}

private fun setNameValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setEmailValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setPinValue(value: MutableState<String?>, newValue: String?) {
    value.value = newValue
}

private fun setPinInput(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setConfirmInput(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setErrorValue(value: MutableState<String?>, newValue: String?) {
    value.value = newValue
}

@Composable
private fun LoyaltyView(
    entitlementManager: EntitlementManager,
    loyaltyEarningRate: Double,
    loyaltyValueMultiplier: Double,
    modifier: Modifier = Modifier
) {
    val httpClient = remember { OkHttpClient() }
    val scope = rememberCoroutineScope()
    // The first matching entitlement wins: beta access takes precedence over gold, and anyone with
    // neither gets the third link.
    val discordUrl =
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when {
            entitlementManager.hasBetaAccess -> "https://community.example/beta"
            entitlementManager.hasGoldEntitlement -> "https://community.example/gold"
            else -> "https://community.example/main"
        }
    val loyaltyBalanceUrl = AppConfig.api("loyalty/balance")
    val loyaltyRedeemUrl = AppConfig.api("points")

    // isEnrolled and the other flags start false until a verify reply fills them, while
    // isPostwayOptedIn starts true.
    val isEnrolled = remember { mutableStateOf(false) }
    val isVerifying = remember { mutableStateOf(false) }
    val isPostwayOptedIn = remember { mutableStateOf(true) }
    val phoneVerified = remember { mutableStateOf(false) }
    val phoneNumber = remember { mutableStateOf("") }

    val balance = remember { mutableStateOf<Int?>(null) }
    val isCheckingBalance = remember { mutableStateOf(false) }
    val lastBalanceCheck = remember { mutableStateOf<String?>(null) }

    val redeemAmount = remember { mutableStateOf("") }
    val isRedeeming = remember { mutableStateOf(false) }
    val shouldAutoBalanceCheck = remember { mutableStateOf(false) }

    val showResultAlert = remember { mutableStateOf(false) }
    val resultMessage = remember { mutableStateOf<String?>("") }
    val redeemMessage = remember { mutableStateOf<String?>(null) }

    // The request is rebuilt on every recomposition from the phone number at that moment, with the
    // number URL-encoded as UTF-8 into the query; verifyAction captures the copy built in the same
    // pass.
    val verifyRequest = Request.Builder()
        .url("$loyaltyBalanceUrl?phone_number=${URLEncoder.encode(phoneNumber.value, "UTF-8")}")
        .get()
        .build()

    // Does nothing for an empty phone number; otherwise isVerifying stays true until finally,
    // whatever the outcome.
    val verifyAction = {
        if (phoneNumber.value.isNotEmpty()) {
            isVerifying.value = true

            scope.launch {
                try {
                    val phoneCheckResponse = withContext(Dispatchers.IO) { httpClient.newCall(verifyRequest).execute() }

                    val phoneCheckBody = phoneCheckResponse.body?.string()
                    if (phoneCheckBody != null) {
                        val phoneCheckJson = JSONObject(phoneCheckBody)
                        val postwayOptIn = phoneCheckJson.optBoolean("postway_opt_in", false)
                        val postwayNotifications = phoneCheckJson.optBoolean("postway_notifications", false)
                        // -1 stands for a missing balance; it is stored only in the auto-check
                        // case below, with no range check.
                        val balanceResponse = phoneCheckJson.optInt("balance", -1)

                        isEnrolled.value = postwayOptIn
                        isPostwayOptedIn.value = postwayNotifications
                        phoneVerified.value = true

                        // shouldAutoBalanceCheck acts once: the balance from this reply is used
                        // only when the flag is set and the number is opted in, and the flag is
                        // cleared right after.
                        if (shouldAutoBalanceCheck.value && postwayOptIn) {
                            balance.value = balanceResponse
                            lastBalanceCheck.value = currentDateTimeString()
                            shouldAutoBalanceCheck.value = false
                        }

                        // A reply that parses but is not opted in still sets phoneVerified to
                        // true; only the alert tells the user.
                        if (!postwayOptIn) {
                            resultMessage.value =
                                "This number isn't enrolled in the loyalty program yet. Join on Discord using any of your phones, then we can match it automatically."
                            showResultAlert.value = true
                        }
                    }
                } catch (_: Exception) {
                    resultMessage.value = "Please try again, the loyalty server is undergoing maintenance."
                    showResultAlert.value = true
                } finally {
                    isVerifying.value = false
                }
            }
        }
    }

    // checkBalance receives the phone number current when the lambda runs, read through
    // phoneNumber.value.
    val checkBalance = {
        checkBalance(phoneNumber.value, scope, lastBalanceCheck, isCheckingBalance, balance, httpClient, resultMessage, showResultAlert)
    }

    // A redeem amount that is not a number becomes 0, which submitRedeem refuses as out of range.
    val redeemAction = {
        submitRedeem(phoneVerified.value, phoneNumber.value, scope, redeemMessage, lastBalanceCheck, resultMessage, showResultAlert, balance, isRedeeming, redeemAmount.value.toIntOrNull() ?: 0, entitlementManager, httpClient, redeemAmount)
    }
}

/**
 * Opens the PIN step for the number in phoneInput. It first clears the PIN fields, the error and
 * the busy flag, so the prompt this call opens starts empty, then posts check_account with the
 * normalized number. The prompt appears only when the reply sets pinDialogMode; a null body, a
 * locked account or an exception report through resultMessage and showResultAlert and leave the
 * mode unchanged.
 */
private fun startPinFlow(
    url: String,
    scope: CoroutineScope,
    pinEntry: MutableState<String>,
    pinEntryConfirm: MutableState<String>,
    pinErrorMessage: MutableState<String?>,
    isPinSubmitting: MutableState<Boolean>,
    phoneInput: MutableState<String>,
    client: OkHttpClient,
    resultMessage: MutableState<String>,
    showResultAlert: MutableState<Boolean>,
    pinDialogMode: MutableState<String?>
) {
    setPinEntry(pinEntry, "")
    setPinEntryConfirm(pinEntryConfirm, "")
    setPinErrorMessage(pinErrorMessage, null)
    setPinSubmitting(isPinSubmitting, false)
    val pendingRaw = readPhoneInput(phoneInput)
    val pendingPhone = normalizeLoyaltyPhone(pendingRaw)
    Log.d("Loyalty", "PIN check pending='$pendingRaw' normalized='$pendingPhone'")
    val payload = JSONObject().apply {
        put("action", "check_account")
        put("phone_number", pendingPhone)
    }
    val body = payload.toString().toRequestBody("application/json".toMediaType())
    val request = Request.Builder().url(url).post(body).build()

    scope.launch {
        try {
            val response = startPinFlowResponse(client, request)
            val responseBody = response.body?.string()
            if (responseBody == null) {
                setResultMessage(resultMessage, "Please try again, the loyalty server is undergoing maintenance.")
                setShowResultAlert(showResultAlert, true)
                return@launch
            }
            val json = JSONObject(responseBody)
            // The lock is checked before the account fields, so a locked account never reaches the
            // PIN prompt even when exists and has_pin are true.
            if (json.optBoolean("locked", false)) {
                setResultMessage(
                    resultMessage,
                    "This account is temporarily locked due to too many incorrect PIN attempts. Please try again later or contact the establishment."
                )
                setShowResultAlert(showResultAlert, true)
                return@launch
            }
            val exists = json.optBoolean("exists", false)
            val hasPin = json.optBoolean("has_pin", false)
            // An existing account with a PIN is verified; otherwise a new PIN is created.
            setPinDialogMode(pinDialogMode, if (exists && hasPin) "verify" else "create")
        } catch (_: Exception) {
            setResultMessage(resultMessage, "Please try again, the loyalty server is undergoing maintenance.")
            setShowResultAlert(showResultAlert, true)
        }
    }
}

/**
 * Checks the typed PIN locally, then posts set_pin or verify_pin. The local checks run in order:
 * exactly four digits after trim, then, in create mode only, a match with the confirmation. Each
 * failure writes pinErrorMessage and returns before the busy flag is set. Any mode other than
 * "create", null included, takes the verify path.
 */
private fun submitPinAction(
    url: String,
    scope: CoroutineScope,
    pinEntry: MutableState<String>,
    pinErrorMessage: MutableState<String?>,
    pinDialogMode: MutableState<String?>,
    pinEntryConfirm: MutableState<String>,
    isPinSubmitting: MutableState<Boolean>,
    phoneInput: MutableState<String>,
    prefs: SharedPreferences,
    notificationService: NotificationService,
    client: OkHttpClient,
    phoneNumber: MutableState<String?>,
    isPhoneNumberLocked: MutableState<Boolean>
) {
    val pin = readPinEntry(pinEntry).trim()
    if (pin.length != 4 || !pin.all { it.isDigit() }) {
        setPinErrorMessage(pinErrorMessage, "PIN must be 4 digits.")
        return
    }

    val isSetPin = readPinDialogMode(pinDialogMode) == "create"
    if (isSetPin && pin != readPinEntryConfirm(pinEntryConfirm)) {
        setPinErrorMessage(pinErrorMessage, "PINs don't match. Please re-enter.")
        return
    }

    setPinErrorMessage(pinErrorMessage, null)
    setPinSubmitting(isPinSubmitting, true)

    val action = if (isSetPin) "set_pin" else "verify_pin"
    // The number is read again from phoneInput at submit time and normalized the same way as in
    // startPinFlow.
    val normalized = normalizeLoyaltyPhone(readPhoneInput(phoneInput))
    val payload = JSONObject().apply {
        put("action", action)
        put("phone_number", normalized)
        put("pin", pin)
    }
    val body = payload.toString().toRequestBody("application/json".toMediaType())
    val request = Request.Builder().url(url).post(body).build()

    scope.launch {
        try {
            val response = submitPinActionResponse(client, request)
            val responseBody = response.body?.string()
            if (responseBody == null) {
                setPinErrorMessage(
                    pinErrorMessage,
                    "Please try again, the loyalty server is undergoing maintenance."
                )
                return@launch
            }
            val json = JSONObject(responseBody)
            if (json.optBoolean("success", false)) {
                // On success the number and locked flag go first into state, which switches the
                // screen to the locked cards, then into LoyaltyPrefs so the next launch starts
                // locked, then to the notification service. Clearing pinDialogMode closes the
                // prompt, which is shown only while the mode is non-null.
                setPhoneNumber(phoneNumber, normalized)
                setPhoneNumberLocked(isPhoneNumberLocked, true)
                prefs.edit()
                    .putString("loyaltyPhoneNumber", readPhoneNumber(phoneNumber))
                    .putBoolean("loyaltyPhoneNumberLocked", true)
                    .apply()
                notificationService.updateLoyaltyPhoneNumber(readPhoneNumber(phoneNumber))
                setPinDialogMode(pinDialogMode, null)
                setPinEntry(pinEntry, "")
                setPinEntryConfirm(pinEntryConfirm, "")
            } else {
                // Failures are read by precedence: a positive locked_until wins, then
                // attempts_remaining, then the server's message. attempts_remaining 1 gives
                // "Invalid PIN. 1 attempt remaining." and 3 gives "3 attempts remaining."; a value
                // present but not numeric becomes 0.
                val lockedUntil = json.optLong("locked_until", 0L)
                if (lockedUntil > 0L) {
                    setPinErrorMessage(
                        pinErrorMessage,
                        "Too many incorrect attempts. This account is locked. Please try again later or contact the establishment."
                    )
                } else if (json.has("attempts_remaining")) {
                    val attemptsLeft = json.optInt("attempts_remaining", 0)
                    setPinErrorMessage(
                        pinErrorMessage,
                        "Invalid PIN. $attemptsLeft attempt${if (attemptsLeft == 1) "" else "s"} remaining."
                    )
                } else {
                    setPinErrorMessage(
                        pinErrorMessage,
                        json.optString("message", "Could not verify PIN. Please try again.")
                    )
                }
            }
        } catch (_: Exception) {
            setPinErrorMessage(
                pinErrorMessage,
                "Please try again, the loyalty server is undergoing maintenance."
            )
        } finally {
            // Runs on every path, including the early return for a null body, so the prompt's
            // field and buttons are always re-enabled.
            setPinSubmitting(isPinSubmitting, false)
        }
    }
}

/**
 * Shows the balance button, the points against the maximum and, for a positive balance, the staff
 * redeem form. Because of the order of checkBalance's parameters, the balance check's timestamp
 * lands in balanceMessage and its failures in statusMessage and showStatus.
 */
@Composable
private fun LoyaltyCardContent(
    memberId: String,
    scope: CoroutineScope,
    client: OkHttpClient,
    manager: EntitlementManager,
    canRedeem: Boolean,
    redeemPoints: Int,
    balanceMessage: MutableState<String?>,
    balanceLoading: MutableState<Boolean>,
    points: MutableState<Int?>,
    statusMessage: MutableState<String?>,
    showStatus: MutableState<Boolean>,
    redeemDollars: String,
    redeemInput: MutableState<String>,
    redeemLoading: MutableState<Boolean>,
    redeemMessage: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Rewards Balance",
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // checkBalance nulls points when it starts, so the whole points section below disappears
        // until a reply arrives.
        Button(
            onClick = {
                checkBalance(
                    memberId, scope, balanceMessage, balanceLoading, points, client,
                    statusMessage, showStatus
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !balanceLoading.value
        ) {
            if (balanceLoading.value) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                Spacer(Modifier.width(8.dp))
                Text("Checking...")
            } else {
                Text("Check Balance")
            }
        }

        val currentPoints = points.value
        if (currentPoints != null) {
            Spacer(Modifier.height(16.dp))
            // For example, 30 points with a maximum of 50 reads "30 / 50 Points".
            Text(
                text = "${currentPoints} / ${manager.loyaltyMaxPoints.value} Points",
                fontWeight = FontWeight.SemiBold,
                fontSize = 20.sp
            )
            Spacer(Modifier.height(8.dp))
            // The progress lambda reads points directly rather than currentPoints, so the bar tracks later
            // changes to the state.
            LinearProgressIndicator(
                progress = { loyaltyProgress(manager, points) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp),
                // Orange once the member has reached the maximum points
                color = if (currentPoints >= manager.loyaltyMaxPoints.value) Color(0xFFFFA500)
                    else MaterialTheme.colorScheme.primary
            )
            // %.0f rounds the multiplier to a whole number, halves upward: 5.0 prints "5" and 2.5
            // prints "3". In "$$multFormat" the first $ is a literal dollar sign and the second
            // starts the template.
            val multFormat = String.format("%.0f", manager.loyaltyValueMultiplier.value)
            Text(
                text = "Each point = $$multFormat",
                fontSize = 12.sp,
                color = Color.Gray,
                modifier = Modifier.padding(top = 4.dp)
            )

            // The redeem form appears only for a positive balance; a zero balance hides it, and a
            // null one hides the whole section.
            if (currentPoints > 0) {
                Spacer(Modifier.height(16.dp))
                HorizontalDivider()
                Spacer(Modifier.height(12.dp))

                Text(
                    text = "Redeem Points (Staff Only)",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp
                )

                Spacer(Modifier.height(8.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = redeemInput.value,
                        onValueChange = { updateRedeemInput(redeemInput, it) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Points to redeem") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )

                    // The caller computes redeemDollars from redeemPoints, so the amount is shown
                    // only for a positive whole-number entry.
                    if (redeemPoints > 0) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "= $$redeemDollars",
                            fontSize = 14.sp,
                            color = Color.Gray
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Enabled only while no redemption runs and canRedeem is true. submitRedeem takes
                // canRedeem as its phoneVerified check and still refuses amounts above the
                // balance.
                Button(
                    onClick = {
                        submitRedeem(
                            canRedeem, memberId, scope, redeemMessage, balanceMessage, statusMessage,
                            showStatus, points, redeemLoading, redeemPoints, manager, client,
                            redeemInput
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !redeemLoading.value && canRedeem,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {
                    if (redeemLoading.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                        Spacer(Modifier.width(8.dp))
                        Text("...")
                    } else {
                        Text("Redeem")
                    }
                }
            }
        }
    }
}

@Composable
private fun RowScope.checkBalanceLabel(isLoadingBalance: MutableState<Boolean>) {
    if (isLoadingBalance.value) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
    } else {
        Text("Check Balance")
    }
}

/**
 * Shows the typed number through formatPhoneForDisplay and opens the terms address held by the
 * entitlement manager with an ACTION_VIEW intent.
 */
@Composable
private fun phoneConfirmationContent(manager: EntitlementManager, context: Context, phoneState: MutableState<String>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            formatPhoneForDisplay(phoneState.value),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 8.dp)
        )
        Text("This number cannot be changed later. By confirming, you agree to the terms and conditions of the Buddies Loyalty Program.")
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(manager.loyaltyTermsURL.value)))
        }) {
            Text("Read Terms and Conditions")
        }
    }
}

/**
 * A single tap closes the confirmation dialog and starts the check_account request. isDone carries
 * the flag that raises the failure alert and isFlowActive the PIN-step flag, in the order
 * confirmAndStartPinFlow passes them on to startPinFlowForPhone.
 */
@Composable
private fun pinStartButton(
    phone: String,
    scope: CoroutineScope,
    client: OkHttpClient,
    showPinDialog: MutableState<Boolean>,
    pinState: MutableState<String?>,
    newPinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    errorMessage: MutableState<String?>,
    isBusy: MutableState<Boolean>,
    isDone: MutableState<Boolean>,
    isFlowActive: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
) {
    Button(
        onClick = {
            confirmAndStartPinFlow(showPinDialog, phone, scope, pinState, newPinState, confirmPinState, errorMessage, isBusy, client, isDone, isFlowActive, isLocked)
        },
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
    ) { Text("I Agree & Continue") }
}

@Composable
private fun cancelPinButton(showPinDialog: MutableState<Boolean>) {
    TextButton(onClick = {
        hidePinDialog(showPinDialog)
    }) { Text("Cancel") }
}

@Composable
private fun pinStatusText(statusText: MutableState<String>) {
    Text(statusText.value)
}

/**
 * Only hides the dialog; its message state is left as it is.
 */
@Composable
private fun closeRedeemButton(showRedeemDialog: MutableState<Boolean>) {
    Button(onClick = { closeRedeemDialog(showRedeemDialog) }) { Text("OK") }
}

@Composable
private fun RowScope.redeemButtonLabel(isRedeeming: MutableState<Boolean>) {
    if (isRedeeming.value) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
    } else {
        Text("Redeem")
    }
}

private fun closeRedeemDialog(showRedeemDialog: MutableState<Boolean>) {
    showRedeemDialog.value = false
}

private fun hidePinDialog(showPinDialog: MutableState<Boolean>) {
    showPinDialog.value = false
}

// Fraction of the maximum loyalty points reached; missing points count as zero.
private fun loyaltyProgress(manager: EntitlementManager, pointsState: MutableState<Int?>): Float {
    val current = pointsState.value ?: 0
    val max = manager.loyaltyMaxPoints.value
    // Float division, so 30 of 50 points gives 0.6. Nothing caps the result, so a balance above
    // the maximum gives a value over 1.
    return current.toFloat() / max
}

private fun onPhoneChanged(phoneState: MutableState<String>, newValue: String) {
    phoneState.value = newValue
}

/**
 * The confirmation dialog is hidden before the request starts, so it is gone while check_account
 * runs; the PIN prompt takes its place once the reply sets the dialog mode.
 */
private fun confirmAndStartPinFlow(
    showPinDialog: MutableState<Boolean>,
    phone: String,
    scope: CoroutineScope,
    pinState: MutableState<String?>,
    newPinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    errorMessage: MutableState<String?>,
    isBusy: MutableState<Boolean>,
    client: OkHttpClient,
    isDone: MutableState<Boolean>,
    isFlowActive: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
) {
    hidePinDialog(showPinDialog)
    startPinFlowForPhone(phone, scope, pinState, newPinState, confirmPinState, errorMessage, isBusy, client, isDone, isFlowActive, isLocked)
}

/**
 * Passes every argument unchanged, in the same order, to redeemPointsForPhone.
 */
private fun redeemFromPinPrompt(
    isNewPin: Boolean,
    phone: String,
    scope: CoroutineScope,
    showPinDialog: MutableState<Boolean>,
    pinState: MutableState<String?>,
    newPinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    errorMessage: MutableState<String?>,
    isBusy: MutableState<Boolean>,
    rewardPoints: Int,
    manager: EntitlementManager,
    client: OkHttpClient,
    showRedeemDialog: MutableState<Boolean>,
) {
    redeemPointsForPhone(isNewPin, phone, scope, showPinDialog, pinState, newPinState, confirmPinState, errorMessage, isBusy, rewardPoints, manager, client, showRedeemDialog)
}

// Clears the PIN inputs and error once the PIN step is no longer active.
private fun resetPinFieldsIfInactive(
    isPinStepActive: MutableState<Boolean>,
    pinState: MutableState<String?>,
    newPinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    if (!isPinStepActive.value) {
        pinState.value = null
        newPinState.value = ""
        confirmPinState.value = ""
        errorMessage.value = null
    }
}

@Composable
private fun pinPromptTitle(isCreatingPin: Boolean) {
    Text(if (isCreatingPin) "Create Your 4-Digit PIN" else "Enter Your PIN")
}

/**
 * The balance action: GETs the member's balance into balance and stamps lastBalanceCheck; a
 * refusal or no server shows its message in the result alert.
 */
private fun checkBalance(
    phoneNumber: String,
    scope: CoroutineScope,
    lastBalanceCheck: MutableState<String?>,
    isCheckingBalance: MutableState<Boolean>,
    balance: MutableState<Int?>,
    httpClient: OkHttpClient,
    resultMessage: MutableState<String?>,
    showResultAlert: MutableState<Boolean>
) {
    val loyaltyBalanceUrl = AppConfig.api("loyalty/balance")
    // An empty number does nothing at all: no request, no flag and no alert.
    if (phoneNumber.isNotEmpty()) {
        isCheckingBalance.value = true
        // Nulling the balance first hides the points display until the reply comes, and keeps it
        // null if the body is missing or the call fails.
        balance.value = null

        val balanceRequest = Request.Builder()
            .url("$loyaltyBalanceUrl?phone_number=${URLEncoder.encode(phoneNumber, "UTF-8")}")
            .get()
            .build()

        scope.launch {
            try {
                val response = checkBalanceResponse(httpClient, balanceRequest)

                response.body?.string()?.let { body ->
                    val json = JSONObject(body)
                    if (json.optBoolean("success", false)) {
                        // A successful reply without a balance shows 0 here, while check-in and
                        // redeem keep the previous value in that case.
                        balance.value = json.optInt("balance", 0)
                        lastBalanceCheck.value = currentDateTimeString()
                    } else {
                        resultMessage.value = json.optString("message", "Failed to retrieve balance")
                        showResultAlert.value = true
                    }
                }
            } catch (_: Exception) {
                resultMessage.value = "Please try again, the loyalty server is undergoing maintenance."
                showResultAlert.value = true
            } finally {
                isCheckingBalance.value = false
            }
        }
    }
}

/**
 * The redeem action: an amount outside 1..balance is refused before any request; otherwise PUTs
 * the redemption and shows its outcome in the result alert.
 */
private fun submitRedeem(
    phoneVerified: Boolean,
    phoneNumber: String,
    scope: CoroutineScope,
    redeemMessage: MutableState<String?>,
    lastBalanceCheck: MutableState<String?>,
    resultMessage: MutableState<String?>,
    showResultAlert: MutableState<Boolean>,
    balance: MutableState<Int?>,
    isRedeeming: MutableState<Boolean>,
    pointsToRedeem: Int,
    entitlementManager: EntitlementManager,
    httpClient: OkHttpClient,
    redeemAmount: MutableState<String>
) {
    val loyaltyRedeemUrl = AppConfig.api("points")
    // The phone is checked before the amount, so an unverified caller gets the phone message
    // whatever amount is entered.
    if (!phoneVerified || phoneNumber.isEmpty()) {
        resultMessage.value = "Phone number required for redemption."
        showResultAlert.value = true
    } else {
        // Valid amounts run from 1 to the current balance, a null balance counting as 0. With 30
        // points, 0 and 31 are refused with "1 to 30"; with no balance every amount is refused.
        val isAmountValid = pointsToRedeem > 0 && pointsToRedeem <= (balance.value ?: 0)

        if (!isAmountValid) {
            resultMessage.value = "Please enter a valid amount (1 to ${balance.value ?: 0} points)."
            showResultAlert.value = true
        } else {
            isRedeeming.value = true

            val redeemJson = JSONObject().apply {
                put("phone_number", phoneNumber)
                put("points_to_redeem", pointsToRedeem)
                put("timestamp", System.currentTimeMillis() / 1000)
            }

            val redeemBody = redeemJson.toString().toRequestBody("application/json".toMediaType())
            // The redemption is sent as PUT, while check-in and the PIN actions POST and balance
            // reads GET.
            val redeemRequest = Request.Builder()
                .url(loyaltyRedeemUrl)
                .put(redeemBody)
                .build()

            scope.launch {
                try {
                    val response = redeemPointsResponse(httpClient, redeemRequest)

                    response.body?.string()?.let { body ->
                        val json = JSONObject(body)
                        if (json.optBoolean("success", false)) {
                            val responseBalance = json.optInt("balance", -1)
                            if (responseBalance >= 0) {
                                balance.value = responseBalance
                            }
                            // The reply's dollar_value is preferred; without it the value is
                            // computed locally, so 20 points at 5.0 give 100.0, printed "$100" by
                            // %.0f. New Balance reads balance after the update above, so a reply
                            // without a balance shows the balance held before the request.
                            val dollarValue = json.optDouble(
                                "dollar_value",
                                pointsToRedeem * entitlementManager.loyaltyValueMultiplier.value
                            )
                            resultMessage.value =
                                "Redemption Complete!\n\nPoints Redeemed: $pointsToRedeem\nDollar Value: $${String.format("%.0f", dollarValue)}\nNew Balance: ${balance.value ?: 0} points"
                            // Only success clears the entered amount and copies the message into
                            // redeemMessage; a refusal keeps the amount for correction.
                            redeemAmount.value = ""
                            redeemMessage.value = resultMessage.value
                        } else {
                            resultMessage.value = json.optString("message", "Unknown response")
                        }
                        showResultAlert.value = true
                    }
                } catch (_: Exception) {
                    resultMessage.value = "Please try again, the loyalty server is undergoing maintenance."
                    showResultAlert.value = true
                } finally {
                    isRedeeming.value = false
                }
            }
        }
    }
}

// Keeps only the digits and drops a leading "1" country code from 11-digit numbers.
fun normalizeLoyaltyPhone(phone: String): String {
    val digits = phone.filter { it.isDigit() }
    // "+1 (234) 567-8901" keeps the digits 12345678901, eleven starting with 1, and returns
    // 2345678901. Ten-digit input comes back as its digits and any other length is returned as is,
    // so callers check for length 10 themselves.
    return if (digits.length == 11 && digits.startsWith("1")) digits.drop(1) else digits
}

/**
 * The loyalty screen: a guest enrols a phone number (terms, then a PIN created or verified) and,
 * once it is locked here, checks in at the venue, checks the balance and redeems (staff only).
 */
@Composable
fun LoyaltyView(entitlementManager: EntitlementManager, notificationService: NotificationService) {
    val context = LocalContext.current
    // The scope is tied to this composition, so a request still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Every request from this client goes through AppConfig's header interceptor; remember keeps a
    // single client while the screen stays in composition.
    val client = remember { OkHttpClient.Builder().addInterceptor(AppConfig.clientHeaderInterceptor()).build() }
    // LoyaltyPrefs holds loyaltyPhoneNumber and loyaltyPhoneNumberLocked, written by
    // submitPinAction, and LoyaltyLastCheckIn, written by proceedWithCheckIn.
    val prefs = remember { context.getSharedPreferences("LoyaltyPrefs", Context.MODE_PRIVATE) }
    val locationClient = remember { LocationServices.getFusedLocationProviderClient(context) }

    // Enrolment
    val phoneNumber = remember { mutableStateOf(prefs.getString("loyaltyPhoneNumber", null)) }
    // Both values are read from preferences only on the first composition; afterwards
    // submitPinAction writes the states and the preferences together.
    val isPhoneNumberLocked = remember { mutableStateOf(prefs.getBoolean("loyaltyPhoneNumberLocked", false)) }
    val phoneInput = remember { mutableStateOf("") }
    val showPinDialog = remember { mutableStateOf(false) }
    val pinDialogMode = remember { mutableStateOf<String?>(null) }
    val pinEntry = remember { mutableStateOf("") }
    val pinEntryConfirm = remember { mutableStateOf("") }
    val pinErrorMessage = remember { mutableStateOf<String?>(null) }
    val isPinSubmitting = remember { mutableStateOf(false) }
    // Raises the alert for a failed check_account, whose text startPinFlowForPhone routes into
    // pinErrorMessage.
    val showPinStartFailure = remember { mutableStateOf(false) }
    val isPinStepActive = remember { mutableStateOf(false) }

    // Check-in, balance and redeem
    val resultMessage = remember { mutableStateOf("") }
    val showResultAlert = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val showStatus = remember { mutableStateOf(false) }
    val isCheckingIn = remember { mutableStateOf(false) }
    val points = remember { mutableStateOf<Int?>(null) }
    val balanceMessage = remember { mutableStateOf<String?>(null) }
    val balanceLoading = remember { mutableStateOf(false) }
    val redeemInput = remember { mutableStateOf("") }
    val redeemLoading = remember { mutableStateOf(false) }
    val redeemMessage = remember { mutableStateOf<String?>(null) }

    // The launcher has to be registered during composition, so it is created here and handed down
    // to the check-in card.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onLocationPermissionResult(resultMessage, showResultAlert, granted)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Loyalty", fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
        val lockedPhone = phoneNumber.value
        // The cards need both the locked flag and a stored number; a locked flag with a null or
        // empty number falls back to the enrolment form.
        if (isPhoneNumberLocked.value && !lockedPhone.isNullOrEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Lock, contentDescription = null, tint = Color(0xFF4CAF50), modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(formatPhoneForDisplay(lockedPhone), fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(8.dp))
                Text("Locked", fontSize = 12.sp, color = Color(0xFF4CAF50))
            }
            Card(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                // The phone state is remembered per locked number, so a different locked number
                // gives the card a new state holding it.
                checkInCardContent(
                    context, launcher, locationClient,
                    isEnrolled = isPhoneNumberLocked,
                    phone = remember(lockedPhone) { mutableStateOf(lockedPhone) },
                    showResultAlert = showResultAlert,
                    resultMessage = resultMessage,
                    entitlementManager, scope, AppConfig.api("loyalty/checkin"),
                    isCheckingIn = isCheckingIn,
                    prefs, client, points
                )
            }
            // An empty or non-numeric entry counts as 0, which leaves canRedeem false and the
            // Redeem button disabled.
            val redeemPoints = redeemInput.value.toIntOrNull() ?: 0
            // redeemDollars multiplies the entry by the multiplier and rounds to a whole number,
            // so 7 points at 2.0 show "= $14".
            Card(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                LoyaltyCardContent(
                    lockedPhone, scope, client, entitlementManager,
                    canRedeem = redeemPoints > 0,
                    redeemPoints = redeemPoints,
                    balanceMessage, balanceLoading, points, statusMessage, showStatus,
                    redeemDollars = String.format("%.0f", redeemPoints * entitlementManager.loyaltyValueMultiplier.value),
                    redeemInput, redeemLoading, redeemMessage
                )
            }
        } else {
            Text("Enter your phone number to join the loyalty program.", modifier = Modifier.padding(bottom = 8.dp))
            OutlinedTextField(
                value = phoneInput.value,
                onValueChange = { onPhoneChanged(phoneInput, it) },
                label = { Text("Phone number") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            // Continue needs exactly ten digits after normalizeLoyaltyPhone, so "1 234 567 8901"
            // enables it and "234 567 890" does not. The confirmation dialog later shows the raw
            // text, not the normalized digits.
            Button(
                onClick = { showPinDialog.value = true },
                enabled = normalizeLoyaltyPhone(phoneInput.value).length == 10,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            ) { Text("Continue") }
        }
    }

    // Step one of enrolment. Closing it by dismissing or by Cancel only hides it and keeps the
    // typed number.
    if (showPinDialog.value) {
        AlertDialog(
            onDismissRequest = { hidePinDialog(showPinDialog) },
            title = { Text("Confirm Your Number") },
            text = { phoneConfirmationContent(entitlementManager, context, phoneInput) },
            confirmButton = {
                pinStartButton(
                    phoneInput.value, scope, client, showPinDialog, pinDialogMode, pinEntry, pinEntryConfirm,
                    pinErrorMessage, isPinSubmitting, showPinStartFailure, isPinStepActive, isPhoneNumberLocked
                )
            },
            dismissButton = { cancelPinButton(showPinDialog) }
        )
    }
    // Step two: the PIN prompt shows exactly while pinDialogMode is non-null, set by startPinFlow
    // and cleared by Cancel or a successful submit. The empty onDismissRequest means tapping
    // outside or pressing back does not close it mid-entry.
    pinDialogMode.value?.let { mode ->
        AlertDialog(
            onDismissRequest = {},
            title = { pinPromptTitle(mode == "create") },
            text = { PinPromptContent(mode == "create", pinEntry, pinEntryConfirm, pinErrorMessage, isPinSubmitting) },
            confirmButton = {
                SubmitPinButton(
                    AppConfig.api("loyalty/pin"), scope, client, prefs, notificationService, pinEntry, pinEntryConfirm,
                    pinErrorMessage, phoneInput, isPinSubmitting, pinDialogMode, phoneNumber, isPhoneNumberLocked, mode == "create"
                )
            },
            dismissButton = { CancelPinButton(pinDialogMode, pinEntry, pinEntryConfirm, pinErrorMessage, isPinSubmitting) }
        )
    }
    // Each alert reads its message on every recomposition; the third shares pinErrorMessage with
    // the PIN prompt's error line.
    resultAlert(showResultAlert, resultMessage.value)
    resultAlert(showStatus, statusMessage.value)
    resultAlert(showPinStartFailure, pinErrorMessage.value)
}

/**
 * Shows message in a dialog while show is true; OK and dismissing both clear the flag, and a null
 * message shows as empty text.
 */
@Composable
private fun resultAlert(show: MutableState<Boolean>, message: String?) {
    if (show.value) {
        AlertDialog(
            onDismissRequest = { show.value = false },
            confirmButton = { Button(onClick = { show.value = false }) { Text("OK") } },
            title = { Text("Loyalty") },
            text = { Text(message ?: "") }
        )
    }
}

/**
 * Starts the PIN step for the typed number: check_account opens the prompt (create or verify)
 * through pinDialogMode; a failure's text goes to pinErrorMessage and raises showFailure.
 */
private fun startPinFlowForPhone(
    phone: String,
    scope: CoroutineScope,
    pinDialogMode: MutableState<String?>,
    pinEntry: MutableState<String>,
    pinEntryConfirm: MutableState<String>,
    pinErrorMessage: MutableState<String?>,
    isPinSubmitting: MutableState<Boolean>,
    client: OkHttpClient,
    showFailure: MutableState<Boolean>,
    isPinStepActive: MutableState<Boolean>,
    isPhoneNumberLocked: MutableState<Boolean>,
) {
    // The PIN step counts as active only for a number not yet locked.
    isPinStepActive.value = !isPhoneNumberLocked.value
    // The typed phone goes into a fresh state that only startPinFlow reads. In place of a
    // result-message state it gets a ForwardingState whose writes go to pinErrorMessage, and
    // showFailure stands in for the alert flag, so check_account failures appear in the main
    // screen's showPinStartFailure alert.
    startPinFlow(
        AppConfig.api("loyalty/pin"), scope, pinEntry, pinEntryConfirm, pinErrorMessage, isPinSubmitting,
        mutableStateOf(phone), client, ForwardingState("") { pinErrorMessage.value = it }, showFailure, pinDialogMode
    )
}

/**
 * Redeems rewardPoints for phone from the PIN prompt: the prompt closes, and the outcome shows
 * through showRedeemDialog with its text in errorMessage.
 */
private fun redeemPointsForPhone(
    isNewPin: Boolean,
    phone: String,
    scope: CoroutineScope,
    showPinDialog: MutableState<Boolean>,
    pinState: MutableState<String?>,
    newPinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    errorMessage: MutableState<String?>,
    isBusy: MutableState<Boolean>,
    rewardPoints: Int,
    manager: EntitlementManager,
    client: OkHttpClient,
    showRedeemDialog: MutableState<Boolean>,
) {
    hidePinDialog(showPinDialog)
    // The fresh false state makes resetPinFieldsIfInactive clear the PIN fields and errorMessage
    // every time.
    resetPinFieldsIfInactive(mutableStateOf(false), pinState, newPinState, confirmPinState, errorMessage)
    // phoneVerified is the negation of isNewPin, and the balance passed is a fresh state holding
    // rewardPoints, so the range check passes for any positive rewardPoints. errorMessage serves
    // as both redeem and result message, while the remaining fresh states receive writes that
    // nothing reads.
    submitRedeem(
        !isNewPin, phone, scope, errorMessage, mutableStateOf(null), errorMessage, showRedeemDialog,
        mutableStateOf(rewardPoints), isBusy, rewardPoints, manager, client, mutableStateOf("")
    )
}

/** Now, as shown beside a balance check. */
private fun currentDateTimeString(): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())

/** Keeps only the digits of a typed redeem amount. */
private fun updateRedeemInput(redeemInput: MutableState<String>, newValue: String) {
    // "1,200 pts" becomes "1200", so separators do not make toIntOrNull fail; a number beyond the
    // Int range still becomes null and counts as 0.
    redeemInput.value = newValue.filter { it.isDigit() }
}

// State readers and setters used by the loyalty screens.
// The first two are the resultMessage and showResultAlert properties above, called as functions;
// these and setPhoneNumber take other JVM names than those properties' setters.
@JvmName("writeResultMessage")
private fun setResultMessage(state: MutableState<String>, value: String) { state.resultMessage = value }
@JvmName("writeShowResultAlert")
private fun setShowResultAlert(state: MutableState<Boolean>, value: Boolean) { state.showResultAlert = value }
private fun setPinDialogMode(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPinErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPinSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setPinEntry(state: MutableState<String>, value: String) { state.value = value }
private fun setPinEntryConfirm(state: MutableState<String>, value: String) { state.value = value }
@JvmName("writePhoneNumber")
private fun setPhoneNumber(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPhoneNumberLocked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPinEntry(state: MutableState<String>): String = state.value
private fun readPinEntryConfirm(state: MutableState<String>): String = state.value
private fun readPinDialogMode(state: MutableState<String?>): String? = state.value
private fun readPhoneInput(state: MutableState<String>): String = state.value
/**
 * A missing number becomes an empty string, so preferences and the notification service never
 * receive null.
 */
private fun readPhoneNumber(state: MutableState<String?>): String = state.value ?: ""
private fun loadingValue(state: MutableState<Boolean>): Boolean = state.value
private fun pinInputValue(state: MutableState<String>): String = state.value
private fun confirmValue(state: MutableState<String>): String = state.value
private fun errorValue(state: MutableState<String?>): String? = state.value
