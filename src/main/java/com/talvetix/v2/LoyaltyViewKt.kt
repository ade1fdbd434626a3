package com.talvetix.v2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Composable
private fun LoyaltyView(
    entitlementManager: EntitlementManager,
    loyaltyEarningRate: Double,
    loyaltyValueMultiplier: Double,
    modifier: Modifier = Modifier
) {
    val httpClient = remember { OkHttpClient() }
    val scope = rememberCoroutineScope()
    val discordUrl =
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when {
            entitlementManager.hasBetaAccess -> "https://community.example/beta"
            entitlementManager.hasGoldEntitlement -> "https://community.example/gold"
            else -> "https://community.example/main"
        }
    val loyaltyBalanceUrl = ServerConfig.serverUrl("loyalty/balance", entitlementManager)
    val loyaltyRedeemUrl = ServerConfig.serverUrl("points", entitlementManager)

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
    val resultMessage = remember { mutableStateOf("") }

    val verifyRequest = Request.Builder()
        .url("$loyaltyBalanceUrl?phone_number=${URLEncoder.encode(phoneNumber.value, "UTF-8")}")
        .get()
        .build()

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
                        val balanceResponse = phoneCheckJson.optInt("balance", -1)

                        isEnrolled.value = postwayOptIn
                        isPostwayOptedIn.value = postwayNotifications
                        phoneVerified.value = true

                        if (shouldAutoBalanceCheck.value && postwayOptIn) {
                            balance.value = balanceResponse
                            lastBalanceCheck.value = currentDateTimeString()
                            shouldAutoBalanceCheck.value = false
                        }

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

    val checkBalance = {
        if (phoneNumber.value.isNotEmpty()) {
            isCheckingBalance.value = true
            balance.value = null

            val balanceRequest = Request.Builder()
                .url("$loyaltyBalanceUrl?phone_number=${URLEncoder.encode(phoneNumber.value, "UTF-8")}")
                .get()
                .build()

            scope.launch {
                try {
                    val response = withContext(Dispatchers.IO) { httpClient.newCall(balanceRequest).execute() }

                    response.body?.string()?.let { body ->
                        val json = JSONObject(body)
                        if (json.optBoolean("success", false)) {
                            balance.value = json.optInt("balance", 0)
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

    val redeemAction = {
        if (!phoneVerified.value || phoneNumber.value.isEmpty()) {
            resultMessage.value = "Phone number required for redemption."
            showResultAlert.value = true
        } else {
            val pointsToRedeem = redeemAmount.value.toIntOrNull() ?: 0
            val isAmountValid = pointsToRedeem > 0 && pointsToRedeem <= (balance.value ?: 0)

            if (!isAmountValid) {
                resultMessage.value = "Please enter a valid amount (1 to ${balance.value ?: 0} points)."
                showResultAlert.value = true
            } else {
                isRedeeming.value = true

                val redeemJson = JSONObject().apply {
                    put("phone_number", phoneNumber.value)
                    put("points_to_redeem", pointsToRedeem)
                    put("timestamp", System.currentTimeMillis() / 1000)
                }

                val redeemBody = redeemJson.toString().toRequestBody("application/json".toMediaType())
                val redeemRequest = Request.Builder()
                    .url(loyaltyRedeemUrl)
                    .put(redeemBody)
                    .build()

                scope.launch {
                    try {
                        val response = withContext(Dispatchers.IO) { httpClient.newCall(redeemRequest).execute() }

                        response.body?.string()?.let { body ->
                            val json = JSONObject(body)
                            if (json.optBoolean("success", false)) {
                                val responseBalance = json.optInt("balance", -1)
                                if (responseBalance >= 0) {
                                    balance.value = responseBalance
                                }
                                val dollarValue = json.optDouble(
                                    "dollar_value",
                                    pointsToRedeem * entitlementManager.loyaltyValueMultiplier.value.toDouble()
                                )
                                resultMessage.value =
                                    "Redemption Complete!\n\nPoints Redeemed: $pointsToRedeem\nDollar Value: $${String.format("%.0f", dollarValue)}\nNew Balance: ${balance.value ?: 0} points"
                                redeemAmount.value = ""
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
        return if (digits.length == 11 && digits.startsWith("1")) digits.drop(1) else digits
    }
}
