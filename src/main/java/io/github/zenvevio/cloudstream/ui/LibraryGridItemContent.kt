/*
 * Renders one library grid cell as a wide card for the watch entry at the given index, plus a
 * context menu. A tap stores the entry's API name and URL in pendingOpenTitle and resets both tab
 * selections to 0. A long-press toggles the menu flag, and dismissing the menu clears it.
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

class LibraryGridItemContent(
    val items: List<WatchEntry>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid must pass indices below items.size.
        val e = items[index]
        // Per-cell menu flag, kept across recompositions and shared by the card and the menu.
        val menuOpen = remember { mutableStateOf(false) }
        Box {
            WideCard(
                title = e.name,
                subtitle = if (e.finished) "Watched" else leftText(e),
                posterUrl = e.posterUrl,
                progress = e.progress.toFloat(),
                width = 400.dp,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    // Tap re-opens the title on the home screen.
                    pendingOpenTitle = e.apiName to e.url
                    selectedHomeTab = 0
                    selectedBottom = 0
                },
                onLongPress = {
                    // Long-press reveals the context menu.
                    menuOpen.value = !menuOpen.value
                },
            )
            WatchedMenu(
                expanded = menuOpen.value,
                entry = e,
                onDismiss = { menuOpen.value = false },
            )
        }
    }
}
