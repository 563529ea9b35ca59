/*
 * Renders the card at one index of a lazy catalog row. It looks up the card's rank by url in ranks
 * and wraps the card in RankedPoster only when a rank exists.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

import com.elvarex.cloudstream3.SearchResponse

class CatalogRowItem(
    private val items: List<SearchResponse>,
    private val ranks: Map<String, Int>,
    private val width: Dp,
    private val firstUrl: String?,
    private val first: FocusRequester,
    private val onFocus: ((SearchResponse) -> Unit)?,
    private val wide: Boolean,
    private val rowKey: String,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val card = items[index]
        val cardContent =
            CatalogCardContent(card, width, firstUrl, first, onFocus, wide, rowKey)
        val rank = ranks[card.url]
        if (rank != null) RankedPoster(rank, width) { cardContent() } else cardContent()
    }
}
