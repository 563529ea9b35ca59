/*
 * Draws one search result as a poster card in a lazy row, opening its title on click.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.elvarex.cloudstream3.SearchResponse

class SearchRowItemContent(
    private val items: List<SearchResponse>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val r = items[i]
        // The width is 140 dp when isWide() is true and 112 dp otherwise.
        PosterCard(r, (if (isWide()) 140 else 112).dp, onClick = { openTitle(r) })
    }
}
