/*
 * Renders search results grouped by provider inside a lazy list. Each MainAPI and its
 * SearchResponse list becomes a column with a title showing the provider's name and result count,
 * followed by a nested horizontal row of PosterCards. Both levels go through uniqueItems with a
 * key function, and tapping a card passes that item to openTitle.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse

/** One section per site: a small site/name header, then a horizontal row of posters beneath it. */
private fun LazyListScope.groupedSearchItems(
    groups: List<Pair<MainAPI, List<SearchResponse>>>
) {
    // Groups are keyed by provider name only, so two entries whose APIs share a name get the same
    // key.
    uniqueItems(groups, { it.first.name }) { (api, items) ->
        Column(
            modifier = Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A small site header sits above each site's own row of results.
            SectionTitle(
                title = "${api.name} · ${items.size}",
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keys are URLs, which only have to differ within this one provider's row. Width
                // is 140.dp when isWide() is true, else 112.dp.
                uniqueItems(items, { it.url }) { item ->
                    PosterCard(
                        item = item,
                        width = if (isWide()) 140.dp else 112.dp,
                        onClick = { openTitle(item) }
                    )
                }
            }
        }
    }
}
