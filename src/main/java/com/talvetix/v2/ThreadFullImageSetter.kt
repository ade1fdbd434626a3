package com.talvetix.v2

import androidx.compose.runtime.MutableState

// Records the id of a tapped image as the thread's full-screen image.
internal class ThreadFullImageSetter(
    private val fullImageId: MutableState<String?>
) : (String) -> Unit {
    /**
     * Replaces any earlier id. The state holds one image at a time.
     */
    override fun invoke(id: String) {
        fullImageId.value = id
    }
}
