/*
 * Shows a horizontal "Up next" row of poster cards for the current profile, with an action sheet
 * per card. UpNextRow subscribes to Library changes and bumps a counter; that counter and the
 * profile id are the keys of a produceState loader that calls UpNext.items() and stores the result
 * in HomeRowsMemory. UpNextItemCard renders one entry and opens its sheet, which can remove the
 * entry, toggle watched or open the detail view.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.Profiles
import io.github.zenvevio.cloudstream.UpNext

@Composable
fun UpNextRow(cardWidth: Dp) {
    // Bump this whenever the library changes so up-next reloads.
    var ver by remember { mutableStateOf(0) }
    DisposableEffect(Unit) {
        // The value onChange returns is passed to onDispose, so the listener is removed when the
        // row leaves composition; each change restarts the loader through ver.
        val off = Library.onChange { ver++ }
        onDispose(off)
    }
    val profileId = Profiles.current.id
    val items by produceState(
        initialValue = HomeRowsMemory.upNext.takeIf { it.first == profileId }?.second.orEmpty(),
        key1 = ver,
        key2 = profileId
    ) {
        // If loading throws, the current list is kept rather than cleared.
        val fresh = runCatching { UpNext.items() }.getOrDefault(value)
        HomeRowsMemory.upNext = profileId to fresh
        value = fresh
    }
    // This also hides the row while the first load runs with no cache for this profile.
    if (items.isEmpty()) return // nothing to continue

    val gutter = if (isWide()) 40.dp else 16.dp
    Column(modifier = Modifier.padding(top = 12.dp)) {
        SectionTitle("Up next", modifier = Modifier.padding(horizontal = gutter))
        TvRowScroll { rowState ->
            LazyRow(
                state = rowState,
                contentPadding = PaddingValues(horizontal = gutter, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val list = items
                // Keys combine api name and url, so one title from two providers gets two keys.
                val keys = uniqueKeys(list) { "up|${it.api.name}|${it.response.url}" }
                items(list.size, key = { keys[it] }) { i ->
                    UpNextItemCard(list, cardWidth, i)
                }
            }
        }
    }
}

@Composable
private fun UpNextItemCard(
    items: List<UpNext.Item>,
    cardWidth: Dp,
    index: Int
) {
    val item = items[index]
    val search = item.response
    val api = item.api
    // Keyed on url and api name, so an open sheet closes when this slot shows a different item.
    var showSheet by remember(search.url, api.name) { mutableStateOf(false) }
    PosterCard(
        title = search.name,
        posterUrl = search.posterUrl,
        cardWidth = cardWidth,
        onClick = { showSheet = true },
        onLongClick = { showSheet = true },
        badge = "▶",
        watched = Watched.isMarked(api.name, search.url)
    )
    if (showSheet) {
        PosterActionSheet(
            title = search.name,
            watched = Watched.isMarked(api.name, search.url),
            extraAction = {
                TextButton(
                    onClick = {
                        Library.removeUpNext(api.name, search.url)
                        showSheet = false
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Remove from Continue Watching") }
            },
            onToggleWatched = {
                if (Watched.isMarked(api.name, search.url)) Watched.unmark(api.name, search.url)
                else Watched.mark(api.name, search.url)
            },
            onDismiss = { showSheet = false },
            onWatch = { openDetail { nav -> nav.openSearchResult(api.name, search) } }
        )
    }
}
