/*
 * Fills a lazy row with search results, keyed by values that uniqueKeys derives from each result's
 * url.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyListScope

import com.elvarex.cloudstream3.SearchResponse

internal class SearchRowBuilder(
    private val list: List<SearchResponse>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Keys are built once per call and looked up by index, so this list must line up with
        // list.
        val keys = uniqueKeys(list, SearchResultUrl)
        val item = SearchRowItemContent(list)
        scope.items(
            list.size,
            key = { keys[it] },
        ) { i -> item(this, i) }
    }
}
