/*
 * Renders the poster card at one index of a list of search results, marking the card whose URL
 * equals firstUrl as the focus target and binding focus and click callbacks to that item. Each
 * callback is remembered, so recompositions reuse it until its keys change.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import com.elvarex.cloudstream3.SearchResponse

// Item content of the catalog row's lazy list.
class CatalogRowItems(
    private val items: List<SearchResponse>,
    private val posterWidth: Dp,
    private val firstUrl: String?,
    private val first: FocusRequester,
    private val onFocus: ((SearchResponse) -> Unit)?,
) {
    @Composable
    operator fun invoke(
        target: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Every item whose URL equals firstUrl attaches the shared requester; when none matches,
        // no card in this list carries it.
        val anchor = if (item.url == firstUrl) Modifier.focusRequester(first) else Modifier
        // When onFocus is null the card gets no focus callback at all.
        val focusCallback = onFocus?.let { callback ->
            remember(callback, item) { CatalogRowFocusCallback(callback, item) }
        }
        val openItem = remember(item) { CatalogRowOpenTitle(item) }
        PosterCard(item, posterWidth, anchor, onFocus = focusCallback, onClick = openItem)
    }
}
