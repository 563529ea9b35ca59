/*
 * Shows one search result as a poster that opens its title when clicked, looked up by position in
 * items.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.elvarex.cloudstream3.SearchResponse

// Item content for an MDBList row; ranked items are wrapped in a rank badge
@Composable
internal fun LazyItemScope.MdbListRowsItem(
    items: List<SearchResponse>,
    ranks: Map<String, Int>,
    posterWidth: Dp,
    index: Int
) {
    val item = items[index]
    val base: @Composable () -> Unit = {
        PosterCard(item, posterWidth, onClick = { openTitle(item) })
    }
    // Ranks are keyed by the item's URL, so an item missing from the map is drawn as a plain
    // poster.
    val rank = ranks[item.url]
    if (rank != null) RankedPoster(rank, posterWidth, base) else base()
}
