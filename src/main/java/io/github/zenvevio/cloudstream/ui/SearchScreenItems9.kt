/*
 * Emits search results as flat grid cells, each a full-width PosterCard that opens its title on
 * click.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.SearchResponse

private fun LazyGridScope.flatSearchItems(
    responses: List<SearchResponse>
) {
    // The key joins apiName and url, so one url from two providers yields two keys.
    uniqueItems(responses, { "${it.apiName}:${it.url}" }) { item ->
        PosterCard(
            item = item,
            width = 200.dp,
            modifier = Modifier.fillMaxWidth(),
            onClick = { openTitle(item) }
        )
    }
}
