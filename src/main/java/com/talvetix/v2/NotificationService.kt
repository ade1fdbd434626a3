package com.talvetix.v2

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Listens to the global, device and loyalty SSE streams and shows notifications
 * as in-app banners or system notifications depending on the app state.
 */
class NotificationService(
    private val application: Application,
    private val entitlementManager: EntitlementManager,
    phoneNumber: String = ""
) : DefaultLifecycleObserver {

    /**
     * Read from the IO threads that run the SSE readers, so writes made from the UI must be
     * visible there. processSSEData drops a buddy_message whose from_id equals either value.
     */
    companion object {
        @Volatile
        var activeBuddyChatId: Int = 0
        @Volatile
        var selfBuddyId: Int = 0

        // Named apart on the JVM from the properties' own setters.
        @JvmName("updateActiveBuddyChatId")
        fun setActiveBuddyChatId(id: Int) { activeBuddyChatId = id }
        @JvmName("updateSelfBuddyId")
        fun setSelfBuddyId(id: Int) { selfBuddyId = id }
    }

    // Current notification state
    val currentNotification = mutableStateOf<NotificationMessage?>(null)
    /**
     * Only the global stream writes isConnected and connectionStatus. Device and loyalty failures
     * never change them.
     */
    val isConnected = mutableStateOf(false)
    val connectionStatus = mutableStateOf("Disconnected")

    // App state tracking
    val appState = mutableStateOf(AppState.ACTIVE)

    // SSE connection
    private var sseJob: Job? = null
    private var deviceSSEJob: Job? = null  // For device-specific notifications
    private var loyaltySSEJob: Job? = null  // For loyalty-specific notifications
    /**
     * Set by startSSEConnection to the full global URL, for example base + "/global", not to the
     * bare legacy base, so it is compared with buildGlobalUrl().
     */
    private var lastUsedUrl = ""
    private var currentPhoneNumber = ""  // Store current phone number for device notifications
    private var currentLoyaltyPhoneNumber = ""  // Store loyalty phone number for loyalty notifications

    // Scope for coroutines
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // System notification manager
    val systemNotificationManager = SystemNotificationManager(application)

    // Auto-dismiss timer for in-app notifications
    private var dismissTimer: Job? = null

    /**
     * currentPhoneNumber must be assigned before startDeviceSpecificSSEConnection, which returns
     * early on an empty number. The constructor must run on the main thread because
     * ProcessLifecycleOwner's registry rejects addObserver from other threads.
     */
    init {
        // Initialize with current phone number if available
        currentPhoneNumber = phoneNumber
        setupAppStateTracking()
        setupURLChangeMonitoring()
        startSSEConnection()
        startDeviceSpecificSSEConnection()
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    private fun setupAppStateTracking() {
        // Use ProcessLifecycleOwner for better app state detection
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * In the foreground the in-process SSE jobs deliver, so the background service is stopped and
     * the badge count reset.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        appState.value = AppState.ACTIVE
        println("📱 App state: Active (will show in-app banners)")
        stopForegroundService()
        // Streams stopped by onStop start again; a running global stream means none were stopped.
        if (sseJob == null) {
            startSSEConnection()
            startDeviceSpecificSSEConnection()
            startLoyaltySSEConnection()
        }
        systemNotificationManager.clearBadge()
    }

    /**
     * Keeps the streams alive through SSEForegroundService while the process is in the background;
     * the in-process jobs stop meanwhile, so each event is shown once.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        appState.value = AppState.BACKGROUND
        println("📱 App state: Background (will show system notifications)")
        sseJob?.cancel()
        sseJob = null
        deviceSSEJob?.cancel()
        loyaltySSEJob?.cancel()
        startOrUpdateForegroundService()
    }

    /**
     * Build the global SSE URL from the enhanced or legacy configuration.
     */
    private fun buildGlobalUrl(): String {
        // The enhanced configuration wins whenever its base URL is set. An empty result means no
        // SSE configuration at all.
        return when {
            entitlementManager.enhancedNotificationSSEBaseUrl.value.isNotEmpty() ->
                entitlementManager.enhancedNotificationSSEBaseUrl.value +
                        entitlementManager.enhancedNotificationSSEGlobalEndpoint.value
            entitlementManager.notificationSSEUrl.value.isNotEmpty() ->
                entitlementManager.notificationSSEUrl.value + "/global"
            else -> ""
        }
    }

    /**
     * The endpoint template's "{deviceId}" is replaced with the phone. For example, endpoint
     * "/device/{deviceId}" and phone "555" give base + "/device/555". The legacy form gives legacy
     * + "/device/555".
     */
    private fun buildDeviceUrl(phone: String): String {
        if (phone.isEmpty()) return ""
        return when {
            entitlementManager.enhancedNotificationSSEBaseUrl.value.isNotEmpty() -> {
                val deviceId = entitlementManager.enhancedNotificationSSEDeviceEndpoint.value
                    .replace("{deviceId}", phone)
                entitlementManager.enhancedNotificationSSEBaseUrl.value + deviceId
            }
            entitlementManager.notificationSSEUrl.value.isNotEmpty() ->
                entitlementManager.notificationSSEUrl.value + "/device/" + phone
            else -> ""
        }
    }

    private fun buildLoyaltyUrl(): String {
        // Empty when the loyalty phone matches the trivia phone, because the device stream already
        // covers that topic.
        if (currentLoyaltyPhoneNumber.isEmpty() || currentLoyaltyPhoneNumber == currentPhoneNumber) return ""
        return buildDeviceUrl(currentLoyaltyPhoneNumber)
    }

    /**
     * Start or update the foreground service with all three SSE URLs
     * so SSE stays connected while the app is in the background.
     */
    private fun startOrUpdateForegroundService() {
        val globalUrl = buildGlobalUrl()
        // The global URL is empty only when both configurations are empty, and then the device URL
        // would be empty too. In that case nothing is started, nor in the foreground, where the
        // in-process jobs deliver.
        if (globalUrl.isEmpty() || appState.value == AppState.ACTIVE) return

        // Set before the intent is sent, so the service's first events already route into
        // processSSEData. Each call replaces the callback, and the last instance to call owns it.
        SSEForegroundService.onSSEData = { data ->
            scope.launch { processSSEData(data) }
        }

        // A running service only receives new URLs instead of being started again.
        val action = if (SSEForegroundService.isRunning) {
            "com.talvetix.v2.SSE_UPDATE_URLS"
        } else {
            "com.talvetix.v2.SSE_START"
        }
        // An empty device_url or loyalty_url extra stands for "no such stream".
        val intent = Intent(application, SSEForegroundService::class.java).apply {
            this.action = action
            putExtra("global_url", globalUrl)
            putExtra("device_url", buildDeviceUrl(currentPhoneNumber))
            putExtra("loyalty_url", buildLoyaltyUrl())
        }
        // From API 26, starting a service while in the background requires startForegroundService,
        // and the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            application.startForegroundService(intent)
        } else {
            application.startService(intent)
        }
        println("📡 Foreground service started/updated for background SSE")
    }

    private fun stopForegroundService() {
        if (SSEForegroundService.isRunning) {
            val intent = Intent(application, SSEForegroundService::class.java).apply {
                action = "com.talvetix.v2.SSE_STOP"
            }
            application.startService(intent)
        }
    }

    /**
     * Poll the SSE URL and restart connections once it is loaded or changes
     */
    private fun setupURLChangeMonitoring() {
        // Only the legacy notificationSSEUrl is polled. Both branches break, so this monitor
        // triggers at most one restart.
        scope.launch {
            // Initial delay before the first check
            delay(2000)

            while (true) {
                val currentUrl = entitlementManager.notificationSSEUrl.value

                // lastUsedUrl is still empty here only if startSSEConnection found no URL during
                // construction.
                if (currentUrl.isNotEmpty() && lastUsedUrl.isEmpty()) {
                    // First time getting URL - restart both global and device connections
                    println("🔄 DEBUG: SSE URL loaded for first time: '$currentUrl' - restarting both connections")
                    // startSSEConnection overwrites this with the full global URL.
                    lastUsedUrl = currentUrl
                    startSSEConnection() // Restart global
                    if (currentPhoneNumber.isNotEmpty()) {
                        deviceSSEJob?.cancel()
                        startDeviceSpecificSSEConnection() // Restart device-specific
                    }
                    startOrUpdateForegroundService()
                    break
                } else if (currentUrl.isNotEmpty() && buildGlobalUrl() != lastUsedUrl) {
                    // URL changed - restart all connections
                    println("🔄 DEBUG: SSE URL changed from '$lastUsedUrl' to '$currentUrl'")
                    restartSSEConnection()
                    break
                }

                // Polls every 2 seconds until a URL appears or changes.
                delay(2000)
            }
        }
    }

    /**
     * Start SSE connection for GLOBAL NOTIFICATIONS ONLY
     */
    fun startSSEConnection() {
        // Build the appropriate URL based on available data
        val sseUrl = when {
            // Use enhanced structure (baseUrl + endpoints)
            entitlementManager.enhancedNotificationSSEBaseUrl.value.isNotEmpty() -> {
                val baseUrl = entitlementManager.enhancedNotificationSSEBaseUrl.value
                val globalEndpoint = entitlementManager.enhancedNotificationSSEGlobalEndpoint.value
                baseUrl + globalEndpoint
            }
            // Fallback to legacy structure
            entitlementManager.notificationSSEUrl.value.isNotEmpty() -> {
                val baseUrl = entitlementManager.notificationSSEUrl.value
                "$baseUrl/global"
            }
            else -> ""
        }

        // Returns before cancelling, so an already running global job keeps going.
        if (sseUrl.isEmpty()) {
            updateConnectionStatus("No SSE URL configured")
            return
        }

        lastUsedUrl = sseUrl
        sseJob?.cancel()

        val globalUrl = sseUrl

        // Each pass opens a fresh connection. Any exception, including a read timeout or a non-200
        // response, ends the pass, and the loop reconnects while the job is active.
        sseJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                var connection: HttpURLConnection? = null
                try {
                    println("🌍 DEBUG: Starting GLOBAL NOTIFICATIONS SSE connection to: $globalUrl")
                    withContext(Dispatchers.Main) {
                        updateConnectionStatus("Connecting to $globalUrl...")
                    }

                    val url = URL(globalUrl)
                    connection = url.openConnection() as HttpURLConnection

                    connection.apply {
                        requestMethod = "GET"
                        setRequestProperty("Accept", "text/event-stream")
                        setRequestProperty("Cache-Control", "no-cache")
                        // 60 s to connect. A stream silent for more than 5 minutes throws
                        // SocketTimeoutException and is reopened.
                        connectTimeout = 60000
                        readTimeout = 300000 // 5 minutes
                    }

                    // Reading responseCode performs the actual connect.
                    val responseCode = connection.responseCode
                    if (responseCode == 200) {
                        withContext(Dispatchers.Main) {
                            isConnected.value = true
                            connectionStatus.value = "Connected"
                        }

                        val reader = BufferedReader(
                            InputStreamReader(connection.inputStream, Charsets.UTF_8),
                            8192
                        )

                        var line: String? = null

                        while (isActive && reader.readLine().also { line = it } != null) {
                            line?.let { sseData ->
                                println("🌍 DEBUG: GLOBAL SSE - Received line: '$sseData'")
                                // Only "data:" lines are used. "event:", "id:" and comment lines
                                // are skipped, and each data line is processed on its own.
                                // Example: data: {"message":"Hi"} gives {"message":"Hi"}.
                                if (sseData.startsWith("data:")) {
                                    val data = sseData.substring(5).trim()
                                    println("🌍 DEBUG: GLOBAL SSE - Processing data: '$data'")
                                    // Runs on the IO thread. processSSEData switches to Main only
                                    // to show the result.
                                    processSSEData(data)
                                }
                            }
                        }
                    } else {
                        throw Exception("Server responded with code: $responseCode")
                    }
                } catch (e: Exception) {
                    // No status writes after cancellation, so a restart's fresh status is not
                    // overwritten.
                    if (isActive) {
                        withContext(Dispatchers.Main) {
                            isConnected.value = false
                            connectionStatus.value = "Reconnecting..."
                        }
                    }
                } finally {
                    // Closes the stream and its socket on every way out, a cancelled restart too.
                    connection?.disconnect()
                }
            }
        }
    }

    /**
     * Start device-specific SSE connection for DEVICE SUBSCRIPTIONS
     */
    fun startDeviceSpecificSSEConnection() {
        if (currentPhoneNumber.isEmpty()) {
            println("📱 DEBUG: No phone number available for device-specific notifications")
            return
        }

        // Build device-specific URL
        val deviceUrl = when {
            entitlementManager.enhancedNotificationSSEBaseUrl.value.isNotEmpty() -> {
                val baseUrl = entitlementManager.enhancedNotificationSSEBaseUrl.value
                val deviceEndpoint = entitlementManager.enhancedNotificationSSEDeviceEndpoint.value
                    .replace("{deviceId}", currentPhoneNumber)
                baseUrl + deviceEndpoint
            }
            entitlementManager.notificationSSEUrl.value.isNotEmpty() -> {
                val baseUrl = entitlementManager.notificationSSEUrl.value
                "$baseUrl/device/$currentPhoneNumber"
            }
            else -> {
                println("📱 DEBUG: No SSE URL available for device-specific notifications")
                return
            }
        }

        println("📱 DEBUG: Starting DEVICE-SPECIFIC SSE connection to: $deviceUrl for phone: $currentPhoneNumber")

        deviceSSEJob?.cancel()
        // deviceUrl is captured once, so a phone change needs this method called again, as
        // updatePhoneNumber does.
        deviceSSEJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                var connection: HttpURLConnection? = null
                try {
                    println("📱 DEBUG: Device-specific SSE connecting for phone: $currentPhoneNumber")

                    val url = URL(deviceUrl)
                    connection = url.openConnection() as HttpURLConnection

                    connection.apply {
                        requestMethod = "GET"
                        setRequestProperty("Accept", "text/event-stream")
                        setRequestProperty("Cache-Control", "no-cache")
                        // Device and loyalty streams use 30 s to connect, half the global stream's
                        // timeout.
                        connectTimeout = 30000
                        readTimeout = 300000
                    }

                    val responseCode = connection.responseCode
                    if (responseCode == 200) {
                        println("📱 DEBUG: Device-specific SSE connected successfully for $currentPhoneNumber")

                        val reader = BufferedReader(
                            InputStreamReader(connection.inputStream, Charsets.UTF_8),
                            8192
                        )

                        var line: String? = null

                        while (isActive && reader.readLine().also { line = it } != null) {
                            line?.let { sseData ->
                                println("📱 DEBUG: DEVICE-SPECIFIC SSE - Received line for $currentPhoneNumber: '$sseData'")
                                if (sseData.startsWith("data:")) {
                                    val data = sseData.substring(5).trim()
                                    println("📱 DEBUG: DEVICE-SPECIFIC SSE - Processing data for $currentPhoneNumber: '$data'")
                                    processSSEData(data)
                                }
                            }
                        }
                    } else {
                        throw Exception("Device SSE server responded with code: $responseCode")
                    }
                } catch (e: Exception) {
                    // Reconnect on the next loop iteration while still active
                } finally {
                    connection?.disconnect()
                }
            }
        }
    }

    /**
     * Start a second SSE connection for loyalty-specific notifications.
     * Only activates when loyalty phone number differs from trivia phone number.
     */
    fun startLoyaltySSEConnection() {
        if (currentLoyaltyPhoneNumber.isEmpty()) {
            println("💳 DEBUG: No loyalty phone number available for device-specific notifications")
            return
        }

        // If loyalty phone is same as trivia phone, no need for a second connection
        if (currentLoyaltyPhoneNumber == currentPhoneNumber) {
            println("💳 DEBUG: Loyalty phone same as trivia phone, already subscribed")
            return
        }

        val loyaltyUrl = when {
            entitlementManager.enhancedNotificationSSEBaseUrl.value.isNotEmpty() -> {
                val baseUrl = entitlementManager.enhancedNotificationSSEBaseUrl.value
                val deviceEndpoint = entitlementManager.enhancedNotificationSSEDeviceEndpoint.value
                    .replace("{deviceId}", currentLoyaltyPhoneNumber)
                baseUrl + deviceEndpoint
            }
            entitlementManager.notificationSSEUrl.value.isNotEmpty() ->
                "${entitlementManager.notificationSSEUrl.value}/device/$currentLoyaltyPhoneNumber"
            else -> {
                println("💳 DEBUG: No SSE URL available for loyalty notifications")
                return
            }
        }

        println("💳 DEBUG: Starting LOYALTY SSE connection to: $loyaltyUrl")
        println("💳 DEBUG: Topic: notifications-device-$currentLoyaltyPhoneNumber")

        // Cancelled before the new job starts, so two loyalty readers never run from this method.
        loyaltySSEJob?.cancel()
        loyaltySSEJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                var connection: HttpURLConnection? = null
                try {
                    val url = URL(loyaltyUrl)
                    connection = url.openConnection() as HttpURLConnection

                    connection.apply {
                        requestMethod = "GET"
                        setRequestProperty("Accept", "text/event-stream")
                        setRequestProperty("Cache-Control", "no-cache")
                        connectTimeout = 30000
                        readTimeout = 300000
                    }

                    val responseCode = connection.responseCode
                    if (responseCode == 200) {
                        println("💳 DEBUG: Loyalty SSE connected successfully for $currentLoyaltyPhoneNumber")

                        val reader = BufferedReader(
                            InputStreamReader(connection.inputStream, Charsets.UTF_8),
                            8192
                        )

                        var line: String? = null

                        while (isActive && reader.readLine().also { line = it } != null) {
                            line?.let { sseData ->
                                if (sseData.startsWith("data:")) {
                                    val data = sseData.substring(5).trim()
                                    println("💳 DEBUG: LOYALTY SSE - Processing data for $currentLoyaltyPhoneNumber: '$data'")
                                    processSSEData(data)
                                }
                            }
                        }
                    } else {
                        throw Exception("Loyalty SSE server responded with code: $responseCode")
                    }
                } catch (e: Exception) {
                    // Reconnect on the next loop iteration while still active
                } finally {
                    connection?.disconnect()
                }
            }
        }
    }

    /**
     * Stop SSE connection
     */
    fun stopSSEConnection() {
        sseJob?.cancel()
        sseJob = null
        deviceSSEJob?.cancel()
        deviceSSEJob = null
        loyaltySSEJob?.cancel()
        loyaltySSEJob = null
        dismissTimer?.cancel()
        dismissTimer = null

        // Dispatched to Main so the Compose state is written on the main thread whatever the
        // caller's thread.
        scope.launch {
            isConnected.value = false
            connectionStatus.value = "Disconnected"
        }
    }

    /**
     * Process SSE data (supports buddy_message JSON from background and plain text notifications)
     */
    private suspend fun processSSEData(rawData: String) {
        val data = rawData.trim()

        if (data.isEmpty()) return

        var message: String
        var type: NotificationType

        try {
            // Throws for plain text, quoted strings and arrays, which then go through the
            // plain-text branch below.
            val json = JSONObject(data)

            // Suppress notification if we're already chatting with this Buddy or it's from yourself
            if (json.optString("type") == "buddy_message") {
                // A missing or non-numeric from_id gives -1 and never suppresses.
                val fromId = json.optInt("from_id", -1)
                if (fromId != -1 && (fromId == activeBuddyChatId || fromId == selfBuddyId)) {
                    return
                }
            }

            // Key precedence is message, then notification, then text. With none of them, the raw
            // JSON text is shown.
            message = if (json.has("message")) {
                json.getString("message")
            } else if (json.has("notification")) {
                json.getString("notification")
            } else if (json.has("text")) {
                json.getString("text")
            } else {
                data
            }
            // A buddy_message still passes "type" to this call and falls through to INFO.
            type = determineNotificationTypeFromJSON(json)
        } catch (e: Exception) {
            // A JSON string literal such as "Round ended" loses its quotes and is typed as WARNING
            // from "ended".
            message = if (data.startsWith("\"") && data.endsWith("\"")) {
                data.substring(1, data.length - 1)
            } else {
                data
            }
            type = determineNotificationType(message)
        }

        val notification = NotificationMessage(
            message = message,
            type = type
        )

        withContext(Dispatchers.Main) {
            showNotification(notification)
        }
    }

    /**
     * Determine notification type from message content (legacy plain text)
     */
    private fun determineNotificationType(message: String): NotificationType {
        val lowerMessage = message.lowercase()

        // The first matching group wins. "Game ended successfully" is WARNING, because "ended" is
        // tested before "success". Matching is by substring, so "beginning" counts as INFO.
        return when {
            lowerMessage.contains("locked") ||
                    lowerMessage.contains("closed") ||
                    lowerMessage.contains("ended") -> NotificationType.WARNING

            lowerMessage.contains("ready") ||
                    lowerMessage.contains("starting") ||
                    lowerMessage.contains("begin") -> NotificationType.INFO

            lowerMessage.contains("thank you") ||
                    lowerMessage.contains("completed") ||
                    lowerMessage.contains("success") -> NotificationType.SUCCESS

            lowerMessage.contains("error") ||
                    lowerMessage.contains("failed") -> NotificationType.ERROR

            else -> NotificationType.INFO
        }
    }

    /**
     * Determine notification type from JSON payload
     * Handles: {"type": "success", "text": "..."} or {"level": "INFO", "message": "..."}
     */
    private fun determineNotificationTypeFromJSON(json: JSONObject): NotificationType {
        return try {
            when {
                // Check explicit type field
                json.has("type") -> {
                    // "type" is checked before "level", so a payload with both uses "type".
                    when (json.getString("type").lowercase()) {
                        "success", "completed" -> NotificationType.SUCCESS
                        "warning", "closed", "locked" -> NotificationType.WARNING
                        "error", "failed" -> NotificationType.ERROR
                        "info", "ready", "starting" -> NotificationType.INFO
                        else -> NotificationType.INFO
                    }
                }

                // Check level field
                json.has("level") -> {
                    when (json.getString("level").lowercase()) {
                        "info" -> NotificationType.INFO
                        "warn", "warning" -> NotificationType.WARNING
                        "error", "err" -> NotificationType.ERROR
                        "success" -> NotificationType.SUCCESS
                        else -> NotificationType.INFO
                    }
                }

                // Fallback to message content analysis
                else -> {
                    // Only "message" is analysed here. {"text":"Upload failed"} reads "" and
                    // yields INFO.
                    val messageText = json.optString("message", "")
                    determineNotificationType(messageText)
                }
            }
        } catch (e: Exception) {
            // Reached, for example, when "type" or "level" is present but JSON null, since
            // getString throws then.
            NotificationType.INFO // Safe fallback
        }
    }

    /**
     * Show notification (in-app or system based on app state)
     */
    fun showNotification(notification: NotificationMessage) {
        // Must run on Main, because it writes Compose state and starts the dismiss timer.
        val currentState = appState.value
        println("🔥 DEBUG: showNotification - App state: $currentState")

        when (currentState) {
            AppState.ACTIVE -> {
                showInAppNotification(notification)
                println("📱 Showing in-app banner: ${notification.message}")
            }
            AppState.BACKGROUND -> {
                systemNotificationManager.sendGameNotification(
                    notification.message,
                    notification.type
                )
                println("📱 Showing system notification: ${notification.message}")
            }
        }
    }

    /**
     * Show in-app notification banner (only when app is active)
     */
    private fun showInAppNotification(notification: NotificationMessage) {
        println("🔥 DEBUG: showInAppNotification called with: '${notification.message}'")

        // Cancel any existing timer
        dismissTimer?.cancel()

        // Set the notification to display
        currentNotification.value = notification

        // Determine dismiss delay based on message content
        val dismissDelay = if (notification.message.lowercase().contains("thank you")) {
            // A new banner replaces the current one without queueing, and its timer restarts: 12 s
            // when "thank you" appears, 8 s otherwise.
            12000L // 12 seconds for thank you messages
        } else {
            8000L // 8 seconds for other messages
        }

        // Auto-dismiss with dynamic timing
        dismissTimer = scope.launch {
            delay(dismissDelay)
            println("🔥 DEBUG: Auto-dismissing notification after ${dismissDelay}ms")
            dismissCurrentNotification()
        }
    }

    /**
     * Dismiss current in-app notification (public method for UI)
     */
    fun dismissCurrentNotification() {
        // When reached from the dismiss timer, it cancels its own running job as the last step, so
        // nothing is skipped.
        currentNotification.value = null
        dismissTimer?.cancel()
        dismissTimer = null
    }

    /**
     * Show a test notification
     */
    fun showTestNotification(message: String, type: NotificationType = NotificationType.INFO) {
        val testNotification = NotificationMessage(message = message, type = type)
        showNotification(testNotification)
    }

    /**
     * Force show in-app notification (for testing)
     */
    fun showTestInAppNotification(message: String, type: NotificationType = NotificationType.INFO) {
        val testNotification = NotificationMessage(message = message, type = type)
        showInAppNotification(testNotification)
    }

    /**
     * Force show system notification (for testing)
     */
    fun showTestSystemNotification(message: String, type: NotificationType = NotificationType.INFO) {
        systemNotificationManager.sendGameNotification(
            message,
            type,
            true
        )
    }

    /**
     * Restart all SSE connections
     */
    fun restartSSEConnection() {
        println("🔄 DEBUG: Restarting topic-based SSE connections due to URL change")
        stopSSEConnection()
        // Dispatched after the status reset queued by stopSSEConnection, so the restart's status
        // writes come last.
        scope.launch {
            delay(500)
            startSSEConnection() // Global notifications
            startDeviceSpecificSSEConnection() // Device-specific from trivia phone
            startLoyaltySSEConnection() // Device-specific from loyalty phone
            println("🔄 DEBUG: All SSE topic connections restarted (global + device + loyalty)")
        }
    }

    /**
     * Get current SSE URL
     */
    fun getCurrentSSEUrl(): String {
        return entitlementManager.notificationSSEUrl.value
    }

    /**
     * Force app state to active (for testing)
     */
    fun forceActiveState() {
        appState.value = AppState.ACTIVE
        println("🔥 DEBUG: FORCED app state to Active")
    }

    /**
     * Force app state to background (for testing)
     */
    fun forceBackgroundState() {
        appState.value = AppState.BACKGROUND
        println("🔥 DEBUG: FORCED app state to Background")
    }

    /**
     * Update phone number for device-specific notifications
     */
    fun updatePhoneNumber(phoneNumber: String) {
        val oldPhoneNumber = currentPhoneNumber
        currentPhoneNumber = phoneNumber

        // The same non-empty number does nothing.
        if (oldPhoneNumber != phoneNumber && phoneNumber.isNotEmpty()) {
            println("🔔 DEBUG: Phone number changed from '$oldPhoneNumber' to '$phoneNumber', restarting device-specific SSE")
            deviceSSEJob?.cancel()
            startDeviceSpecificSSEConnection()
            // Restart the loyalty connection too if a loyalty phone number is set
            if (currentLoyaltyPhoneNumber.isNotEmpty()) {
                // Cancelled first so that when the new trivia phone equals the loyalty phone, the
                // loyalty stream ends and the device stream covers it.
                loyaltySSEJob?.cancel()
                startLoyaltySSEConnection()
            }
            startOrUpdateForegroundService()
        } else if (phoneNumber.isEmpty()) {
            println("🔔 DEBUG: Phone number cleared, stopping device-specific SSE")
            deviceSSEJob?.cancel()
            deviceSSEJob = null
            // A loyalty phone that the device stream covered needs its own stream now.
            if (loyaltySSEJob?.isActive != true) startLoyaltySSEConnection()
            startOrUpdateForegroundService()
        }
    }

    /**
     * Update loyalty phone number for a second device-specific SSE subscription.
     * If different from trivia phone, a dedicated loyalty SSE connection will be started.
     */
    fun updateLoyaltyPhoneNumber(phoneNumber: String) {
        val oldPhoneNumber = currentLoyaltyPhoneNumber
        currentLoyaltyPhoneNumber = phoneNumber

        if (oldPhoneNumber != phoneNumber && phoneNumber.isNotEmpty()) {
            println("💳 DEBUG: Loyalty phone number changed from '$oldPhoneNumber' to '$phoneNumber'")
            // Cancelled before the start check, so changing to the trivia phone's number drops the
            // second stream.
            loyaltySSEJob?.cancel()
            startLoyaltySSEConnection()
            startOrUpdateForegroundService()
        } else if (phoneNumber.isEmpty()) {
            println("💳 DEBUG: Loyalty phone number cleared, stopping loyalty SSE")
            loyaltySSEJob?.cancel()
            loyaltySSEJob = null
            startOrUpdateForegroundService()
        }
    }

    /**
     * Cleanup resources
     */
    fun cleanup() {
        // The observer is removed first so no onStart or onStop restarts the service during
        // teardown.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        stopSSEConnection()
        stopForegroundService()
        // Last step. Launches in a cancelled scope never run, so callbacks still held by
        // SSEForegroundService become no-ops, and this instance cannot be restarted.
        scope.cancel()
    }

    /**
     * Update connection status helper method
     */
    private fun updateConnectionStatus(status: String) {
        connectionStatus.value = status
    }
}
