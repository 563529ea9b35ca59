/*
 * Lazy-list content that draws the match at an index as a fixed-width ScoreCard, and clicking that
 * card opens the same match.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import io.github.zenvevio.cloudstream.Sports

private class MatchCardItem(private val items: List<Any?>, private val cardWidth: Dp, private val state: SportsState) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a Sports.Match, or this cast throws.
        val m = items[index] as Sports.Match
        // remember(m) reuses the same click action until the match value changes.
        ScoreCard(m, Modifier.width(cardWidth), onClick = remember(m) { OpenMatchAction(state, m) })
    }
}
