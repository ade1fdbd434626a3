package com.talvetix.v2

/**
 * The three roster tabs from buddyList.php, in tab order.
 */
data class RosterData(
    val favorites: List<BuddyListEntry>,
    val hereNow: List<BuddyListEntry>,
    val lately: List<BuddyListEntry>,
)
