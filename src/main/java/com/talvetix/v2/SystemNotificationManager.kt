package com.talvetix.v2

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * System notification manager for Android
 * Handles sending notifications for trivia game events
 */
class SystemNotificationManager(private val application: Application) {

    private val notificationManager = NotificationManagerCompat.from(application)

    // Notification channel constants
    companion object {
        private const val CHANNEL_ID = "buddies_game_notifications"
        private const val CHANNEL_NAME = "Game Notifications"
        private const val CHANNEL_DESCRIPTION = "Notifications for trivia game events, round announcements, and game status updates"
        private const val NOTIFICATION_ID_BASE = 1000 // Base ID for notifications
    }

    // Track notification IDs for management
    private var notificationIdCounter = NOTIFICATION_ID_BASE

    init {
        // Create notification channel on initialization
        createNotificationChannel()
    }

    /**
     * Create notification channel (required for Android 8.0+)
     */
    private fun createNotificationChannel() {
        // Channels exist only from API 26. Re-creating an existing channel keeps the user's
        // importance, sound and vibration settings, so changes to those here only reach installs
        // where the channel is new.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DESCRIPTION
                enableVibration(true)
                // Vibration timings in ms: start at once, buzz 250, pause 250, buzz 250.
                vibrationPattern = longArrayOf(0, 250, 250, 250)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
                setShowBadge(true)
            }

            val manager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            
            println("📱 Notification channel created: $CHANNEL_NAME")
        }
    }

    /**
     * Check if notification permission is granted
     */
    fun isNotificationPermissionGranted(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that the app-level
        // on/off switch is the only gate.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            // Pre-Android 13, check whether the user has disabled notifications
            NotificationManagerCompat.from(application).areNotificationsEnabled()
        }
    }

    /**
     * Send a notification for game events
     */
    fun sendGameNotification(message: String, type: NotificationType, forced: Boolean = false) {
        // Returns before taking an ID, so a refused send leaves the counter unchanged.
        if (!isNotificationPermissionGranted()) {
            println("❌ Notification permission not granted")
            return
        }

        // Each send takes the next ID, starting at 1000, then 1001, 1002 and so on. Earlier
        // notifications therefore stay shown instead of being replaced.
        val notificationId = notificationIdCounter++
        val priority = when (type) {
            // Priority and the defaults below take effect only before API 26. From 26 on, the
            // channel's importance, sound and vibration apply instead.
            NotificationType.WARNING, NotificationType.ERROR -> NotificationCompat.PRIORITY_HIGH
            else -> NotificationCompat.PRIORITY_DEFAULT
        }

        // Create the notification
        val notification = NotificationCompat.Builder(application, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info) // Default icon - replace with your app icon
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(priority)
            .setAutoCancel(true) // Dismiss when tapped
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

            // Add different behaviors based on type
            .apply {
                when (type) {
                    NotificationType.WARNING, NotificationType.ERROR -> {
                        setDefaults(NotificationCompat.DEFAULT_ALL)
                    }
                    else -> {
                        setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_SOUND)
                    }
                }
            }

            .addAction(0, "Dismiss", null) // No action intent

            .build()

        // Permission can change after the check above, so a SecurityException here is logged
        // rather than passed to the caller.
        try {
            notificationManager.notify(notificationId, notification)
            println("📱 Notification sent: $message (ID: $notificationId, Type: $type, Forced: $forced)")
        } catch (e: SecurityException) {
            println("❌ SecurityException sending notification: ${e.message}")
        }
    }

    /**
     * Update app badge with count (Note: Badge support varies by launcher)
     */
    fun updateBadge(count: Int) {
        try {
            // Below API 26 this does nothing, including for a count of 0, so an existing badge
            // notification is not cleared there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Badge count via system service (limited support)
                val manager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Many launchers support badge count via notification metadata
                if (count > 0) {
                    val badgeNotification = NotificationCompat.Builder(application, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentText("You have $count new notifications")
                        .setNumber(count) // This sets the badge count
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .build()

                    // The fixed ID makes each call replace the previous badge notification rather
                    // than add one. The ID sits below the 1000 where counter IDs start.
                    notificationManager.notify(999, badgeNotification) // Use a fixed ID for badge
                } else {
                    // Clear badge
                    clearBadge()
                }
            }
        } catch (e: Exception) {
            println("❌ Error updating badge: ${e.message}")
        }
    }

    /**
     * Clear app badge
     */
    fun clearBadge() {
        try {
            // Must match the fixed ID used in updateBadge.
            notificationManager.cancel(999)
            println("📱 Badge cleared")
        } catch (e: Exception) {
            println("❌ Error clearing badge: ${e.message}")
        }
    }

    /**
     * Remove all notifications
     */
    fun removeAllNotifications() {
        try {
            // Also removes the badge notification, since it is posted by this app like the others.
            notificationManager.cancelAll()
            println("📱 All notifications cleared")
        } catch (e: Exception) {
            println("❌ Error clearing notifications: ${e.message}")
        }
    }

    /**
     * Remove specific notification by ID
     */
    fun removeNotification(notificationId: Int) {
        try {
            notificationManager.cancel(notificationId)
            println("📱 Notification $notificationId cleared")
        } catch (e: Exception) {
            println("❌ Error clearing notification $notificationId: ${e.message}")
        }
    }

    /**
     * Check if notifications are enabled
     */
    fun areNotificationsEnabled(): Boolean {
        return notificationManager.areNotificationsEnabled()
    }

    /**
     * Open notification settings for the app
     */
    fun openNotificationSettings() {
        // Not implemented yet; only logs the request
        println("📱 Opening notification settings (implementation needed)")
    }
}
