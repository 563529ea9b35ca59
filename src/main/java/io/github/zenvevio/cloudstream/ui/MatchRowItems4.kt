package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import io.github.zenvevio.cloudstream.Sports

/** Renders the match card at the given row index with a fixed width. */
class MatchRowItems4(
    private val items: List<Sports.Match>,
    private val width: Dp,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index is in 0 until items.size.
        val m = items[index]
        // Every card in the row gets this same width.
        MatchCard(m, Modifier.width(width))
    }
}
