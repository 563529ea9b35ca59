/*
 * Builds the wide home screen, with a full-width backdrop behind a lazy column. The column holds a
 * hero banner, an optional continue-watching row, an up-next row, one row per catalog section, and
 * fallback items for catalogs that are loading, offline or empty. The backdrop image comes first
 * from background, then from the last focused item, then from the banner page currently shown.
 * When the banner gains focus it clears lastFocused, turns off backdrop animation and scrolls the
 * list back to the top.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.App
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WideHome(state: HomeState) {
    var lastFocused by rememberRestoredItem<SearchResponse?>(null)
    var bannerFocused by remember { mutableStateOf(false) }
    val list = state.bannerList()
    val listState = rememberLazyListStateFor("home-list")
    val scope = rememberCoroutineScope()
    val pagerState = pagerState(list.lastIndex)
    // Wrapped in derivedStateOf so readers of animateBackdrop are only notified when the negated
    // focus flag actually flips.
    val animateBackdrop by remember { derivedStateOf { !bannerFocused } }
    val background = remember { mutableStateOf<SearchResponse?>(null) }
    // Order of precedence: an explicit background wins, then lastFocused, then the banner at the
    // pager's current page; if the list is empty and nothing is set, backdrop is null.
    val backdrop = background.value ?: lastFocused ?: list.getOrNull(pagerState.currentPage)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The hero takes 70% of the available height, kept within 360–680dp; for example 800dp
        // gives 560dp, while 400dp gives 280dp and is raised to 360dp.
        val heroHeight = (maxHeight * 0.7f).coerceIn(360.dp, 680.dp)
        Backdrop(backdrop, Modifier.fillMaxWidth().height(maxHeight * 0.92f), animateBackdrop = animateBackdrop)
        CompositionLocalProvider(LocalBringIntoViewSpec provides (if (isTv) lowerScroll else minimalScroll)) {
            LazyColumn(Modifier.fillMaxSize(), listState,
                contentPadding = PaddingValues(bottom = (if (App.isTv()) 96.dp else 32.dp) + localBottomInset.current)){

                item(key = "banner") {
                    Box(
                        modifier = Modifier.onFocusChanged {
                            bannerFocused = it.hasFocus
                            if (it.hasFocus) {
                                // Clearing lastFocused lets the backdrop fall back to the banner
                                // page now in view.
                                lastFocused = null
                            }
                            // The scroll is launched only when the list is not already at item 0
                            // with offset 0, so focusing the banner at the top starts no
                            // coroutine.
                            if (it.hasFocus && (listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset != 0)) {
                                scope.launch {
                                    listState.animateScrollToItem(index = 0, scrollOffset = 0)
                                }
                            }
                        },
                        contentAlignment = Alignment.TopStart
                    ) {
                        HeroInfo(state, list = list, pagerState,heroHeight)
                    }
                }
                if (state.continueWatching.isNotEmpty()) {
                    item(key = "continue") {
                        // Focus in the continue-watching row also clears lastFocused, so the
                        // backdrop returns to the banner page.
                        ContinueRow(state.continueWatching, cardWidth = 280.dp) {
                            lastFocused = null
                        }
                    }
                }
                item(key = "upnext") {
                    UpNextRow()
                }
                // Keys combine api name and order, so sections from different providers with the
                // same order stay distinct.
                uniqueItems(state.sections, key = { "${it.api.name}|${it.order}" }) { section ->
                    HomeRow(section)
                }
                // Centred states for a catalog that is still loading, offline or empty.
                if (state.loading && state.sections.isEmpty()) {
                    item { LoadingSkeleton() }
                }
                if (state.offline && state.sections.isEmpty()) {
                    // Retry works only by incrementing catalogVersion on the shared state.
                    item { OfflineState(Modifier.fillMaxWidth(), onRetry = { state.catalogVersion++ }) }
                }
                if (nothingCame(state)) {
                    item { NothingCame(state) }
                }
            }
        }
    }
}
