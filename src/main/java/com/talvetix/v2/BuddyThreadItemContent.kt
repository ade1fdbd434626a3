/*
 * Builds the content for each row of a lazy message list: the row index picks a BuddyMessageItem,
 * which is shown as a MessageBubble whose image clicks write into the shared fullImageId state.
 */
package com.talvetix.v2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Gives null for any item, so every item that uses it gets the same content type.
 */
private val nullContentType: (Any?) -> Any? = { null }

/**
 * The click handler is remembered, so each bubble keeps one ThreadFullImageSetter across recompositions.
 */
internal fun BuddyThreadItemContent(
    items: List<BuddyMessageItem>,
    buddyPhoto: String,
    selfPhone: String,
    fullImageId: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val m = items[index]
    MessageBubble(m, buddyPhoto, selfPhone,
        onImageClick = remember { ThreadFullImageSetter(fullImageId) })
}
