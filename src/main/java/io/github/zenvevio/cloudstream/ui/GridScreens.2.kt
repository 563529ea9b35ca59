/*
 * Shows one catalog as a poster grid that pages in more content as the user scrolls, under a
 * header whose back button pops the router. CatalogScreen takes its items, page number, has-next
 * and loading flags and grid scroll state from CatalogMemory for the catalog. It resolves the
 * provider and the matching section. A LaunchedEffect then loops: it waits until the scroll nears
 * the end, fetches the next page from Engine, filters it, drops duplicates and appends the rest.
 * The grid reads the same state to draw posters, a spinner while a fetch runs and an empty message
 * once paging stops with no items.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Catalogs
import io.github.zenvevio.cloudstream.ContentFilter
import io.github.zenvevio.cloudstream.Engine
import kotlinx.coroutines.flow.first

/** Shared header row: back button + title. */
@Composable
fun BackBar(title: String, modifier: Modifier = Modifier) {
    GlassSurface {
        Row(
            modifier = modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { Router.pop() }) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back",
                    tint = CatColors.White
                )
            }
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                color = CatColors.White,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
fun CatalogScreen(catalog: Screen.Catalog) {
    val api = remember(catalog) { Engine.provider(catalog.apiName) }
    // The page state comes from CatalogMemory rather than local remembers, so every field below is
    // whatever CatalogMemory holds for this catalog.
    val page = remember(catalog) { CatalogMemory.of(catalog) }
    // Null when there is no provider or no section whose name matches catalog.sectionName; the
    // effect then ends paging at once.
    val section = remember(api) {
        api?.let { Catalogs.all(it) }
            ?.firstOrNull { it.section.name == catalog.sectionName }?.section
    }

    val items = page.items
    var pageNum by page.page
    var hasNext by page.hasNext
    var loading by page.loading
    val grid = page.grid

    // how many items from the end the last visible item may be before the next page loads
    val need = 12
    // derivedStateOf: publish only the near-end flip, not every scroll change
    val nearEnd by remember { derivedStateOf { (grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= items.size - need } }

    LaunchedEffect(catalog) {
        val s = section ?: run {
            hasNext = false; return@LaunchedEffect
        }
        if (api == null) {
            hasNext = false; return@LaunchedEffect
        }
        // Clears any loading flag left set, such as by an earlier run of this effect that was
        // cancelled during a fetch.
        loading = false
        if (!hasNext) return@LaunchedEffect

        // wait until the grid nears its end, then load the next page; repeat while pages remain
        while (true) {
            // Suspends until nearEnd is true. After an append, items.size grows and nearEnd is
            // evaluated again against the longer list.
            snapshotFlow { nearEnd }.first { it }

            loading = true
            val next = Engine.homePage(api, s, pageNum + 1)
            // Takes the row named like the catalog title, or falls back to the first row of the
            // page.
            val fetched = next?.items?.let { h ->
                h.firstOrNull { it.name == catalog.title } ?: h.firstOrNull()
            }
            val filtered = ContentFilter.filter(fetched?.list.orEmpty())
            // Keeps only items whose url is not already listed, since url is also the grid key.
            val fresh = filtered.filter { x -> items.none { it.url == x.url } }
            val limited = Engine.withoutAdultAnime(catalog.title, fresh)
            // append the new page to the existing list
            items.addAll(limited)
            // Paging also stops when a page adds nothing new, so a source that keeps repeating
            // items cannot loop forever.
            hasNext = next?.hasNext == true && limited.isNotEmpty()
            // The page number advances even when every fetched item was filtered out.
            pageNum += 1
            loading = false
            if (!hasNext) return@LaunchedEffect
        }
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BackBar(catalog.title)
        LazyVerticalGrid(
            columns = getGridCells(),
            state = grid,
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 16.dp + LocalBottomInset.current),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            uniqueItems(items, key = { it.url }) { PosterCard(it) }

            if (loading) {
                // The spinner spans a whole grid row, so it sits below the last posters instead of
                // inside a cell.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier
                        .padding(16.dp)
                        .fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            color = CatColors.Crimson, modifier = Modifier
                                .size(18.dp)
                        )
                    }
                }
            }
            // Shown only after paging has finished with nothing listed, not while the first page
            // is still loading.
            if (!loading && !hasNext && items.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.padding(40.dp)) {
                        Text("Nothing here.", style = MaterialTheme.typography.bodyMedium, color = CatColors.TextSecondary)
                    }
                }
            }
        }
    }
}

/**
 * Each column is at least 160dp on screens wider than 600dp and 150dp otherwise. On a 400dp
 * screen, 368dp remains after padding, and (368 + 12) / (150 + 12) rounds down to 2 columns.
 */
@Composable
private fun getGridCells(): GridCells.Adaptive =
    GridCells.Adaptive(
        if (LocalConfiguration.current.screenWidthDp > 600) 160.dp else 150.dp
    )
