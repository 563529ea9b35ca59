/*
 * Draws one search result in a grid cell as a poster card that opens its title on click.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elvarex.cloudstream3.SearchResponse

class SearchGridItemContent(
    private val items: List<SearchResponse>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        val r = items[i]
        // Unlike the row version, the width here is a fixed 200 dp, and fillMaxWidth stretches the
        // card across its cell.
        PosterCard(r, 200.dp, Modifier.fillMaxWidth(), onClick = { openTitle(r) })
    }
}
