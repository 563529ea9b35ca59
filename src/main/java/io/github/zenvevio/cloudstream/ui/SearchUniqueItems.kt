/*
 * Lays out one provider's block in a list of search results. The provider and its cells are picked
 * by index. The block shows a title with the cell count, then a horizontally scrolling row of
 * poster tiles. The row's scroll state is looked up from the run by provider name.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.MainAPI

/**
 * Returns the item lambda instead of drawing anything itself; each index must be within items'
 * bounds, because items[index] is read unchecked.
 */
internal fun searchUniqueItems(
    items: List<Pair<MainAPI, List<SearchMemory.Cell>>>,
    run: SearchMemory.Run,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val (api, rowItems) = items[index]
    Column(
        // Provider title + horizontal row, spaced with spacedBy arrangements.
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // For a provider with three cells, the title reads "Name · 3".
        SectionTitle(
            "${api.name} · ${rowItems.size}",
            Modifier.padding(horizontal = 16.dp)
        )
        LazyRow(
            state = run.row(api.name),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Cells are keyed by result URL, so each URL should appear once per row; a blank
            // rating shows no badge.
            items(rowItems, key = { it.resultSearchResponse.url }) { cell ->
                PosterTile(
                    poster = cell.poster,
                    title = cell.resultSearchResponse.name,
                    badge = cell.imdb?.rating?.takeIf { it.isNotBlank() },
                    onClick = cell.click,
                    width = PosterWidth
                )
            }
        }
    }
}
