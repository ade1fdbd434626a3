/*
 * Draws one row of a lazy list. The row is the string at the given index, shown as small black
 * text with a thin dark gray divider below it.
 */
package com.talvetix.v2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class SubtitleRowItemAlt(
    private val items: List<Any?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a String, and any other value, including null, makes this cast throw.
        val line = items[index] as String
        Text(text = line, color = Color.Black, style = MaterialTheme.typography.bodySmall)
        Divider(thickness = 0.5.dp, color = Color.DarkGray)
    }
}
