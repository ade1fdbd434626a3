/*
 * Draws one answer option as a full-width card in a lazy list, reading a pair of strings from the
 * list at the given index. The pair's second string is the option text and its first is the
 * smaller gray label that AnswerCardContent shows beneath it. Only a captain can use the card: it
 * is disabled otherwise, and a tap runs AnswerSelectAction, which copies the option text into the
 * shared answer state.
 */
package com.talvetix.v2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
        // Each item must be a Pair, or this cast throws during composition.
        val item = items[index] as Pair<String, String>
        val word = item.first
        val optionKey = item.second
        val modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
        // The action is rebuilt only when isCaptain or optionKey changes; answer is not a key, so
        // the action keeps the state object it was first built with.
        val onSelect =
            remember(isCaptain, optionKey) { AnswerSelectAction(isCaptain, optionKey, answer) }
        // Disabling the card for non-captains blocks taps before they reach the action, which also
        // checks isCaptain.
        Card(
            onClick = onSelect,
            modifier = modifier,
            enabled = isCaptain,
        ) { AnswerCardContent(optionKey, word) }
    }
}

/**
 * Takes an option as the answer: the captain's tap puts its text in the answer field.
 */
internal class AnswerSelectAction(
    private val isCaptain: Boolean,
    private val optionKey: String,
    private val answer: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // For example, a captain's tap on the option "Paris" sets the answer to "Paris", replacing
        // any earlier choice.
        if (isCaptain) answer.value = optionKey
    }
}

/**
 * The option's text above the word that labels it (for a team suggestion, who sent it).
 */
@Composable
internal fun AnswerCardContent(optionKey: String, word: String) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(optionKey, style = MaterialTheme.typography.bodyLarge)
        Text(word, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
    }
}
