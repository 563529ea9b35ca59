/*
 * Renders one home section as a titled, horizontally scrolling row of cards that ends in a
 * view-all tile. The title and the tile share one remembered callback that opens the Catalog
 * screen using the section's api, section and list names. A single FocusRequester goes to
 * TvRowScroll and to the card whose url matches the first item's url. Ranks, card width and the
 * wide layout are computed inside the remembered row content.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.Engine

@Composable
fun CatalogRow(
    section: Engine.HomeSection,
    posterWidth: Dp,
    onFocus: ((SearchResponse) -> Unit)? = null
) {
    // The same padding is used for the title and the row content, so the two stay aligned.
    val hPad = if (isWide()) 40.dp else 16.dp
    Column(Modifier.padding(top = 12.dp)) {
        // Keying on section keeps this lambda the same object across recompositions, which keeps
        // the row content's remember key stable.
        val onViewAll = remember(section) {
            fun() {
                Nav.open(
                    Screen.Catalog(
                        section.api.name,
                        section.section.name,
                        section.list.name
                    )
                )
            }
        }
        SectionTitle(
            section.list.name, Modifier.padding(horizontal = hPad),
            viewAllLabel = if (isTv()) null else "View all",
            onViewAll = onViewAll
        )
        val row = remember { FocusRequester() }
        // This is null for an empty list, so no requester is passed to TvRowScroll.
        val firstUrl = section.list.list.firstOrNull()?.url
        TvRowScroll(if (firstUrl != null) row else null) { listState ->
            LazyRow(
                state = listState,
                contentPadding = PaddingValues(horizontal = hPad, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(if (isWide()) 14.dp else 10.dp),
                content = remember(section, posterWidth, firstUrl, onFocus, onViewAll) {
                    {
                        // "Top 10" ranking for the row that needs it.
                        val ranks = if (isRankedRow(section.list.name) || isRankedRow(section.section.name))
                            // The first ten urls map to ranks 1 to 10; if a url repeats, toMap
                            // keeps its later rank.
                            section.list.list.take(10).mapIndexed { i, r -> r.url to i + 1 }.toMap()
                        else emptyMap()

                        // Rows with horizontal images, or flagged wide in WideRows, show wide posters.
                        val wideKey = "${section.api.name}|${section.list.name}"
                        val horizontal = section.list.isHorizontalImages || WideRows.wide[wideKey] == true
                        // For example, a posterWidth of 120.dp gives 216.dp cards.
                        val cardWidth = if (horizontal) posterWidth * 1.8f else posterWidth

                        uniqueItems(section.list.list, { it.url }) { r ->
                            CatalogCard(
                                response = r,
                                width = cardWidth,
                                requesterOnce = if (r.url == firstUrl) row else null,
                                onFocus = onFocus,
                                horizontal = horizontal,
                                rank = ranks[r.url]
                            )
                        }
                        // The fixed key lets this tile sit alongside the url-keyed cards, and it
                        // always uses posterWidth rather than cardWidth.
                        item(key = "view-all") {
                            ViewAllTile(section.list.name, posterWidth, onViewAll)
                        }
                    }
                }
            )
        }

    }
}
