/*
 * Shows one library grid cell: a wide card for the entry at index, with a watched menu overlaid in
 * the same Box. A remembered flag ties them together: entering the card toggles it, the menu opens
 * while it is true, and CloseMenuAction clears it. A long press removes the entry.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.WatchEntry

class LibraryScreenItemContent(private val items: List<WatchEntry>) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        // Throws when index is past the end of items, so the grid's item count must match this
        // list.
        val entry = items[index]
        // Whether the watched menu of this entry is shown
        val state = remember { mutableStateOf(false) }
        Box {
            WideCard(
                title = entry.name,
                subtitle = if (entry.finished) "Watched" else entry.leftText(),
                poster = entry.posterUrl,
                progress = entry.progress.toFloat(),
                cardWidth = 400.dp,
                onEnter = remember { ToggleWatchedAction(state) },
                onLongPress = remember(entry) { RemoveEntryAction(entry) },
                modifier = Modifier
                    .fillMaxWidth(),
            )
            // Reading the flag here makes a change to it recompose this cell and show or hide the
            // menu.
            val open = state.value
            WatchedMenu(open, entry, remember { CloseMenuAction(state) })
        }
    }
}
