package com.talvetix.v2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AnswerCardItem(
    private val items: List<Any?>,
    private val isCaptain: Boolean,
    private val answer: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a Pair; any other value throws ClassCastException.
        val item = items[index] as Pair<String, String>
        val word = item.first
        val optionKey = item.second
        val modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
        // Rebuilt only when isCaptain or optionKey changes; answer is captured, not a key.
        val onSelect =
            remember(isCaptain, optionKey) { AnswerSelectAction(isCaptain, optionKey, answer) }
        // Clicks work only for the captain; other players see a disabled card.
        Card(
            onClick = onSelect,
            modifier = modifier,
            enabled = isCaptain,
        ) { AnswerCardContent(optionKey, word) }
    }
}
