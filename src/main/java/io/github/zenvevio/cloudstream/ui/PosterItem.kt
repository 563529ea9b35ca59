/*
 * Lazy list item content for a poster strip. Each index draws a PosterCard that is 140 dp wide
 * when wide is set and 108 dp otherwise.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.SearchResponse

private class PosterItem(
    private val items: List<SearchResponse>,
    private val wide: Boolean,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val it = items[index]
        // remember(it) keeps one click handler per item across recompositions.
        PosterCard(it, width = if (wide) 140.dp else 108.dp, onClick = remember(it) { TitleOpenClick(it) })
    }
}
