/*
 * Loads a JSON configuration from a primary endpoint, falling back to a backup, and publishes the
 * resulting flags and settings as Compose state for the UI to observe. checkLicense drives the
 * flow: it clears four feature flags, waits up to 30 seconds for a network, lets fetchWithRetry
 * try each server up to three times, and hands a 200 body to parseResponse, which writes every
 * value on the main dispatcher. Values under a nested "entitlements" object are applied after the
 * top-level ones, so they win when both are present. connectionStatus and hasNetworkError track
 * progress and failure along the way. After parsing, the host of the notification SSE URL is
 * probed at /health, and the result is only logged.
 */
package com.talvetix.v2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Fetches runtime feature flags from the backend server.
 * Supports primary + backup URL with automatic failover.
 */
class EntitlementManager(val context: Context) {

    // Feature flags
    val isSelfieEnabled = mutableStateOf(false)
    /**
     * Set from the top-level "myBuddiesEnabled" key; the nested entitlements object overrides it
     * only when that object carries the same key.
     */
    val isMyBuddiesEnabled = mutableStateOf(false)  // My Buddies feature
    /**
     * Stays null until a response carries a whatsNew object; a response without one leaves the
     * previous value in place.
     */
    val whatsNew = mutableStateOf<WhatsNew?>(null)  // What's New popup data
    /**
     * Cleared by checkLicense before each fetch, like selfie, merch and loyalty. When a nested
     * entitlements object exists, it is also reset to false if that object lacks the key.
     */
    val isTriviaEnabled = mutableStateOf(false)
    val isMerchEnabled = mutableStateOf(false)
    val isLoyaltyEnabled = mutableStateOf(false)
    /**
     * Not cleared by checkLicense, so after a failed fetch it keeps the value from the last
     * successful parse; the same holds for staff, My Buddies and Buddies TV.
     */
    val isEventsEnabled = mutableStateOf(false)
    val isStaffEnabled = mutableStateOf(false)
    val isBuddiesTVEnabled = mutableStateOf(false)  // Buddies TV feature
    /**
     * Declared with 'by', so callers read and assign a plain Boolean while Compose still tracks
     * it. Both tier flags come only from top-level keys and are overwritten on every successful
     * parse.
     */
    var hasBetaAccess by mutableStateOf(false)  // community tier flags
    var hasGoldEntitlement by mutableStateOf(false)
    
    // Configuration
    val establishmentAddress = mutableStateOf("100 Example Ave, Springfield")
    /**
     * Null until a response includes establishmentLat. A response without the key keeps the
     * previous coordinates, and getDouble throws if the value is present but not numeric.
     */
    val establishmentLat = mutableStateOf<Double?>(null)
    val establishmentLng = mutableStateOf<Double?>(null)
    /**
     * Overwritten by every successful response; a missing key restores 50 rather than keeping the
     * previous value.
     */
    val redeemPointValue = mutableStateOf(50)
    val checkinPointValue = mutableStateOf(1)  // Points per check-in
    /**
     * Replaced as a whole whenever the response has a debugPhoneNumbers array, so an empty array
     * yields an empty list.
     */
    val debugPhoneNumbers = mutableStateOf(listOf("5550100001", "5550100002"))
    /**
     * Cleared at the start of each checkLicense call and set only after every attempt on both
     * servers has failed.
     */
    val hasNetworkError = mutableStateOf(false)
    
    // Loyalty check-in configuration (from API)
    val checkInFrequency = mutableStateOf(86400)  // seconds between check-ins (default 1/day)
    val checkInRadiusMeters = mutableStateOf(60.0)  // meters radius for GPS check-in
    val loyaltyValueMultiplier = mutableStateOf(1.0)  // dollars per point
    val loyaltyMaxPoints = mutableStateOf(20)  // max points for a check-in
    val loyaltyTermsURL = mutableStateOf("https://venue.example/loyalty")
    
    // API URLs from server
    val staffJsonUrl = mutableStateOf("")
    val eventsUrl = mutableStateOf("")
    
    // Trivia SSE (Server-Sent Events) endpoint from server
    val triviaSSEUrl = mutableStateOf("")  // From API: "triviaSSEUrl": "https://..."
    /**
     * After parsing, only its protocol and host are combined into a /health URL and pinged.
     */
    val notificationSSEUrl = mutableStateOf("")  // Notification SSE URL (its host is health-checked)
    val enhancedNotificationSSEBaseUrl = mutableStateOf("")  // Enhanced SSE for notifications
    val enhancedNotificationSSEGlobalEndpoint = mutableStateOf("/global")
    /**
     * The {deviceId} token is stored literally; this class never substitutes it.
     */
    val enhancedNotificationSSEDeviceEndpoint = mutableStateOf("/device/{deviceId}")
    val enhancedTriviaSSEBaseUrl = mutableStateOf("")  // Enhanced SSE for trivia
    val enhancedTriviaSSEGlobalEndpoint = mutableStateOf("/global")
    val enhancedTriviaSSEDeviceEndpoint = mutableStateOf("/device/{deviceId}")
    
    // Trivia incorrect vibration (controlled by API)
    val triviaIncorrectVibrationEnabled = mutableStateOf(true)
    
    // Global Debug Mode (controlled by API)
    val debugModeEnabled = mutableStateOf(false)
    
    // Trivia API (separate from check_entitlements - for trivia-specific calls)
    val triviaAPIBaseUrl = mutableStateOf("")
    /**
     * Endpoint paths are replaced only when triviaAPI has an endpoints object, and each key
     * missing inside that object falls back to its default path.
     */
    val triviaAPIRegisterEndpoint = mutableStateOf("/register")
    val triviaAPIAnswerEndpoint = mutableStateOf("/answer")
    val triviaAPIJoinTeamEndpoint = mutableStateOf("/join_team")
    
    // Join Team feature (controlled by API)
    val triviaJoinTeamEnabled = mutableStateOf(false)
    /**
     * Changes only when triviaAPI contains a join_team object.
     */
    val triviaJoinTeamMaxSize = mutableStateOf(8)  // Max team size (backend may override)
    
    // Connection status for UI
    val connectionStatus = mutableStateOf<ConnectionStatus>(ConnectionStatus.Idle)

    /**
     * States reported while checkLicense runs. Connecting carries the attempt number (1 to 3) and
     * the label "primary" or "backup". WaitingForNetwork appears only when no internet-capable
     * network exists at the start. Each call ends in Connected or Failed, and Idle is only the
     * initial value.
     */
    sealed class ConnectionStatus {
        object Idle : ConnectionStatus()
        data class Connecting(val attempt: Int, val server: String) : ConnectionStatus()
        object Connected : ConnectionStatus()
        object WaitingForNetwork : ConnectionStatus()
        object Failed : ConnectionStatus()
    }

    // check_entitlements.php endpoints: primary first, backup for failover.
    private val primaryURL = AppConfig.api("check_entitlements.php")
    private val backupURL = AppConfig.backup("check_entitlements.php")
    /**
     * Attempts per server. A complete failure therefore costs up to six requests and four 2-second
     * pauses.
     */
    private val maxRetries = 3

    /**
     * Wait for network connectivity
     */
    private suspend fun waitForNetwork(): Boolean {
        // Returns true at once when the active network reports internet capability. A null active
        // network gives null capabilities and falls through to the waiting path.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)
        
        if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
            return true
        }
        
        println("📶 No network available, waiting...")
        // connectionStatus is Compose state, so it is written on the main dispatcher.
        withContext(Dispatchers.Main) {
            connectionStatus.value = ConnectionStatus.WaitingForNetwork
        }
        
        // Gives up after 30000 ms. withTimeoutOrNull then yields null, and the == true comparison
        // turns that into false.
        return withTimeoutOrNull(30000) {
            // Suspend until the system reports an available default network
            suspendCancellableCoroutine<Boolean> { cont ->
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Unregisters on the first callback so the continuation is resumed once;
                        // runCatching ignores a callback that was already removed.
                        runCatching { cm.unregisterNetworkCallback(this) }
                        // The isActive check prevents resuming a continuation that the timeout has
                        // already cancelled.
                        if (cont.isActive) cont.resume(true)
                    }
                }
                // Listens to the default network. If one already exists, the system delivers
                // onAvailable soon after registration.
                cm.registerDefaultNetworkCallback(callback)
                // Unregisters when the timeout cancels the wait, so the callback does not outlive
                // this call.
                cont.invokeOnCancellation { runCatching { cm.unregisterNetworkCallback(callback) } }
            }
        } == true
    }

    /**
     * Fetch entitlements from API and update state.
     */
    suspend fun checkLicense() {
        // Clears the error and four feature flags before fetching, so observers see them off while
        // the check is in progress. Events, staff, buddies and configuration values keep their old
        // values.
        withContext(Dispatchers.Main) {
            hasNetworkError.value = false
            isSelfieEnabled.value = false
            isTriviaEnabled.value = false
            isMerchEnabled.value = false
            isLoyaltyEnabled.value = false
        }
        
        // Its Boolean result does not gate the fetch. After a 30-second wait without a network,
        // the fetch still runs, and its retries decide success or failure.
        waitForNetwork()
        
        val response = fetchWithRetry()
        
        if (response != null) {
            withContext(Dispatchers.Main) {
                connectionStatus.value = ConnectionStatus.Connected
            }
            // Status becomes Connected as soon as a 200 body arrives, before its JSON is parsed. A
            // parse exception propagates to the caller of checkLicense.
            parseResponse(response)  // parseResponse will log the entitlements
        } else {
            withContext(Dispatchers.Main) {
                // Reached only after all six attempts have returned null.
                connectionStatus.value = ConnectionStatus.Failed
                hasNetworkError.value = true
            }
        }
    }

    /**
     * Fetch entitlements with retry logic
     */
    private suspend fun fetchWithRetry(): String? {
        // Order matters: all primary attempts are used up before the backup is tried.
        val servers = listOf(
            Pair(primaryURL, "primary"),
            Pair(backupURL, "backup")
        )
        
        for ((serverUrl, serverName) in servers) {
            // Example with both servers down: primary attempts 1, 2 and 3 run with 2-second pauses
            // after 1 and 2. Backup attempts 1, 2 and 3 follow the same way, and then the function
            // returns null.
            for (attempt in 1..maxRetries) {
                withContext(Dispatchers.Main) {
                    connectionStatus.value = ConnectionStatus.Connecting(attempt, serverName)
                }
                println("🔌 [API] Testing ${serverName}: $serverUrl (attempt $attempt/$maxRetries)")
                
                val startTime = System.currentTimeMillis()
                // Assigned inside the IO block so the log can report a non-200 code. It stays -1
                // if the connection fails before a status is read.
                var statusCode: Int = -1
                
                try {
                    val result = withContext(Dispatchers.IO) {
                        // Runs on the IO dispatcher. Reading responseCode performs the request and
                        // blocks until the response headers arrive.
                        val connection = URL(serverUrl).openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        statusCode = connection.responseCode
                        // Only HTTP 200 returns a body. Any other code, including other 2xx codes,
                        // counts as a failed attempt.
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            connection.inputStream.bufferedReader().use { it.readText() }
                        } else null
                    }
                    
                    if (result != null) {
                        val responseTime = System.currentTimeMillis() - startTime
                        println("✅ [API] $serverName OK (200, ${responseTime}ms)")
                        // Returns from the whole function, skipping the remaining attempts and the
                        // backup server.
                        return result
                    }
                    
                    val responseTime = System.currentTimeMillis() - startTime
                    println("⚠️ [API] $serverName returned $statusCode (${responseTime}ms)")
                } catch (e: Exception) {
                    // Exceptions such as unknown hosts, timeouts or a malformed URL are logged and
                    // retried just like a bad status.
                    println("⚠️ [API] $serverName attempt $attempt failed (${System.currentTimeMillis() - startTime}ms): ${e.message}")
                }
                
                // No pause follows the last attempt on a server, so switching to the backup is
                // immediate.
                if (attempt < maxRetries) {
                    delay(2000)
                }
            }
            println("❌ All $maxRetries attempts to $serverName server failed")
        }
        
        println("❌ All servers unreachable")
        return null
    }

    /**
     * Builds a WhatsNew with defaults for missing fields: id 0, disabled, empty title and no
     * bullets. requiredVersion and requiredBuild stay null unless their keys exist, which keeps
     * absence distinct from a present value. A present but non-numeric requiredBuild becomes 0
     * through optInt.
     */
    private fun parseWhatsNew(wn: JSONObject): WhatsNew {
        val bullets = mutableListOf<String>()
        wn.optJSONArray("bullets")?.let { arr ->
            for (i in 0 until arr.length()) bullets.add(arr.getString(i))
        }
        return WhatsNew(
            id = wn.optInt("id", 0),
            enabled = wn.optBoolean("enabled", false),
            title = wn.optString("title", ""),
            bullets = bullets,
            requiredVersion = if (wn.has("requiredVersion")) wn.optString("requiredVersion") else null,
            requiredBuild = if (wn.has("requiredBuild")) wn.optInt("requiredBuild") else null,
        )
    }

    /**
     * Ping a health URL; returns whether it answered with 200 and the elapsed time in ms.
     */
    private suspend fun pingHealth(urlString: String): Pair<Boolean, Long> = withContext(Dispatchers.IO) {
        // Times the request from before the connection opens until after disconnect. Any
        // exception, including a malformed URL, is reported as unreachable instead of being
        // thrown.
        val startTime = System.currentTimeMillis()
        val reachable = try {
            val connection = URL(urlString).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            val code = connection.responseCode
            connection.disconnect()
            // Only 200 counts as reachable; redirects and other 2xx codes do not.
            code == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            false
        }
        Pair(reachable, System.currentTimeMillis() - startTime)
    }

    /**
     * Parse the JSON response and update entitlements
     */
    private suspend fun parseResponse(response: String) {
        // Throws JSONException if the body is not a JSON object. That happens before any state is
        // written, so the flags stay as checkLicense cleared them.
        val json = JSONObject(response)
        
        // All state writes happen in one main-dispatcher block that never suspends, so no other
        // main-thread work runs between them.
        withContext(Dispatchers.Main) {
            // Every top-level flag is overwritten, so a key missing from the response turns its
            // feature off.
            isSelfieEnabled.value = json.optBoolean("selfieEnabled", false)
            isTriviaEnabled.value = json.optBoolean("triviaEnabled", false)
            isMerchEnabled.value = json.optBoolean("merchEnabled", false)
            isLoyaltyEnabled.value = json.optBoolean("loyaltyEnabled", false)
            isEventsEnabled.value = json.optBoolean("eventsEnabled", false)
            isStaffEnabled.value = json.optBoolean("staffEnabled", false)
            isMyBuddiesEnabled.value = json.optBoolean("myBuddiesEnabled", false)
            isBuddiesTVEnabled.value = json.optBoolean("buddiesTvEnabled", false)
            hasBetaAccess = json.optBoolean("betaAccess", false)
            hasGoldEntitlement = json.optBoolean("goldEntitlement", false)

            // What's New popup — top-level key or nested under entitlements
            json.optJSONObject("whatsNew")?.let { wn -> whatsNew.value = parseWhatsNew(wn) }

            // Configuration values
            redeemPointValue.value = json.optInt("redeemPointValue", 50)
            checkinPointValue.value = json.optInt("checkinPointValue", 1)  // Points per check-in
            // A missing key restores the built-in default address.
            establishmentAddress.value = json.optString("address", "100 Example Ave, Springfield")
            
            // Establishment coordinates
            if (json.has("establishmentLat")) {
                // getDouble accepts a number or a numeric string and throws otherwise.
                establishmentLat.value = json.getDouble("establishmentLat")
            }
            if (json.has("establishmentLng")) {
                establishmentLng.value = json.getDouble("establishmentLng")
            }
            
            // Loyalty check-in configuration
            checkInFrequency.value = json.optInt("checkInFrequency", 86400)  // Default 1/day
            checkInRadiusMeters.value = json.optDouble("checkInRadiusMeters", 60.0)  // Default 60m
            loyaltyValueMultiplier.value = json.optDouble("loyaltyValueMultiplier", 1.0)  // Default $1/point
            loyaltyMaxPoints.value = json.optInt("loyaltyMaxPoints", 20)  // Default max 20 points
            loyaltyTermsURL.value = json.optString("loyaltyTermsURL", "https://venue.example/loyalty")
            
            // Staff and events URLs for API calls
            staffJsonUrl.value = json.optString("staffJsonUrl", "")
            eventsUrl.value = json.optString("eventsUrl", "")
            
            // Debug phone numbers
            if (json.has("debugPhoneNumbers")) {
                // getJSONArray throws if the key holds something other than an array.
                val debugArray = json.getJSONArray("debugPhoneNumbers")
                val phones = mutableListOf<String>()
                for (i in 0 until debugArray.length()) {
                    phones.add(debugArray.getString(i))
                }
                debugPhoneNumbers.value = phones
            }
            
            // Trivia SSE (Server-Sent Events) URL for real-time push updates
            if (json.has("triviaSSEUrl")) {
                // Kept unchanged when the key is absent, unlike staffJsonUrl and eventsUrl, which
                // reset to empty.
                triviaSSEUrl.value = json.getString("triviaSSEUrl")
            }
            
            // Notification SSE URL
            if (json.has("notificationSSEUrl")) {
                notificationSSEUrl.value = json.getString("notificationSSEUrl")
            }
            
            // Global debug mode flag (controlled by API)
            if (json.has("debugModeEnabled")) {
                // getBoolean throws for a value that is neither a boolean nor a boolean string.
                debugModeEnabled.value = json.getBoolean("debugModeEnabled")
            }
            
            // Trivia incorrect vibration (controlled by API)
            if (json.has("triviaIncorrectVibrationEnabled")) {
                triviaIncorrectVibrationEnabled.value = json.getBoolean("triviaIncorrectVibrationEnabled")
            }
            
            // Trivia API (separate from entitlements)
            if (json.has("triviaAPI")) {
                // The base URL resets to empty if triviaAPI lacks baseUrl, but endpoints and
                // join-team settings change only when their own sub-objects exist.
                val triviaAPI = json.getJSONObject("triviaAPI")
                triviaAPIBaseUrl.value = triviaAPI.optString("baseUrl", "")
                if (triviaAPI.has("endpoints")) {
                    val endpoints = triviaAPI.getJSONObject("endpoints")
                    triviaAPIRegisterEndpoint.value = endpoints.optString("register", "/register")
                    triviaAPIAnswerEndpoint.value = endpoints.optString("answer", "/answer")
                    triviaAPIJoinTeamEndpoint.value = endpoints.optString("join_team", "/join_team")
                }
                // Join Team config
                if (triviaAPI.has("join_team")) {
                    val jt = triviaAPI.getJSONObject("join_team")
                    triviaJoinTeamEnabled.value = jt.optBoolean("enabled", false)
                    // For example, join_team {"enabled": true} without max_team_size sets the size
                    // back to 8.
                    triviaJoinTeamMaxSize.value = jt.optInt("max_team_size", 8)
                }
            }
            
            // Enhanced Notification SSE
            if (json.has("enhancedNotificationSSE")) {
                // Parsed the same way again under entitlements below, where a nested copy replaces
                // these values.
                val enhancedSSE = json.getJSONObject("enhancedNotificationSSE")
                enhancedNotificationSSEBaseUrl.value = enhancedSSE.optString("baseUrl", "")
                if (enhancedSSE.has("endpoints")) {
                    val endpoints = enhancedSSE.getJSONObject("endpoints")
                    enhancedNotificationSSEGlobalEndpoint.value = endpoints.optString("global", "/global")
                    enhancedNotificationSSEDeviceEndpoint.value = endpoints.optString("device", "/device/{deviceId}")
                }
            }
            
            // Enhanced Trivia SSE (for trivia updates)
            if (json.has("enhancedTriviaSSE")) {
                val enhancedSSE = json.getJSONObject("enhancedTriviaSSE")
                enhancedTriviaSSEBaseUrl.value = enhancedSSE.optString("baseUrl", "")
                if (enhancedSSE.has("endpoints")) {
                    val endpoints = enhancedSSE.getJSONObject("endpoints")
                    enhancedTriviaSSEGlobalEndpoint.value = endpoints.optString("global", "/global")
                    enhancedTriviaSSEDeviceEndpoint.value = endpoints.optString("device", "/device/{deviceId}")
                }
            }
            
            // Also check nested entitlements (these override top-level values)
            if (json.has("entitlements")) {
                // Runs after every top-level assignment, so each value set here overrides its
                // top-level counterpart.
                val entitlements = json.getJSONObject("entitlements")
                // These four are assigned unconditionally, so an entitlements object without
                // "selfie" turns selfie off even if the top level enabled it. The nested keys
                // differ from the top-level ones, for example "selfie" versus "selfieEnabled".
                isSelfieEnabled.value = entitlements.optBoolean("selfie", false)
                isTriviaEnabled.value = entitlements.optBoolean("trivia", false)
                isMerchEnabled.value = entitlements.optBoolean("merch", false)
                isLoyaltyEnabled.value = entitlements.optBoolean("loyaltyEnabled", false)
                // MyBuddies + WhatsNew — inside entitlements
                if (entitlements.has("myBuddiesEnabled")) {
                    // Guarded by has(), so a missing key here keeps the top-level value.
                    isMyBuddiesEnabled.value = entitlements.optBoolean("myBuddiesEnabled", false)
                }
                entitlements.optJSONObject("whatsNew")?.let { wn -> whatsNew.value = parseWhatsNew(wn) }
                

                // Configuration from entitlements nested
                if (entitlements.has("address")) {
                    establishmentAddress.value = entitlements.optString("address", "100 Example Ave, Springfield")
                }
                if (entitlements.has("redeemPointValue")) {
                    redeemPointValue.value = entitlements.optInt("redeemPointValue", 50)
                }
                if (entitlements.has("checkinPointValue")) {
                    checkinPointValue.value = entitlements.optInt("checkinPointValue", 10)
                }
                
                // Trivia SSE URL from entitlements
                if (entitlements.has("triviaSSEUrl")) {
                    // Both locations are read, and the nested one wins when both are present.
                    triviaSSEUrl.value = entitlements.getString("triviaSSEUrl")
                }
                
                // Notification SSE URL from entitlements
                if (entitlements.has("notificationSSEUrl")) {
                    notificationSSEUrl.value = entitlements.getString("notificationSSEUrl")
                }
                
                // Global debug mode from entitlements
                if (entitlements.has("debugModeEnabled")) {
                    debugModeEnabled.value = entitlements.getBoolean("debugModeEnabled")
                }
                
                // Trivia incorrect vibration from entitlements
                if (entitlements.has("triviaIncorrectVibrationEnabled")) {
                    triviaIncorrectVibrationEnabled.value = entitlements.getBoolean("triviaIncorrectVibrationEnabled")
                }
                
                // Enhanced Notification SSE from entitlements
                if (entitlements.has("enhancedNotificationSSE")) {
                    // Same shape as the top-level block. Its baseUrl resets to empty if this
                    // nested copy omits it.
                    val enhancedSSE = entitlements.getJSONObject("enhancedNotificationSSE")
                    enhancedNotificationSSEBaseUrl.value = enhancedSSE.optString("baseUrl", "")
                    if (enhancedSSE.has("endpoints")) {
                        val endpoints = enhancedSSE.getJSONObject("endpoints")
                        enhancedNotificationSSEGlobalEndpoint.value = endpoints.optString("global", "/global")
                        enhancedNotificationSSEDeviceEndpoint.value = endpoints.optString("device", "/device/{deviceId}")
                    }
                }
                
                // Enhanced Trivia SSE from entitlements
                if (entitlements.has("enhancedTriviaSSE")) {
                    val enhancedSSE = entitlements.getJSONObject("enhancedTriviaSSE")
                    enhancedTriviaSSEBaseUrl.value = enhancedSSE.optString("baseUrl", "")
                    if (enhancedSSE.has("endpoints")) {
                        val endpoints = enhancedSSE.getJSONObject("endpoints")
                        enhancedTriviaSSEGlobalEndpoint.value = endpoints.optString("global", "/global")
                        enhancedTriviaSSEDeviceEndpoint.value = endpoints.optString("device", "/device/{deviceId}")
                    }
                }
            }
            
            // 🎫 ENTITLEMENTS SUMMARY (on successful parse)
            println("""
                ┌─── Entitlements Loaded ───────────────────────
                │ Features: selfie=${isSelfieEnabled.value} loyalty=${isLoyaltyEnabled.value} trivia=${isTriviaEnabled.value} events=${isEventsEnabled.value} staff=${isStaffEnabled.value} merch=${isMerchEnabled.value}
                │ Loyalty:  ${checkinPointValue.value}pt/checkin, $${loyaltyValueMultiplier.value}/pt, max=${loyaltyMaxPoints.value}, cooldown=${checkInFrequency.value}s
                │ SSE:      trivia=${enhancedTriviaSSEBaseUrl.value.ifEmpty { "none" }} notify=${notificationSSEUrl.value.ifEmpty { "none" }}
                │ Trivia:   api=${triviaAPIBaseUrl.value.ifEmpty { "none" }}
                │ URLs:     events=${eventsUrl.value.ifEmpty { "none" }} staff=${staffJsonUrl.value.ifEmpty { "none" }}
                │ Debug:    mode=${debugModeEnabled.value} phones=${debugPhoneNumbers.value.size}
                └───────────────────────────────────────────────
            """.trimIndent())
        }
        
        // 🔥 Test SSE connectivity after entitlements are loaded
        val sseUrl = notificationSSEUrl.value
        
        // Both start with the values for the unconfigured case and are replaced only when a
        // notification SSE URL is set.
        var sseStatus = "skipped (not configured)"
        var sseHealthUrl = "n/a"
        if (sseUrl.isNotEmpty()) {
            try {
                // A malformed URL throws here and is reported as an error status instead of
                // failing the whole parse.
                val uri = URL(sseUrl)
                // Keeps only protocol and host, so any port or path in the SSE URL is dropped and
                // the probe goes to /health on the default port.
                sseHealthUrl = "${uri.protocol}://${uri.host}/health"
                println("🔌 [SSE] Testing Notifications: $sseHealthUrl")
                // The result only feeds the log; no state is updated from this health check.
                val (reachable, responseTime) = pingHealth(sseHealthUrl)
                sseStatus = if (reachable) "✅ reachable (${responseTime}ms)" else "❌ unreachable (${responseTime}ms)"
                println("${if (reachable) "✅" else "❌"} [SSE] Notifications ${if (reachable) "reachable" else "unreachable"} (${responseTime}ms)")
            } catch (e: Exception) {
                sseStatus = "error: ${e.message}"
            }
        }
        
        // The API line always reads connected because parseResponse is reached only after a 200
        // response.
        println("""
            ┌─── Connection Flow → CONNECTED ───────────────
            │ Front door: https://api.example
            │ 1. API (check_entitlements): ✅ connected
            │ 2. Notifications SSE (/health): $sseStatus
            │    $sseHealthUrl
            └───────────────────────────────────────────────
        """.trimIndent())
    }
}
