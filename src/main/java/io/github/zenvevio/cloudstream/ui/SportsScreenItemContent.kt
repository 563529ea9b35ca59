/*
 * Renders the item at each index of a lazy list as a ScoreCard of width cardWidth. Each card gets
 * a click action built from the shared SportsState and that card's match.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import io.github.zenvevio.cloudstream.Sports

internal class SportsScreenItemContent(
    private val items: List<Any?>,
    private val cardWidth: Dp,
    private val state: SportsState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a Sports.Match, because any other value throws ClassCastException
        // here.
        val match = items[index] as Sports.Match
        val cardModifier = Modifier.width(cardWidth)
        // Keyed on match, so recompositions reuse the same action until the match changes.
        val onTap = remember(match) { OpenMatchActionSecond(state, match) }

        ScoreCard(match = match, modifier = cardModifier, onCopyChannels = onTap)
    }
}
