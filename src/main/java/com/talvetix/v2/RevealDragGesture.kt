/*
 * Watches horizontal drags on a row and passes each drag delta to RevealOnDrag, which sets
 * revealOn.
 */
package com.talvetix.v2

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectRevealDrag(
    revealOn: MutableState<Boolean>,
) {
    detectHorizontalDragGestures(onHorizontalDrag = RevealOnDrag(revealOn))
}
