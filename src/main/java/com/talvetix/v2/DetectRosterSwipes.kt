package com.talvetix.v2

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Horizontal swipe between roster tabs. Dragging left past 80px moves to
// the next tab, dragging right past 80px moves to the previous one.
internal suspend fun PointerInputScope.detectRosterSwipes(
    rosterTabCount: Int,
    rosterTab: MutableState<Int>
) {
    // Running drag total for one gesture. It resets at each drag start so earlier swipes never add
    // up.
    var dragX = 0f
    // The tab index is clamped, so swiping past the first or last tab keeps the current one.
    detectHorizontalDragGestures(
        onDragStart = { dragX = 0f },
        onDragEnd = {
            if (dragX < -80f) rosterTab.value =
                (rosterTab.value + 1).coerceAtMost(rosterTabCount - 1)
            else if (dragX > 80f) rosterTab.value =
                (rosterTab.value - 1).coerceAtLeast(0)
        },
        onHorizontalDrag = { _, d -> dragX += d }
    )
}
