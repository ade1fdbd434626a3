/*
 * Click handler that first hides the revealed row actions, then stores the summary in
 * pendingBlockOn.
 */
package com.talvetix.v2

import androidx.compose.runtime.MutableState

internal class RevealAndBlock(
    private val summary: BuddyThreadSummary,
    private val revealOn: MutableState<Boolean>,
    private val pendingBlockOn: MutableState<BuddyThreadSummary?>,
) : () -> Unit {
    override fun invoke() { revealOn.value = false; pendingBlockOn.value = summary }
}
