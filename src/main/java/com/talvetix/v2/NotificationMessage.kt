package com.talvetix.v2

import java.util.UUID

/**
 * Banner colours as ARGB for Compose's Color(Long): each type has its own background, and its
 * text colour stays readable on it.
 */
enum class NotificationType(val color: Long, val textColor: Long) {
    INFO(0xFF1565C0, 0xFFFFFFFF),
    WARNING(0xFFFFB300, 0xFF212121),
    SUCCESS(0xFF2E7D32, 0xFFFFFFFF),
    ERROR(0xFFC62828, 0xFFFFFFFF)
}

/**
 * One notification. Every message gets a new id; timestamp is the time it was made, in epoch ms.
 */
data class NotificationMessage(
    val message: String,
    val type: NotificationType,
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis()
)
