/*
 * Renders one cell of a lazy catalog grid as a poster card, taking the search result at the cell's
 * index from a fixed list.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.SearchResponse

/** Poster card of a catalog grid item. */
class CatalogPosterItem(private val items: List<SearchResponse>) :
    @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        // Keyed on the item, so the card keeps one click handler across recompositions until the
        // item changes.
        val onClick = remember(item) { OpenPosterDetails(item) }
        PosterCard(
            item,
            width = 200.dp,
            modifier = Modifier.fillMaxWidth(),
            onClick = onClick,
        )
    }
}
