/*
 * Per-buddy thread summary; online defaults to true and favorite to false.
 */
package com.talvetix.v2

data class BuddyThreadSummary(
    val buddyId: Int,
    val nickname: String,
    val photoUrl: String?,
    val lastBody: String,
    val lastTs: Long,
    val unreadCount: Int,
    val online: Boolean = true,
    val favorite: Boolean = false,
)
