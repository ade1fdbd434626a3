package com.talvetix.v2

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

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
    // Clears input, error and submitting state left from an earlier attempt before a new dialog
    // can open.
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
            val response = withContext(Dispatchers.IO) { client.newCall(request).execute() }
            val responseBody = response.body?.string()
            if (responseBody == null) {
                setResultMessage(resultMessage, "Please try again, the loyalty server is undergoing maintenance.")
                setShowResultAlert(showResultAlert, true)
                return@launch
            }
            // A body that isn't JSON throws here and ends in the catch below, showing the same
            // maintenance alert as a missing body.
            val json = JSONObject(responseBody)
            // The lock is checked before the account fields, and this path returns without setting
            // a dialog mode, so no PIN dialog opens.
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
    // The trimmed PIN must be exactly four digits, so " 1234 " passes while "123" and "12345" are
    // rejected. The submitting flag is not yet set on these early returns.
    if (pin.length != 4 || !pin.all { it.isDigit() }) {
        setPinErrorMessage(pinErrorMessage, "PIN must be 4 digits.")
        return
    }

    // Any mode other than "create", including null, is treated as verification and sends
    // "verify_pin".
    val isSetPin = readPinDialogMode(pinDialogMode) == "create"
    if (isSetPin && pin != readPinEntryConfirm(pinEntryConfirm)) {
        setPinErrorMessage(pinErrorMessage, "PINs don't match. Please re-enter.")
        return
    }

    setPinErrorMessage(pinErrorMessage, null)
    setPinSubmitting(isPinSubmitting, true)

    val action = if (isSetPin) "set_pin" else "verify_pin"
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
            val response = withContext(Dispatchers.IO) { client.newCall(request).execute() }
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
                // The phone number is stored in state first and then read back for both the saved
                // preference and the notification service, so all three hold the same normalized
                // value.
                setPhoneNumber(phoneNumber, normalized)
                setPhoneNumberLocked(isPhoneNumberLocked, true)
                prefs.edit()
                    .putString("loyaltyPhoneNumber", readPhoneNumber(phoneNumber))
                    .putBoolean("loyaltyPhoneNumberLocked", true)
                    .apply()
                notificationService.updateLoyaltyPhoneNumber(readPhoneNumber(phoneNumber))
                // Clearing the mode closes the dialog, and emptying both entries keeps this PIN
                // out of the next flow.
                setPinDialogMode(pinDialogMode, null)
                setPinEntry(pinEntry, "")
                setPinEntryConfirm(pinEntryConfirm, "")
            } else {
                // A lock takes precedence over any attempts count in the same reply. Only a value
                // above zero counts as locked, so a missing or zero "locked_until" falls through.
                val lockedUntil = json.optLong("locked_until", 0L)
                if (lockedUntil > 0L) {
                    setPinErrorMessage(
                        pinErrorMessage,
                        "Too many incorrect attempts. This account is locked. Please try again later or contact the establishment."
                    )
                } else if (json.has("attempts_remaining")) {
                    // The suffix gives "1 attempt remaining" but "2 attempts remaining" and "0
                    // attempts remaining".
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
            // Runs on every path, including the early return for an empty body, so the submit
            // control is always re-enabled.
            setPinSubmitting(isPinSubmitting, false)
        }
    }
}
