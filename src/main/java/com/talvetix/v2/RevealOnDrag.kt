/*
 * A drag step below -8 sets revealOn and a step above 8 clears it, so a step of -12 reveals, 12
 * hides, and -5 leaves revealOn unchanged.
 */
package com.talvetix.v2

import androidx.compose.runtime.MutableState

internal class RevealOnDrag(
    private val revealOn: MutableState<Boolean>,
) : (androidx.compose.ui.input.pointer.PointerInputChange, Float) -> Unit {
    override fun invoke(change: androidx.compose.ui.input.pointer.PointerInputChange, dragAmount: Float) {
        when { dragAmount < -8f -> revealOn.value = true; dragAmount > 8f -> revealOn.value = false }
    }
}
