/*
 * Shows the user's library as a row of tab chips with the chosen tab's content beneath them.
 * Bookmarks, history and user lists are copied from Library into Compose state and refreshed by a
 * change listener that lasts as long as the screen is shown. The integer tab picks which branch of
 * the when block is drawn. Another screen can set openLibraryDownloads before opening this one,
 * and the next composition reads it once to land on the downloads tab.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.LocalLibrary
import io.github.zenvevio.cloudstream.UserList

// When set, the next library screen opens on the downloads tab.
var openLibraryDownloads = false

// The library screen: tab chips for my list, history, downloads and local files,
// and the content of the selected tab below them.
@Composable
fun LibraryScreen() {
    // Each value is a snapshot held in state, so the grids recompose only when the listener below
    // replaces it.
    var bookmarks by remember { mutableStateOf(Library.bookmarks()) }
    var history by remember { mutableStateOf(Library.history()) }
    var userLists by remember { mutableStateOf(Library.lists()) }
    DisposableEffect(Unit) {
        // The function that onChange returns is called in onDispose, so the listener stops writing
        // into this state once the screen leaves composition.
        val off = Library.onChange {
            bookmarks = Library.bookmarks(); history = Library.history(); userLists = Library.lists()
        }
        onDispose { off() }
    }
    // Tab indices are 0 my list, 1 history, 2 downloads and 3 local files; rememberSaveable keeps
    // the choice across configuration changes.
    var tab by rememberSaveable { mutableStateOf(0) }
    val openDownloads = openLibraryDownloads
    // The flag is cleared as soon as it is read. Later recompositions therefore see false and keep
    // whatever tab the user picks next: true once gives tab 2, then false from then on.
    if (openDownloads) {
        openLibraryDownloads = false
        tab = 2
    }
    // Only the selected chip gets this requester, so the target handed to backToHeader is always
    // the current tab's chip.
    val tabTarget = remember { FocusRequester() }
    val page = backToHeader(tabTarget)
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val local = LocalLibrary.available
            // Local files is appended only when available, so index 3 has a chip only in that
            // case.
            val tabs = listOf("My list", "History", "Downloads") + if (local) listOf("Local files") else emptyList()
            tabs.forEachIndexed { i, t ->
                val selected = tab == i
                Chip(
                    label = t,
                    selected = selected,
                    modifier = if (selected) Modifier.focusRequester(tabTarget) else Modifier,
                    onClick = { tab = i },
                )
            }
        }
        Box(page.weight(1f)) {
            when {
                // The availability check matters when tab is still 3 but local files have gone
                // away. The case then falls past tab 2 and is caught by tab != 0, which shows
                // history.
                tab == 3 && LocalLibrary.available -> LocalFilesTab()
                tab == 2 -> DownloadsTab()
                tab != 0 -> {
                    if (history.isEmpty()) {
                        EmptyState("No history yet", "Titles you watch appear here.", Modifier.fillMaxWidth())
                    } else {
                        LazyVerticalGrid(
                            if (isWide()) GridCells.Adaptive(260.dp) else GridCells.Adaptive(170.dp),
                            contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 16.dp + LocalBottomInset.current),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Entries are keyed by apiName and url together, so the same url from
                            // two sources gives two distinct items.
                            uniqueItems(history, { "${it.apiName}|${it.url}" }) { PosterCard(it) }
                        }
                    }
                }
                else -> Column {
                    // The "My list" tab is a list of lists: a row of chips, "All" first.
                    var selectedListId by rememberSaveable { mutableStateOf<String?>(null) }
                    // This is null both for All and when the saved id no longer matches any list,
                    // for example after a deletion, so the tab falls back to bookmarks.
                    val selected = userLists.firstOrNull { it.id == selectedListId }
                    var editing by remember { mutableStateOf<UserList?>(null) }
                    var adding by remember { mutableStateOf(false) }

                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        item(key = "all") {
                            ListChip(label = "All", selected = selected == null) { selectedListId = null }
                        }
                        uniqueItems(userLists, { "list|${it.id}" }) { list ->
                            ListChip(
                                label = list.name,
                                selected = selected?.id == list.id,
                                onClick = { selectedListId = list.id },
                                onLongClick = { editing = list },
                            )
                        }
                        item(key = "new") {
                            ListChip(label = "+ New list", selected = false, onClick = { adding = true })
                        }
                    }

                    // The dialog reports null when dismissed. A confirmed name creates a list and
                    // selects it at once.
                    if (adding) NameDialog("New list", "") { name ->
                        adding = false
                        if (name != null) selectedListId = Library.createList(name).id
                    }
                    // The second callback clears the selection only when the list being edited is
                    // the one shown, so the tab never points at a list that is gone.
                    editing?.let { list ->
                        ListEditDialog(list, { editing = null }, { if (selectedListId == list.id) selectedListId = null })
                    }

                    // All shows plain bookmarks, while a named list shows only its own items.
                    val items = selected?.items ?: bookmarks
                    if (items.isEmpty()) {
                        // The empty-state hint differs by source, pointing to the Lists action for
                        // named lists and to + My list for bookmarks.
                        EmptyState(
                            selected?.let { "${it.name} is empty" } ?: "Your list is empty",
                            selected?.let { "Tap Lists on a title page to add it here." }
                                ?: "Tap + My list on a title page to keep it here.",
                            Modifier.fillMaxWidth(),
                        )
                    } else {
                        LazyVerticalGrid(
                            getGridCells(),
                            contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 16.dp + LocalBottomInset.current),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            uniqueItems(items, { "${it.apiName}|${it.url}" }) { PosterCard(it) }
                        }
                    }
                }
            }
        }
    }
}
