/*
 * Builds the home screen and picks its layout from the current configuration. HomeScreen keeps one
 * HomeState and hands it to either the phone layout or the wide (TV/desktop) layout. The phone
 * layout is a logo bar with a Repositories button above a pull-to-refresh list: a hero, an
 * optional continue section, and either the feed rows or a loading or error message. The wide
 * layout works out the featured slides, auto-advances a hero pager, delays backdrop previews, and
 * hides the shared top navigation once scrolled. Drawing of the wide layout is left to
 * wideHomeContent. Both layouts show HomeEditor while state.editing is true, and dismissing the
 * editor clears that flag.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Book
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.Memory
import io.github.zenvevio.cloudstream.R
import io.github.zenvevio.cloudstream.Settings
import kotlinx.coroutines.delay

/**
 * onRepos is optional; when it is null, the phone Repositories button opens the in-screen
 * HomeEditor instead of navigating.
 */
@Composable
fun HomeScreen(
    onOpen: (SearchResponse) -> Unit,
    onSearch: () -> Unit,
    onNav: (Route) -> Unit,
    onRepos: (() -> Unit)? = null,
) {
    // Created once above the layout branch, so whichever layout is shown reads this same HomeState
    // for as long as HomeScreen stays in composition.
    val state = remember { HomeState() }
    // Phone layout runs whenever the window is a phone (portrait OR landscape);
    // everything else gets the wide layout.
    if (Memory.isPhone(LocalConfiguration.current)) {
        PhoneHome(state, onOpen, onSearch, onNav, onRepos)
    } else {
        // The wide layout receives only the state, so onOpen, onSearch, onNav and onRepos are not
        // used on this path.
        WideHome(state)
    }
}

@Composable
/** Phone layout. Top bar (logo + a button that opens the repositories). */
private fun PhoneHome(
    state: HomeState,
    onOpen: (SearchResponse) -> Unit,
    onSearch: () -> Unit,
    onNav: (Route) -> Unit,
    onRepos: (() -> Unit)?,
) {
    ScreenFrame(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The logo is decorative, so it has no content description and accessibility
                // services skip it.
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier
                        .width(116.dp)
                        .height(66.dp),
                )
                // A weighted spacer takes all the free width, which pushes the Repositories button
                // to the right end of the bar.
                Spacer(Modifier.weight(1f))
                // Top button goes to the Repositories screen.
                // Falls back to the popup editor when onRepos isn't passed.
                Surface(
                    onClick = onRepos ?: { state.editing = true },
                    shape = RoundedCornerShape(9.dp),
                    color = Color.Transparent,
                ) {
                    // Merging descendants turns the icon and label into one accessibility node,
                    // read as a single "Repositories" button.
                    Row(
                        Modifier
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                            .semantics(mergeDescendants = true) {
                                contentDescription = "Repositories"
                                role = Role.Button
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The icon has a null description because the merged row above already
                        // supplies one.
                        Icon(
                            Icons.Rounded.Book, null,
                            tint = CsText,
                            modifier = Modifier.size(17.dp),
                        )
                        Text(
                            "Repositories",
                            color = CsText,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            // The spinner is driven by state.loading, and pulling calls state.load(); weight(1f)
            // gives this box all the height left under the top bar.
            PullRefreshBox(
                state.loading,
                { state.load() },
                Modifier
                    .fillMaxSize()
                    .weight(1f)
                    .padding(horizontal = 16.dp),
            ) {
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 24.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    item {
                        // Settings.heroSlider is read on every recomposition, so toggling it
                        // switches between the rotating hero and a single still image.
                        if (Settings.heroSlider) {
                            FeaturedHero(
                                state.featured,
                                onOpen,
                                onRandom = null,
                            )
                        } else {
                            // Slider off → single still surface from the normal home feed.
                            StillHero(
                                items = state.featured,
                                onOpen = onOpen,
                            )
                        }
                    }
                    // Empty history adds no item at all, so no blank gap is left under the hero.
                    if (state.viewed.isNotEmpty()) {
                        item { ContinueSection(state.viewed, onOpen = onOpen) }
                    }
                    // The order of these checks matters: the loading and error messages appear
                    // only while rows is empty. If a refresh fails while rows are already loaded,
                    // the rows stay on screen and no error replaces them.
                    if (state.loading && state.rows.isEmpty()) {
                        item { ErrorState("Loading…") }
                    } else if (state.loadError && state.rows.isEmpty()) {
                        item {
                            ErrorState(
                                "This app was not built with a repository.\nSet repositories in the app's options.",
                            )
                        }
                    } else {
                        // Row names serve as the lazy-list keys, so they must be unique within
                        // rows, because LazyColumn rejects duplicate keys.
                        items(state.rows, key = { it.name }) { r ->
                            HomeRow(r, onOpen)
                        }
                    }
                }
            }
        }
    }
    // The editor is drawn outside ScreenFrame so that it overlays the whole phone layout; on this
    // path only the fallback button sets editing.
    if (state.editing) HomeEditor(state) { state.editing = false }
}

/** TV / desktop layout. */
@Composable
private fun WideHome(state: HomeState) {
    // The list state comes from HomeState, so this layout reads its scroll position from that
    // object.
    val wideList = state.wideList
    // Slider off or data saver on → only the first featured item, no rotating hero.
    val featured = if (Settings.heroSlider && !Memory.saver) state.featured else state.featured.take(1)
    // The page count is at least 1, so the pager still has one page when featured is empty;
    // current then falls back to null.
    val pager = rememberPagerState { featured.size.coerceAtLeast(1) }
    var holding by remember { mutableStateOf(false) } // pause auto-advance while a button is held
    // Auto-advance the hero every 9s unless paused. Skipped when there is only one slide
    // (nothing to advance to).
    LaunchedEffect(featured.size, holding) {
        // For example, with 3 slides on page 2, (2 + 1) % 3 = 0 wraps back to the first slide.
        // Because the effect restarts whenever holding changes, setting it to true cancels the
        // pending delay at once.
        while (featured.size > 1 && !holding) { delay(9_000); pager.animateScrollToPage((pager.currentPage + 1) % featured.size) }
    }
    // The featured slide the layout is built around (clamped: it never outruns a shorter list).
    val current = featured.getOrNull(pager.currentPage.coerceIn(0, (featured.size - 1).coerceAtLeast(0)))
    // Poster wall browsing preview: hovering/focusing a poster swaps the ambient backdrop to
    // it after a short dwell (so skimming down the grid doesn't strobe colours).
    var browsing by remember { mutableStateOf<SearchResponse?>(null) }
    // The response actually rendered behind the hero. It follows the browsed poster only after
    // this short delay, so hovering a row of posters cannot fire a backdrop request for each one.
    var shown by remember { mutableStateOf<SearchResponse?>(null) }
    LaunchedEffect(browsing) {
        // A new browsing value restarts this effect and cancels the pending delay, so only a
        // poster held for 450 ms reaches shown. Clearing browsing to null skips the delay and
        // applies immediately.
        if (browsing != null) delay(450)
        shown = browsing
    }
    // Hide the top navigation once the list is scrolled past its first item.
    val scrolled by remember { derivedStateOf { wideList.firstVisibleItemIndex > 0 } }
    // This writes into the shared TopNavState, so the top navigation outside this screen reacts to
    // the scroll.
    LaunchedEffect(scrolled) { TopNavState.hiddenOnHome = scrolled }
    // Resetting the flag on dispose stops other screens from inheriting a hidden top navigation
    // after this one leaves.
    DisposableEffect(Unit) { onDispose { TopNavState.hiddenOnHome = false } }
    // The scope is tied to this composable, so coroutines launched through it are cancelled when
    // WideHome leaves composition.
    val scope = rememberCoroutineScope()

    BoxWithConstraints(Modifier.fillMaxSize()) {
        wideHomeContent(
            current = current,
            shown = shown,
            scrolled = scrolled,
            wideList = wideList,
            scope = scope,
            state = state,
            featured = featured,
            pager = pager,
            holding = holding,
            browsing = browsing,
        )
    }

    // Shown over the wide layout while state.editing is true; the dismiss callback sets the flag
    // back to false.
    if (state.editing) HomeEditor(state) { state.editing = false }
}
