/*
 * A message with id, body, optional image id and creation timestamp.
 */
package com.talvetix.v2

data class BuddyMessageItem(
    val id: Int,
    val mine: Boolean,
    val body: String,
    val imageId: String?,
    val createdAt: Long,
)
