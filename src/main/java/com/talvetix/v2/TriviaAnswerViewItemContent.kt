/*
 * Renders one row of a lazy list: the string at the given index in body-large text with vertical
 * padding, followed by a divider.
 */
package com.talvetix.v2

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TriviaAnswerViewItemContent(private val items: List<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise an IndexOutOfBoundsException is thrown during
        // composition.
        val trivium = items[index]
        Text(trivium, modifier = Modifier.padding(vertical=8.dp), style = MaterialTheme.typography.bodyLarge)
        Divider()
    }
}
