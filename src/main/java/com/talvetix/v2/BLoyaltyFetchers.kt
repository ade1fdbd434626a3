/*
 * Answers the loyalty number from a one-entry cache kept in two shared fields, or else queries the
 * balance endpoint in a main-dispatcher coroutine, updates the cache on success and reports
 * through onResult either way.
 */
package com.talvetix.v2

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Fetches the saved loyalty number's record from the loyalty server (the balance endpoint), at
 * most once per staleSeconds; a fresh earlier answer is given back without a request.
 */
object BLoyaltyFetchers {
    /**
     * SupervisorJob keeps one failed request from cancelling the others, and Dispatchers.Main runs
     * onResult on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var lastFetchMs = 0L
    private var lastNumber: String? = null

    fun fetchLoyaltyIfNeeded(staleSeconds: Long, onResult: (Result<String>) -> Unit) {
        val cached = lastNumber
        // Example: with staleSeconds 60 and a fetch 30 000 ms ago, 30 000 < 60 000, so the cache
        // answers; with 0 the bound is 0 and a request is made.
        if (cached != null && System.currentTimeMillis() - lastFetchMs < staleSeconds * 1000) {
            onResult(Result.success(cached))
            return
        }
        val phone = PrefsHelper.getMemberCodeNow()
        scope.launch {
            val url = "${AppConfig.api("loyalty/balance")}?phone_number=${URLEncoder.encode(phone, "UTF-8")}"
            val reply = BuddyApi.getJson(url)
            if (reply != null && reply.optBoolean("success", false)) {
                // Falls back to the number that was sent when the reply has no phone_number.
                val number = reply.optString("phone_number", phone)
                lastNumber = number
                lastFetchMs = System.currentTimeMillis()
                onResult(Result.success(number))
            } else {
                onResult(Result.failure(IllegalStateException(reply?.optString("message") ?: "Loyalty server unreachable")))
            }
        }
    }
}
