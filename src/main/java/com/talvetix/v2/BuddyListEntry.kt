/*
 * Holds one buddy's list row; blocked and favorite default false, about empty.
 */
package com.talvetix.v2

data class BuddyListEntry(
    val buddyId: Int,
    val nickname: String,
    val photoUrl: String?,
    val recencyLabel: String,
    val blocked: Boolean = false,
    val about: String = "",
    val favorite: Boolean = false,
)
