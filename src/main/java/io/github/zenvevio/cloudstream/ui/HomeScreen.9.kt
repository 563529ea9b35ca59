/*
 * Shows a "Continue Watching" section as a horizontally scrolling row of watched cards, one per
 * entry, with a dropdown menu for acting on a single entry. Each entry is identified by the string
 * apiName|url, which keys the row items and picks the card that receives the row's focus
 * requester. Both menu actions close the menu and then update Library.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.WatchEntry

@Composable
fun ContinueRow(entries: List<WatchEntry>, cardWidth: Dp, onFocus: ((WatchEntry) -> Unit)? = null) {
    // The same padding goes to the title and the row content, so the first card lines up with the
    // title.
    val pad = if (isWide()) 40.dp else 16.dp
    Column(Modifier.padding(top = 12.dp)) {
        SectionTitle("Continue Watching", Modifier.padding(horizontal = pad))
        // remember keeps one FocusRequester across recompositions; it goes to TvRowScroll and to
        // the first entry's card.
        val reqRow = remember { FocusRequester() }
        // With an empty list, topEntry and topKey are null, so no card gets reqRow.
        val topEntry = entries.firstOrNull()
        // Key of the first entry; its card receives the row's focus requester.
        val topKey = topEntry?.let { "${it.apiName}|${it.url}" }
        TvRowScroll(reqRow) { rowState ->
            LazyRow(
                state = rowState,
                contentPadding = PaddingValues(horizontal = pad, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A card gets reqRow when its apiName|url string equals topKey; for example,
                // apiName A and url /x give "A|/x".
                uniqueItems(entries, key = { "${it.apiName}|${it.url}" }) { entry ->
                    WatchedCard(entry, cardWidth,
                        requester = if ("${entry.apiName}|${entry.url}" == topKey) reqRow else null,
                        onFocus = { onFocus?.invoke(entry) })
                }
            }
        }
    }
}

@Composable
fun WatchedMenu(open: Boolean, e: WatchEntry, onDismiss: () -> Unit) {
    DropdownMenu(expanded = open, onDismissRequest = onDismiss, modifier = freshOkOnly(Modifier)) {
        // Each onClick calls onDismiss before the Library call, so the menu is closed before
        // history changes.
        DropdownMenuItem(
            text = { Text("Mark as Watched") },
            onClick = { onDismiss(); Library.markWatched(e) },
            leadingIcon = { Icon(Icons.Filled.Check, null) },
        )
        // Removal passes apiName and url separately, the same pair that forms the row key.
        DropdownMenuItem(
            text = { Text("Remove from History") },
            onClick = { onDismiss(); Library.removeHistory(e.apiName, e.url) },
            leadingIcon = { Icon(Icons.Outlined.Bookmark, null) },
        )
    }
}
