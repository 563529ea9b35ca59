/*
 * One source's search results as a horizontal poster row, and the search poster that can take the
 * first focus on TV. The row keeps its scroll position in the current search run, per source.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse

/** [focusKey] is set on the row whose first card takes the focus on TV; null for the others. */
@Composable
fun ProviderRow(focusKey: String?, api: MainAPI, items: List<SearchResponse>, modifier: Modifier = Modifier) {
    val run = SearchMemory.of(Nav.searchSubmitted, Nav.searchScope)
    LazyRow(
        modifier,
        state = run.row(api.name),
        contentPadding = PaddingValues(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        uniqueItems(items, key = { it.url }) { item -> item.PosterCard(focusKey != null && item === items.first(), if (isWide()) 140.dp else 112.dp) }
    }
}

/** A search result's poster, opening its title; [initialFocus] asks for the focus on TV once shown. Without a width it fills its grid cell. */
@Composable
fun SearchResponse.PosterCard(initialFocus: Boolean, width: Dp = Dp.Unspecified) {
    val focus = remember { FocusRequester() }
    if (initialFocus && isTv()) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    PosterCard(this, width = width, modifier = if (initialFocus) Modifier.focusRequester(focus) else Modifier)
}
