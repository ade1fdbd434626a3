/*
 * Click handler that first hides the revealed row actions, then stores the summary in
 * pendingDeleteOn.
 */
package com.talvetix.v2

import androidx.compose.runtime.MutableState

internal class RevealAndDelete(
    private val summary: BuddyThreadSummary,
    private val revealOn: MutableState<Boolean>,
    private val pendingDeleteOn: MutableState<BuddyThreadSummary?>,
) : () -> Unit {
    override fun invoke() { revealOn.value = false; pendingDeleteOn.value = summary }
}
