/*
 * Shows the search result at a position as a poster card, 140 dp wide when wide is set and 108 dp
 * otherwise, with a click handler built from that same result.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.elvarex.cloudstream3.SearchResponse

internal class DetailsUniqueItemContent(
    private val items: List<SearchResponse>,
    private val wide: Boolean
) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val element = items[i]
        PosterCard(
            response = element,
            width = (if (wide) 140 else 108).dp,
            click = OpenPosterTitle(element)
        )
    }
}
