/*
 * Renders the Home tab. HomeScreen gets the remembered home state and shows the wide or phone
 * layout, and over either it shows the editor while state.editing is set; the editor closes by
 * clearing that flag. With no providers it falls back to NoExtensions, which uses PluginManager's
 * progress, failures and installed list plus Engine's providers to explain why Home is empty. Its
 * buttons either clear the language and media settings and bump the plugin version, or retry
 * failed loads in the background.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.elvarex.cloudstream3.AnimeSearchResponse
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.TvSeriesSearchResponse
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil3.Image
import com.elvarex.cloudstream3.EpisodeResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.Score
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Bookmark
import io.github.zenvevio.cloudstream.Catalogs
import io.github.zenvevio.cloudstream.CloudBackup
import io.github.zenvevio.cloudstream.ContentFilter
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.MdbList
import io.github.zenvevio.cloudstream.Metadata
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.Profiles
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.UpNext
import io.github.zenvevio.cloudstream.WatchEntry
import io.github.zenvevio.cloudstream.WeTrakrSync
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(modifier: Modifier = Modifier) = Box(modifier) {
    val state = rememberHomeState()
    // The early return means no layout and no editor is composed without providers.
    if (state.providers.isEmpty()) { NoExtensions(); return@Box }
    if (isWide()) WideHome(state) else PhoneHome(state)
    if (state.editing) HomeEditor(state) { state.editing = false }
}

@Composable
private fun NoExtensions() {
    val progress by PluginManager.progress.collectAsState()
    // While extensions are still being loaded, show a spinner instead of the empty state.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // return@Box leaves only the Box content lambda, so the spinner replaces the whole
        // empty-state column while loading runs.
        if (progress.running) { Spinner(); return@Box }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            val installed = PluginManager.installed()
            if (installed.isNotEmpty()) {
                // Extensions are installed but none shows on Home: explain why
                // (load errors, active filters, or no main pages at all).
                val errors = PluginManager.failures
                val all = Engine.allProviders()
                // A provider counts as hidden only if it has a main page and ContentFilter rejects
                // it. For example, five providers, three with main pages and one of those
                // rejected, gives a count of 1.
                val filtered = all.filter { it.hasMainPage }.filter { !ContentFilter.allows(it) }
                EmptyState(
                    title = "${installed.size} extensions installed, none on Home",
                    body = buildList {
                        if (errors.isNotEmpty())
                            // At most three failures are listed. Each shows its key and message,
                            // or the exception class name when the message is null, and is cut to
                            // 120 characters.
                            add("${errors.size} couldn't load: " + errors.entries.take(3).joinToString("; ") {
                                (it.key + " (" + (it.value.message ?: it.value.javaClass.simpleName) + ")").take(120)
                            })
                        if (filtered.isNotEmpty()) add("${filtered.size} are hidden by your extension languages or preferred media (Settings → Providers), or by this profile.")
                        // This line is added only when neither other reason applies, so the body
                        // is never empty.
                        if (errors.isEmpty() && filtered.isEmpty()) add("None of them has a Home page of its own (some extensions only search).")
                    }.joinToString("\n"),
                    action = "Extensions"
                ) { Nav.select(Tab.EXTENSIONS) }
                if (filtered.isNotEmpty()) PillButton("Show all languages and media") {
                    // Both settings are emptied before bumpVersion runs, so whatever reacts to the
                    // new version sees the cleared values.
                    Settings.extensionLanguages = emptySet(); Settings.mediaTypes = emptySet()
                    PluginManager.bumpVersion()
                }
                if (errors.isNotEmpty()) PillButton("Try loading them again", modifier = Modifier.padding(top = 8.dp)) {
                    // GlobalScope keeps the retry running even after this screen leaves
                    // composition.
                    GlobalScope.launch { retryFailedLoads() }
                }
            } else {
                EmptyState(
                    title = "Welcome to Stream Goat",
                    body = "Add a repository and install an extension to fill Home. " +
                        "Extensions are the same ones the official app uses.",
                    action = "Add extensions"
                ) { Nav.select(Tab.EXTENSIONS) }
                // The restore button appears only when CloudBackup is configured.
                if (CloudBackup.configured) PillButton("Restore from Google Drive", Icons.Filled.CloudDownload) { CloudUi.restoreFromDrive() }
            }
        }
    }
}

/** A runtime in minutes as "1h 35m", or "45m" under an hour. */
internal fun formatMinutes(minutes: Int): String =
    if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"

/** The list entry's own score out of ten, or null when it has none. */
internal fun scoreText(item: SearchResponse): String? = item.score?.toString(10)

/*
 * Builds the phone home screen as one lazily composed column driven entirely by a HomeState. Fixed
 * rows such as the header, chips, source bar, hero and up-next come first under constant keys,
 * followed by one item per catalog section and then the fallback states. The scroll position lives
 * in state.phoneList, so it is held by the HomeState rather than by this composable. Source
 * picking, catalog editing and retry all work on the same HomeState that is passed down.
 */
@Composable
fun PhoneHome(state: HomeState) {
    // Phone layout: one vertical list with the header, genre chips, source row, hero, continue row and every
    // catalog section, followed by the loading, offline and nothing-found states when there are no sections.
    val bottomInset = LocalBottomInset.current
    // Bottom padding adds the LocalBottomInset value to a fixed 24dp, so the last item can scroll
    // past that inset; for example, a 56dp inset gives 80dp.
    LazyColumn(
        Modifier.fillMaxSize(),
        state.phoneList,
        contentPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 24.dp + bottomInset),
    ) {
        item(key = "header") { PhoneHeader() }
        item(key = "chips") { SectionChips() }
        item(key = "from") {
            // "From [source]" with the search, discover and edit-catalog buttons pushed to the right edge.
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 2.dp, end = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("From", style = MaterialTheme.typography.bodyMedium)
                SourcePicker(state, plain = true)                         // pick which repo to browse
                Spacer(Modifier.weight(1f))                                 // → everything past this rides the right edge
                HomeSearchButton(compact = true)
                Spacer(Modifier.width(8.dp))
                DiscoverButton()
                Spacer(Modifier.width(8.dp))
                EditCatalogsButton(state)
            }
        }
        item(key = "hero") { PhoneHero(state) }
        // The continue item exists only while there is something to resume, so an empty list adds
        // no item at all rather than an empty row.
        if (state.continueWatching.isNotEmpty()) item(key = "continue") {
            ContinueRow(state.continueWatching, cardWidth = 200.dp)      // resume shelf
        }
        item(key = "upnext") { UpNextRow(200.dp) }
        item(key = "mdblist") { MdbListRows(posterWidth = 112.dp) }
        val sections = state.sections
        // Keys made unique so two sections with the same source name and order don't collide.
        val keys = uniqueKeys(sections) { it.api.name + "|" + it.order }
        // Keys are looked up by index into keys, which must keep the same length and order as
        // sections, and each item receives its index plus the whole list.
        items(
            count = sections.size,
            key = { keys[it] },
            itemContent = { idx -> PhoneHomeSectionItem(sections, idx) },
        )
        // The skeleton shows only before any section has arrived, so once one section exists,
        // loading no longer adds a placeholder.
        if (state.loading && state.sections.isEmpty()) {
            item { Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) { Spinner(Modifier.fillMaxWidth().height(200.dp)) } }
        }
        // Retry only increments state.catalogVersion. This check is independent of the skeleton
        // check, so both can show together when loading and offline are both true with no
        // sections.
        if (state.offline && state.sections.isEmpty()) item { OfflineState(Modifier.fillMaxWidth(), onRetry = { state.catalogVersion++ }) }
        // Whether the nothing-found item appears is decided entirely by nothingCame, separately
        // from the two checks above.
        if (state.nothingCame()) item { NothingCame(state) }
    }
}

/** "Banner slides through the top titles" (Settings → Appearance): off, the banner holds the first title only. */
private fun bannerTitles(all: List<SearchResponse>) = if (Settings.heroSlider) all else all.take(1)

/** With more than one title the banner moves on every 9 s, wrapping back to the first. */
@Composable
private fun BannerSlides(pager: PagerState, count: Int) {
    LaunchedEffect(count) { while (count > 1) { delay(9_000); pager.animateScrollToPage((pager.currentPage + 1) % count) } }
}

/*
 * Renders the phone home-screen hero as a horizontal pager over the featured titles in HomeState,
 * one full-width card per title. Each page looks up details for its title and prefers them over
 * the list entry's own poster, headers and score, using the entry's values while details is null.
 * Tapping a card opens the title. Its play button starts playback through a coroutine scope held
 * by this composable. Dots under the pager follow the current page, and with no featured titles a
 * plain block takes the hero's place.
 */
/**
 * Phone hero banner: the featured titles in a pager with their artwork,
 * details and a play button, followed by page dots.
 */
@Composable
private fun PhoneHero(state: HomeState) {
    val featured = bannerTitles(state.featured)
    val scope = rememberCoroutineScope()
    // The page count is never zero. With an empty list the pager is not composed at all, because
    // the placeholder branch below runs instead.
    val pager = rememberPagerState { featured.size.coerceAtLeast(1) }
    BannerSlides(pager, featured.size)
    // Only the first section's name is used, as the ranking label for every page. When there are
    // no sections it is null and the rank entry is left out.
    val topSection = state.sections.firstOrNull()?.list?.name
    Column(Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.Top) {
        if (featured.isEmpty()) {
            Box(
                Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .height(440.dp)
                    .background(Palette.surface, RoundedCornerShape(30.dp)),
            )
        } else {
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp),
                pageSpacing = 12.dp,
            ) { page ->
                val response = featured[page]
                // Details are looked up per page by apiName and url and may be null. Every use
                // below falls back to the entry itself or drops the item.
                val details = rememberDetails(response.apiName, response.url)
                val shape = RoundedCornerShape(30.dp)
                // Shadow comes before clip so the shadow is drawn around the rounded shape rather
                // than cut off by it. The card modifier makes the whole card open the title.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(460.dp)
                        .shadow(20.dp, shape)
                        .clip(shape)
                        .card(shape, 1f, onClick = { openTitle(response) }),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The poster and its request headers are taken from the same source, either
                    // details or the response, so the headers match the URL they are sent with.
                    NetImage(
                        details?.posterUrl ?: response.posterUrl,
                        Modifier.fillMaxSize(),
                        headers = details?.posterHeaders ?: response.posterHeaders,
                    )
                    // Bottom scrim with a film-grain overlay.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .grain()
                            .background(
                                Brush.verticalGradient(
                                    0f to Color.Transparent,
                                    0.72f to Color.Transparent,
                                    1f to Color.Black.copy(alpha = 0.85f),
                                ),
                            ),
                    )
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(horizontal = 18.dp, vertical = 18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // listOfNotNull drops every missing part. For example, year 2021, duration
                        // 95, score 8 and a first section named Trending on page 0 give four
                        // items, the last being "#1 in Trending". A duration of 0 or less is
                        // dropped, and a score whose text is "0" is dropped.
                        val meta = listOfNotNull(
                            details?.year?.toString(),
                            details?.duration?.takeIf { it > 0 }?.let { formatMinutes(it) },
                            (details?.score?.toString(10) ?: scoreText(response))
                                ?.takeIf { it != "0" }?.let { "★ $it" },
                            topSection?.let { "#${page + 1} in $it" },
                        )
                        // When every part is missing, no meta line is drawn, so the play button
                        // sits directly under the artwork.
                        if (meta.isNotEmpty()) {
                            Text(
                                meta.joinToString(" · "),
                                modifier = Modifier.padding(top = 4.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color.White.copy(alpha = 0.8f),
                                maxLines = 1,
                            )
                        }
                        // The scope comes from rememberCoroutineScope, so the playback call runs
                        // in a scope tied to this composable's place in the composition.
                        PillButton(
                            label = "Watch now",
                            icon = Icons.Filled.PlayArrow,
                            modifier = Modifier.padding(top = 14.dp),
                            onClick = { Playback.playFrom(scope, response) },
                        )
                    }
                }
            }
            // Page dots.
            if (featured.size > 1) {
                // Dots are only shown for two or more titles, since a single dot would carry no
                // information.
                Row(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (i in featured.indices) {
                        // Reading pager.currentPage here makes the row recompose as pages change.
                        // The active dot stretches to 18 dp wide while the others stay at 6 dp.
                        val active = pager.currentPage == i
                        Box(
                            Modifier
                                .size(width = if (active) 18.dp else 6.dp, height = 6.dp)
                                .background(
                                    if (active) Palette.accent else Color.White.copy(alpha = 0.35f),
                                    CircleShape,
                                ),
                        )
                    }
                }
            }
        }
    }
}

/*
 * Two composables for the home screen. MetaLine builds a row of details from a LoadResponse and
 * falls back to the search item only for the score. SourcePicker shows the current source as a
 * tappable pill that opens SourceList. Its open flag lives in remembered local state: a tap on the
 * pill sets it, and SourceList's dismiss callback clears it.
 */
@Composable
fun SourcePicker(state: HomeState, modifier: Modifier = Modifier, plain: Boolean = false) {
    // The flag survives recomposition but resets to closed when SourcePicker leaves composition.
    var open by remember { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // `plain` drops the pill's own glass background and uses a tighter leading padding.
        Row(
            Modifier.card(RoundedCornerShape(50)) { open = true }
                .then(if (plain) Modifier else Modifier.barGlass(RoundedCornerShape(50), 8))
                .padding(start = if (plain) 6.dp else 14.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows "Source" when no api is selected; long names are cut to one line within 180dp.
            Text(
                state.api?.name ?: "Source",
                modifier = Modifier.widthIn(max = 180.dp),
                style = MaterialTheme.typography.labelLarge,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Icon(Icons.Filled.ArrowDropDown, null, tint = Color.White)
        }
        // The list sits in the same Box, anchored top-start over the pill, and its callback closes
        // it.
        if (open) SourceList(state) { open = false }
    }
}

/*
 * Shows a source-picker dialog that filters the providers by a search text held in local state,
 * opens the list scrolled near the current source, and moves focus to the search field shortly
 * after opening. The dialog body gets the filtered list, the pinned providers, and the same search
 * state and focus requester, so typing there updates searchText and recomputes filteredSources.
 */
@Composable
private fun SourceList(
    state: HomeState,
    onClose: () -> Unit,
) {
    val searchText = remember { mutableStateOf("") }
    val pinned = Settings.pinnedProviders
    // A blank query keeps every provider; otherwise the trimmed text is matched case-insensitively
    // as a substring, so " an " matches "Anime".
    val filteredSources = state.providers.filter {
        searchQuery(searchText).isBlank() ||
            it.name.contains(searchQuery(searchText).trim(), ignoreCase = true)
    }
    // This is -1 when state.api is not in the list; the coercion below then starts at 0. Index 5
    // gives a first visible row of 3.
    val selectedIndex = state.providers.indexOfFirst { provider -> provider == state.api }
    // Open the list a couple of rows above the current source so it is visible with some context
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (selectedIndex.coerceAtLeast(0) - 2).coerceAtLeast(0)
    )
    val searchFocusRequester = remember { FocusRequester() }

    Dialog(onDismissRequest = onClose) {
        sourceListContent(
            vm = state,
            listState = listState,
            providers = filteredSources,
            pinned = pinned,
            onClose = onClose,
            filterText = searchText,
            firstRequester = searchFocusRequester,
        )
    }

    // Give the dialog a moment to attach before moving focus to the search field
    LaunchedEffect(Unit) {
        delay(80)
        // A failed focus request is ignored instead of crashing.
        runCatching { searchFocusRequester.requestFocus() }
    }
}

/**
 * The value is read during composition, so each edit recomposes and refilters.
 */
private fun searchQuery(state: MutableState<String>): String = state.value

/*
 * Renders the extension picker panel: a title, an optional filter field, a lazy list of extension
 * rows and a footer hint. The caller owns the list state, the filter text, the focus requester and
 * the providers and pinned lists. This code only writes typed text back into filterText and
 * reports row clicks and long presses to HomeState. A click closes the panel first and then passes
 * the chosen extension to HomeState.
 */
@Composable
private fun sourceListContent(
    vm: HomeState,
    listState: LazyListState,
    providers: List<MainAPI>,
    pinned: List<String>,
    onClose: () -> Unit,
    filterText: MutableState<String>,
    firstRequester: FocusRequester,
) {
    Column(Modifier.widthIn(max = 460.dp).fillMaxWidth().heightIn(max = 560.dp).background(Palette.surface, RoundedCornerShape(20.dp)).padding(vertical = 12.dp).freshOkOnly()) {
        Text("Extensions", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp))

        // The filter field is shown only when there are more than 8 extensions.
        if (vm.providers.size > 8) {
            // The field reads and writes the caller's filterText, but the rows below are built
            // from the providers argument as given, and this code does not narrow them by the
            // text.
            val query = filterText.value
            OutlinedTextField(
                value = query,
                onValueChange = { filterText.value = it },
                singleLine = true,
                placeholder = { Text("Filter extensions…") },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).remoteStop(),
            )
        }

        // Long-pressing a row toggles its pin.
        LazyColumn(state = listState, modifier = Modifier.weight(1f, fill = false)) {
            // LazyColumn keys must be unique, so the index is added to the name; two extensions
            // both named A at positions 0 and 3 get the keys A|0 and A|3.
            items(providers.size, key = { providers[it].name + "|" + it }) { idx ->
                val p = providers[idx]
                val isPinned = pinned.contains(p.name)
                // Only the row equal to vm.api carries firstRequester, so the caller's focus
                // request lands on the current extension; if no row matches, the requester is
                // attached to nothing.
                val rowMod = Modifier.fillMaxWidth().then(
                    if (p == vm.api) Modifier.focusRequester(firstRequester) else Modifier,
                )
                Row(
                    rowMod.card(RoundedCornerShape(8.dp), 1f, onLongClick = { vm.togglePin(p) }, onClick = { onClose(); vm.choose(p) }).padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 22dp box keeps every name aligned whether or not the check mark is
                    // drawn.
                    Box(Modifier.size(22.dp), contentAlignment = Alignment.TopStart) {
                        if (p == vm.api) Icon(Icons.Filled.Check, null, tint = Palette.accent)
                    }
                    Text(
                        p.name,
                        modifier = Modifier.padding(start = 10.dp).weight(1f, fill = false),
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (isPinned) Icon(Icons.Filled.Star, "Pinned", tint = Palette.accent, modifier = Modifier.padding(start = 10.dp).size(18.dp))
                }
            }
        }

        Text(
            "Hold an extension to pin it to the top",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        )
    }
}

/*
 * Shows a horizontal "Up next" row of poster cards for the current profile, with an action sheet
 * per card. UpNextRow subscribes to Library changes and bumps a counter; that counter and the
 * profile id are the keys of a produceState loader that calls UpNext.items() and stores the result
 * in HomeRowsMemory. UpNextItemCard renders one entry and opens its sheet, which can remove the
 * entry, toggle watched or open the detail view.
 */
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
        watched = Library.isWatched(api.name, item.next.data)
    )
    if (showSheet) {
        PosterActionSheet(
            title = search.name,
            watched = Library.isWatched(api.name, item.next.data),
            extraAction = {
                TextButton(
                    onClick = {
                        Library.removeUpNext(api.name, search.url)
                        showSheet = false
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Remove from Continue Watching") }
            },
            // The episode offered goes through the Library's marks and on to WeTrakr, as the details page's Mark watched.
            onToggleWatched = {
                if (Library.isWatched(api.name, item.next.data)) { Library.markUnwatched(api.name, search.url, listOf(item.next.data)); WeTrakrSync.unmark(search, listOf(item.next)) }
                else { Library.markWatched(api.name, search.url, search.name, search.posterUrl, listOf(item.next.data to item.next.label)); WeTrakrSync.push(search, listOf(item.next)) }
            },
            onDismiss = { showSheet = false },
            onWatch = { Playback.play(api, search, item.next) }
        )
    }
}

/** A poster's actions in a small dialog: watch, toggle watched, and what [extraAction] adds. */
@Composable
private fun PosterActionSheet(
    title: String,
    watched: Boolean,
    extraAction: @Composable () -> Unit,
    onToggleWatched: () -> Unit,
    onDismiss: () -> Unit,
    onWatch: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.widthIn(max = 420.dp).background(Palette.surface, RoundedCornerShape(20.dp)).padding(16.dp).freshOkOnly()) {
            Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            TextButton(onClick = { onDismiss(); onWatch() }, modifier = Modifier.fillMaxWidth()) { Text("Watch") }
            TextButton(onClick = { onToggleWatched(); onDismiss() }, modifier = Modifier.fillMaxWidth()) {
                Text(if (watched) "Mark as unwatched" else "Mark as watched")
            }
            extraAction()
        }
    }
}

/** Top-10 style rows, whose first ten posters carry their rank. */
internal fun isRankedRow(name: String): Boolean = Regex("""\btop\s*(10|ten)\b""", RegexOption.IGNORE_CASE).containsMatchIn(name)

/*
 * Shows the home screen's MDBList section: it loads rows through MdbList, caches the result in
 * HomeRowsMemory under a profile, key and links string, and draws each row as a titled LazyRow of
 * poster cards. Cached rows for the same key appear at once, and the fresh load replaces them when
 * it finishes.
 */
/**
 * Loads the MDBList rows for the current profile and draws each row as a titled,
 * horizontally scrolling strip of posters.
 */
@Composable
fun MdbListRows(posterWidth: Dp) {
    // Cached rows are only reused while the profile, key and list links stay the same.
    val key = Profiles.current.id + "|" + Settings.mdblistKey + Settings.mdblistLinks
    // A cache entry made under another key, such as a different profile, is ignored, so the
    // section starts empty.
    val cached = HomeRowsMemory.mdb.takeIf { it.first == key }?.second ?: emptyList()
    // produceState restarts whenever key changes. A failed load keeps the rows cached for this
    // key.
    val rows by produceState(cached, key) {
        val loaded = runCatching { MdbList.rows() }.getOrDefault(cached)
        HomeRowsMemory.mdb = key to loaded
        value = loaded
    }
    val edge = if (isWide()) 40.dp else 16.dp
    Column {
        for (row in rows) {
            Column(Modifier.padding(top = 12.dp)) {
                SectionTitle(row.title, Modifier.padding(horizontal = edge))
                TvRowScroll { rowState ->
                    LazyRow(
                        state = rowState,
                        contentPadding = PaddingValues(edge, 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(if (isWide()) 14.dp else 10.dp),
                    ) {
                        // Ranked rows number their first ten entries by url.
                        val ranks = if (isRankedRow(row.title)) {
                            // Maps the first ten urls to ranks 1 to 10. If a url repeats, toMap
                            // keeps its later rank.
                            row.items.take(10).mapIndexed { index, item -> item.url to index + 1 }.toMap()
                        } else {
                            emptyMap()
                        }
                        // The row title is part of each item key, so the same url gets a different
                        // key in each row.
                        uniqueItems(row.items, key = { "mdb|" + row.title + "|" + it.url }) { item ->
                            PosterCard(item, width = posterWidth, rank = ranks[item.url])
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows a "Continue Watching" section as a horizontally scrolling row of watched cards, one per
 * entry, with a dropdown menu for acting on a single entry. Each entry is identified by the string
 * apiName|url, which keys the row items and picks the card that receives the row's focus
 * requester. Both menu actions close the menu and then update Library.
 */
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

/** One resume card: a tap opens the title, a long press or the menu key opens [WatchedMenu]. */
@Composable
private fun WatchedCard(entry: WatchEntry, width: Dp, requester: FocusRequester?, onFocus: () -> Unit) {
    val menu = remember { mutableStateOf(false) }
    Box(Modifier.onPreviewKeyEvent(remember { ContinueRowMenuKeyHandler(menu) }), contentAlignment = Alignment.TopStart) {
        WideCard(
            title = entry.name, subtitle = entry.leftText(), posterUrl = entry.posterUrl, progress = entry.progress.toFloat(),
            width = width, modifier = if (requester != null) Modifier.focusRequester(requester) else Modifier,
            onFocus = onFocus, onLongClick = { menu.value = true }, onClick = { openTitle(entry) },
        )
        WatchedMenu(menu.value, entry) { menu.value = false }
    }
}

@Composable
fun WatchedMenu(open: Boolean, e: WatchEntry, onDismiss: () -> Unit) {
    DropdownMenu(expanded = open, onDismissRequest = onDismiss, modifier = Modifier.freshOkOnly()) {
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

/*
 * Renders one home section as a titled, horizontally scrolling row of cards that ends in a
 * view-all tile. The title and the tile share one remembered callback that opens the Catalog
 * screen using the section's api, section and list names. A single FocusRequester goes to
 * TvRowScroll and to the card whose url matches the first item's url. Ranks, card width and the
 * wide layout are computed inside the remembered row content.
 */
@Composable
fun CatalogRow(
    section: Engine.HomeSection,
    posterWidth: Dp,
    onFocus: ((SearchResponse) -> Unit)? = null
) {
    // The same padding is used for the title and the row content, so the two stay aligned.
    val hPad = if (isWide()) 40.dp else 16.dp
    Column(Modifier.padding(top = 12.dp)) {
        // Keying on section keeps this lambda the same object across recompositions, which keeps
        // the row content's remember key stable.
        val onViewAll = remember(section) {
            fun() {
                Nav.open(
                    Screen.Catalog(
                        section.api.name,
                        section.section.name,
                        section.list.name
                    )
                )
            }
        }
        SectionTitle(
            section.list.name, Modifier.padding(horizontal = hPad),
            actionLabel = if (isTv()) null else "View all",
            onAction = onViewAll
        )
        val row = remember { FocusRequester() }
        // This is null for an empty list, so no requester is passed to TvRowScroll.
        val firstUrl = section.list.list.firstOrNull()?.url
        TvRowScroll(if (firstUrl != null) row else null) { listState ->
            LazyRow(
                state = listState,
                contentPadding = PaddingValues(horizontal = hPad, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(if (isWide()) 14.dp else 10.dp),
                content = remember(section, posterWidth, firstUrl, onFocus, onViewAll) {
                    {
                        // "Top 10" ranking for the row that needs it.
                        val ranks = if (isRankedRow(section.list.name) || isRankedRow(section.section.name))
                            // The first ten urls map to ranks 1 to 10; if a url repeats, toMap
                            // keeps its later rank.
                            section.list.list.take(10).mapIndexed { i, r -> r.url to i + 1 }.toMap()
                        else emptyMap()

                        // Rows with horizontal images, or flagged wide in WideRows, show wide posters.
                        val wideKey = "${section.api.name}|${section.list.name}"
                        val horizontal = section.list.isHorizontalImages || WideRows.wide[wideKey] == true
                        // For example, a posterWidth of 120.dp gives 216.dp cards.
                        val cardWidth = if (horizontal) posterWidth * 1.8f else posterWidth

                        uniqueItems(section.list.list, { it.url }) { r ->
                            CatalogCard(
                                response = r,
                                width = cardWidth,
                                requesterOnce = if (r.url == firstUrl) row else null,
                                onFocus = onFocus,
                                horizontal = horizontal,
                                rank = ranks[r.url]
                            )
                        }
                        // The fixed key lets this tile sit alongside the url-keyed cards, and it
                        // always uses posterWidth rather than cardWidth.
                        item(key = "view-all") {
                            ViewAllTile(section.list.name, posterWidth, onViewAll)
                        }
                    }
                }
            )
        }

    }
}

/** One poster of a catalog row, with its rank beside it in ranked rows. */
@Composable
private fun CatalogCard(
    response: SearchResponse,
    width: Dp,
    requesterOnce: FocusRequester?,
    onFocus: ((SearchResponse) -> Unit)?,
    horizontal: Boolean,
    rank: Int?,
) {
    val card = @Composable {
        PosterCard(
            response, width, if (requesterOnce != null) Modifier.focusRequester(requesterOnce) else Modifier,
            onFocus = onFocus?.let { { it(response) } }, wide = horizontal, onClick = { openTitle(response) },
        )
    }
    if (rank != null) RankedPoster(rank, width, card) else card()
}

/*
 * Builds the info panel for the focused search result. Provider details are looked up from the
 * item's apiName and url, and metadata is derived from those details. Both results feed a
 * bottom-aligned column of label, title, meta line and plot.
 */
// Shows the provider label, title, meta line and plot of the focused search result.
@Composable
private fun FocusInfo(item: SearchResponse, modifier: Modifier) {
    // Details may be null, as the safe calls below show, so every use of them must handle their
    // absence.
    val details = rememberDetails(item.apiName, item.url)
    // Metadata is built from details, so it follows them and can also be null.
    val metadata = rememberMetadata(details)
    // Arrangement.Bottom keeps the text anchored to the bottom of whatever height the caller's
    // modifier gives.
    Column(
        modifier = modifier.padding(start = 48.dp, top = 28.dp, end = 24.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = item.apiName.uppercase(),
            color = Palette.accent,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = item.name,
            style = MaterialTheme.typography.displayMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(vertical = 6.dp)
        )
        // MetaLine gets the possibly-null details alongside the item.
        MetaLine(item, details)
        // A blank plot from the provider falls back to the metadata overview.
        val plot = details?.plot?.takeIf { it.isNotBlank() } ?: metadata?.overview
        // The plot row is left out entirely when neither source has text. For example, a plot of "
        // " with no overview shows nothing.
        if (plot != null) {
            Text(
                text = plot,
                style = MaterialTheme.typography.bodyLarge,
                color = Palette.text.copy(alpha = 0.8f),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

/*
 * Renders the home screen's backdrop from a SearchResponse by resolving its details and metadata,
 * choosing an artwork URL and headers, and drawing them through NetImage. When
 * ThemeState.fromArtwork is set, each painted image is passed to ArtworkColour, and a non-null
 * result is written to the shared ThemeState.artwork.
 */
// Full-screen artwork behind the home screen: crossfades between items, fades the artwork
// out at the edges, dims it on request and lays grain on top.
@Composable
private fun Backdrop(item: SearchResponse?, modifier: Modifier, dim: Boolean) {
    // The artwork layer's alpha is 1 minus this value, so full dimming leaves it at 1 - 0.72 =
    // 0.28.
    val dimAlpha by animateFloatAsState(if (dim) 0.72f else 0f, label = "dim")
    Crossfade(
        targetState = item,
        modifier = modifier,
        label = "backdrop",
    ) { res ->
        Box(Modifier.fillMaxSize()) {
            Box(
                Modifier.fillMaxSize()
                    .then(Modifier.graphicsLayerAlpha(1f - dimAlpha))
                    .artworkFade(
                        listOf(0f to 1f, 0.3f to 0.88f, 0.55f to 0.35f, 0.8f to 0f),
                        listOf(0f to 0.5f, 0.18f to 0f, 0.5f to 0f, 0.78f to 0.9f, 1f to 1f),
                    ),
            ) {
                if (res != null) {
                    val details = rememberDetails(res.apiName, res.url)
                    val meta = rememberMetadata(details)
                    // Fallback order: metadata backdrop (only while Metadata.artwork is on), then
                    // details background, details poster, then the result's own poster.
                    val artUrl = meta?.backdrop?.takeIf { Metadata.artwork }
                        ?: details?.backgroundPosterUrl ?: details?.posterUrl ?: res.posterUrl
                    // Headers come from details whenever it has them, whichever source supplied
                    // the URL.
                    val artHeaders = details?.posterHeaders ?: res.posterHeaders
                    NetImage(
                        url = artUrl,
                        modifier = Modifier.fillMaxSize(),
                        headers = artHeaders,
                        alignment = Alignment.TopCenter,
                        unbounded = false,
                        onPainted = if (ThemeState.fromArtwork) {
                            // Keyed on artUrl, so the callback is rebuilt only when the URL
                            // changes; a null URL is passed as an empty string.
                            remember(artUrl) {
                                { img: Image ->
                                    ArtworkColour.of(artUrl ?: "", img)?.let { ThemeState.artwork = it }
                                }
                            }
                        } else {
                            null
                        },
                    )
                }
            }
            // Drawn after the artwork, so grain sits on top, ignores the dim alpha and still shows
            // when the item is null.
            Box(Modifier.fillMaxSize().grain())
        }
    }
}

/*
 * Renders the hero block for a featured title, its compact metadata line and the animated
 * background glow behind the screen. TitleInfo takes a search result, loads its details and
 * metadata, and builds a kicker, a logo or name headline, a MetaLine, a plot excerpt and the Play,
 * More info and My list buttons. MetaLine turns a result and its optional loaded details into a
 * star rating and a dot-separated facts line. Details can be null, so each value derived from them
 * falls back to the search result or metadata, or is left out. Starfield draws drifting radial
 * orbs whose tint depends on the current route.
 */
/** Title block for a featured item: kicker, logo or name, meta line, plot and action buttons. */
@Composable
private fun TitleInfo(
    item: SearchResponse, rank: Int, rowName: String?, modifier: Modifier, compact: Boolean,
) {
    val details = rememberDetails(item.apiName, item.url)
    val meta = rememberMetadata(details)
    // This flag only decides whether the metadata logo can stand in for a missing details logo;
    // the plot fallback to meta.overview below does not check it.
    val rich = Metadata.artwork

    // On TV, focus Play on the first hero, but not while returning from another screen.
    val scope = rememberCoroutineScope()
    val playFocus = remember { FocusRequester() }
    // Keyed on Unit, this runs once when the block enters composition, not on every recomposition.
    // runCatching discards any exception thrown by requestFocus.
    LaunchedEffect(Unit) {
        if (isTv() && rank == 0 && !FocusKeeper.returning) runCatching { playFocus.requestFocus() }
    }
    // Bookmark state, re-read when the title's URL changes.
    var saved by remember(item.url) { mutableStateOf(Library.isBookmarked(item.apiName, item.url)) }
    val bottomGutter = (if (compact) 16 else 28).dp
    Column(
        modifier = modifier.padding(start = 48.dp, top = 0.dp, end = 24.dp, bottom = bottomGutter)
            .widthIn(max = if (compact) 600.dp else 720.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // With rank 0 and rowName "Trending" this gives "#1 in Trending"; a null rowName drops the
        // rank part.
        val rankLabel = rowName?.let { "#${rank + 1} in $it" }
        // Only the first three tags are used, and an empty tag list becomes null so the kicker
        // never shows an empty segment.
        val genres = details?.tags?.take(3)?.takeIf { it.isNotEmpty() }?.joinToString(", ")
        val kicker = listOfNotNull(rankLabel, genres)
        // With both parts present this reads "#1 in Trending  ·  Action, Drama"; with neither, no
        // kicker line is drawn.
        if (kicker.isNotEmpty()) Text(
            kicker.joinToString("  ·  "),
            color = Palette.accent.copy(alpha = 0.95f), maxLines = 1, style = MaterialTheme.typography.titleMedium,
        )

        // The details logo wins, then the metadata logo if artwork is enabled; with neither, the
        // title name is shown as large text instead.
        val logo = details?.logoUrl ?: if (rich) meta?.logo else null
        if (logo != null) {
            NetImage(logo, Modifier.padding(vertical = if (compact) 6.dp else 12.dp).height(if (compact) 64.dp else 110.dp).widthIn(max = 520.dp).fillMaxWidth(), contentScale = ContentScale.Fit, alignment = Alignment.CenterStart)
        } else {
            Text(item.name, Modifier.padding(vertical = if (compact) 6.dp else 10.dp), style = MaterialTheme.typography.displayLarge.copy(fontSize = (if (compact) 34 else 52).sp, lineHeight = (if (compact) 38 else 56).sp), overflow = TextOverflow.Ellipsis, maxLines = 2)
        }

        MetaLine(item, details)
        // A blank plot from details counts as missing, so the metadata overview is used in its
        // place.
        val plot = details?.plot?.takeIf { it.isNotBlank() } ?: meta?.overview
        if (plot != null) Text(plot, Modifier.padding(top = if (compact) 6.dp else 12.dp), color = Palette.text.copy(alpha = 0.78f), overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyLarge)

        // Both remember calls are keyed on the item, and Play also on the scope, so each click
        // lambda is rebuilt only when its keys change. The My list lambda stores toggleBookmark's
        // return value in saved, which switches the button's label and icon.
        Row(Modifier.padding(top = if (compact) 12.dp else 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PillButton("Play", Icons.Filled.PlayArrow, Modifier.focusRequester(playFocus), onClick = remember(scope, item) { { Playback.playFrom(scope, item) } }, compact = compact)
            PillButton("More info", Icons.Filled.Info, onClick = remember(item) { { openTitle(item) } }, compact = compact)
            // "My list" shows whether the title is bookmarked; clicking toggles the bookmark.
            PillButton(
                if (saved) "In My list" else "My list",
                if (saved) Icons.Filled.Check else Icons.Filled.Add,
                onClick = { saved = Library.toggleBookmark(Bookmark(item.apiName, item.url, item.name, item.posterUrl, item.type?.name, System.currentTimeMillis())) }, compact = compact,
            )
        }
    }
}

/**
 * Builds a facts line in the order year, duration, kind, language, and puts the star rating before
 * it when one exists.
 */
@Composable
fun MetaLine(
    item: SearchResponse, details: LoadResponse?, modifier: Modifier = Modifier,
) {
    // The year is read from the loaded details when present, otherwise from the search result.
    val year = yearOf(details ?: item)
    // Only movies with a positive duration show one.
    val dur = (details as? MovieLoadResponse)?.duration?.takeIf { it > 0 }?.let { formatMinutes(it) }
    // Underscores become spaces and the text is lowercased with its first letter capitalised, so a
    // name like "Live_Stream" reads "Live stream".
    val kind = details?.type?.name?.replace('_', ' ')?.lowercase()?.replaceFirstChar { it.uppercase() }
    // The language is looked for in the name first, then in the description for episode-based
    // titles or the plot for movies.
    val lang = (details as? EpisodeResponse)?.let { langOf(it.name) ?: langOf(it.description) }
        ?: (details as? MovieLoadResponse)?.let { langOf(it.name) ?: langOf(it.plot) }
    val bits = listOfNotNull(year, dur, kind, lang)
    // The search result's score is preferred, and the details score is used only when it is null.
    val rating = item.score ?: details?.score

    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        if (rating != null) {
            Text(rating.toString(Score.Stars), fontWeight = FontWeight.Bold, color = Palette.accent, style = MaterialTheme.typography.titleMedium)
        }
        if (bits.isNotEmpty()) {
            Text(bits.joinToString("   ·   "), color = Palette.muted, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** The release year of loaded details or of a list entry, as text. */
private fun yearOf(item: Any): String? = when (item) {
    is LoadResponse -> item.year
    is MovieSearchResponse -> item.year
    is TvSeriesSearchResponse -> item.year
    is AnimeSearchResponse -> item.year
    else -> null
}?.toString()

private val languageWords = listOf("English", "Hindi", "Tamil", "Telugu", "Malayalam", "Kannada", "Bengali", "Spanish", "French",
    "German", "Italian", "Portuguese", "Russian", "Turkish", "Arabic", "Japanese", "Korean", "Chinese")

/** A language named as a word in a title or a description ("… Hindi Dubbed"), if any. */
private fun langOf(text: String?): String? =
    text?.let { t -> languageWords.firstOrNull { Regex("""\b$it\b""", RegexOption.IGNORE_CASE).containsMatchIn(t) } }

/** TV: brings a focused row into view low on the screen, so the artwork above it stays visible. */
private val lowerScroll = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        offset - (containerSize - size).coerceIn(0f, containerSize * 0.55f)
}

/** Drifting glow orbs behind the screen, tinted by the current destination. */
@Composable
private fun Starfield(tv: Boolean, r: Tab, modifier: Modifier = Modifier) {
    // Two floats swing back and forth between their bounds. Their periods differ (9 s and 11.5 s),
    // so the orbs drift out of step.
    val drift = rememberInfiniteTransition(label = "stars")
    val d1 by drift.animateFloat(-42f, 42f, infiniteRepeatable(tween(9000, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "d1")
    val d2 by drift.animateFloat(26f, -38f, infiniteRepeatable(tween(11500, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "d2")
    // TV uses roughly half the alpha of the other layouts, which keeps the glow dimmer there.
    Canvas(modifier.fillMaxSize().background(Brush.radialGradient(listOf(Palette.violet.copy(alpha = if (tv) 0.034f else 0.064f), if (tv) Palette.background else Palette.surface.copy(alpha = 0.40f), Palette.background), radius = 1180f))) {
        val w = size.width; val h = size.height
        // The drift is scaled by screen height. At h = 1080, d1 = 42 moves this orb by 42 × 1080 /
        // 260 ≈ 174 px.
        drawCircle(Brush.radialGradient(listOf(Palette.accent.copy(alpha = if (tv) 0.065f else 0.112f), Color.Transparent)), w * 0.32f, Offset(w * 0.72f, h * 0.42f + d1 * (h / 260f)))
        drawCircle(Brush.radialGradient(listOf(Palette.sky.copy(alpha = if (tv) 0.060f else 0.104f), Color.Transparent)), w * 0.26f, Offset(w * 0.12f, h * 0.30f + d2 * (h / 280f)))
        // Settings, About and ApiHome draw the third orb in the warn colour, and every other route
        // draws it in the accent colour.
        val settingsLike = r == Tab.MORE
        drawCircle(Brush.radialGradient(listOf((if (settingsLike) Palette.warning else Palette.accent).copy(alpha = if (tv) 0.042f else 0.080f), Color.Transparent)), w * 0.18f, Offset(w * 0.55f, h * 0.80f + d1 * (h / 340f)))
    }
}

/*
 * Builds two home-screen controls in Jetpack Compose: a pill-shaped search button whose tap calls
 * Nav.searchHome, and a poster-shaped "View all" tile with a caption below it. Both chain this
 * package's card and barGlass modifiers with standard Compose ones, so the order of the chain
 * decides which layers get the shape and the padding. Two small helpers read and write a
 * MutableState<Boolean>, which is the only state here.
 */
@Composable
private fun HomeSearchButton(compact: Boolean = false) {
    // Padding comes last in the chain, so it insets the icon and label inside the area set up by
    // card and barGlass.
    Row(
        modifier = Modifier
            .card(shape = RoundedCornerShape(50)) { Nav.searchHome() }
            .barGlass(RoundedCornerShape(50), 8)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp))
        // When compact is true, only the 18dp icon shows. The default, false, adds the "Search
        // here" label 6dp after the icon.
        if (!compact) {
            Text(
                text = "Search here",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}

/** "View all" tile captioned with [listName]. */
@Composable
private fun ViewAllTile(listName: String, width: Dp, onClick: () -> Unit) {
    Column(modifier = Modifier.width(width)) {
        // aspectRatio(1f / 1.5f) makes the height 1.5 times the width, so a 100dp width gives a
        // 150dp card. The background and border use the same 10dp rounded shape, so the fill and
        // the outline line up.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f / 1.5f)
                .card(isTv = true, onClick = onClick)
                .background(Palette.surfaceHigh, RoundedCornerShape(10.dp))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(Palette.accent.copy(alpha = 0.2f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = Palette.accent)
            }
            Text(
                "View all",
                modifier = Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The caption sits below the card, not inside it, and long list names are cut to two lines
        // with an ellipsis.
        Text(
            listName,
            modifier = Modifier.padding(start = 2.dp, top = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Read and write accessors for TitleInfo's boolean state.
private fun titleInfoGet(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing to the MutableState lets Compose recompose the composables that read this value.
 */
private fun titleInfoSet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/*
 * Renders two pill-shaped toolbar buttons and a catalog-editing dialog for the home screen, all
 * built on the same card and barGlass modifier chain. The Discover button hands control to
 * Nav.open, while the catalog button only sets the editing flag on the shared HomeState.
 * HomeEditor keeps the chosen provider and its catalog list in Compose state and hands both to
 * homeEditorContent inside a dialog, so edits made there stay visible here.
 */
/** Pill-shaped button that opens the Discover screen; the label shows only on wide layouts. */
@Composable
private fun DiscoverButton() {
    // A 50 percent corner size rounds each end fully, whatever the button's height.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .card(shape, onClick = { Nav.open(Screen.Discover) })
            .barGlass(RoundedCornerShape(50), 8)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Explore, contentDescription = "Discover",
            Modifier.size(18.dp), tint = Color.White)
        // Narrow layouts show only the 18 dp icon, so its contentDescription is the sole label.
        if (isWide()) {
            Text("Discover", Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Pill button that only sets state.editing to true; this code does not open the editor directly.
 */
@Composable
private fun EditCatalogsButton(state: HomeState) {
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .card(shape, onClick = { state.editing = true })
            .barGlass(RoundedCornerShape(50), 8)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Tune, contentDescription = "Edit catalogs",
            Modifier.size(18.dp), tint = Color.White)
        if (isWide()) {
            Text("Catalogs", Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun HomeEditor(state: HomeState, onClose: () -> Unit) {
    // Provider being edited; defaults to the active one, else the first available.
    val provider = remember { mutableStateOf(state.api ?: state.providers.firstOrNull()) }
    // Catalog list is rebuilt whenever the selected provider changes.
    val items = remember(provider.value) { mutableStateListOf<Catalogs.Entry>().apply {
        // With no active provider and an empty provider list, this stays empty.
        provider.value?.let { addAll(io.github.zenvevio.cloudstream.Catalogs.all(it)) }
    }}
    // Turning off the platform default width lets the dialog content choose its own width.
    androidx.compose.ui.window.Dialog(onDismissRequest = onClose,
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)) {
        // Switching provider.value here re-keys the remembered list and discards unsaved catalog
        // edits.
        homeEditorContent(state, items, provider, onClose)
    }
}

/*
 * Edits a source's catalog list and shows an empty state for the home screen. The editing helpers
 * change a snapshot list of catalog entries in place, and commitEdits hands a copy to
 * Catalogs.save for the selected source. NothingCame renders only when a source is chosen, and
 * shows any reason Engine recorded for that source under its name. Its retry button clears that
 * reason and bumps catalogVersion.
 */
// Flip one catalog's enabled flag.
private fun SnapshotStateList<Catalogs.Entry>.toggle(index: Int, entry: Catalogs.Entry) {
    // The entry is replaced with a copy rather than changed in place, so the list registers a
    // write that Compose readers observe.
    this[index] = entry.copy(enabled = !entry.enabled)
}

// Move a catalog one place down, unless it is already last.
private fun SnapshotStateList<Catalogs.Entry>.moveDown(index: Int, entry: Catalogs.Entry) {
    // For a list of 3, index 2 is lastIndex and nothing moves. Index 0 is removed and the entry is
    // reinserted at 1, so it swaps with its old neighbour.
    if (index < lastIndex) {
        removeAt(index)
        add(index + 1, entry)
    }
}

// Save the edited catalogs for the selected source, switch to that source if it is
// not the current one, then close the editor.
private fun MutableState<MainAPI?>.commitEdits(model: HomeState, edits: SnapshotStateList<Catalogs.Entry>, close: () -> Unit) {
    // With no source selected nothing is saved, but the editor still closes.
    value?.let { api ->
        Catalogs.save(api, edits.toList())
        // choose runs only when the edited source differs from the current one.
        if (api != model.api) model.choose(api)
    }
    close()
}

// After saving catalogs: show the edited source, reloading it when it is the current one.
private fun HomeState.reloadProvider(api: MainAPI) { if (api != this.api) choose(api) else catalogVersion++ }

private fun HomeState.reloadAll() { catalogVersion++ }

// True when loading has finished, the device is not offline, a source is chosen
// and it returned no sections.
private fun HomeState.nothingCame(): Boolean = !loading && !offline && sections.isEmpty() && api != null

@Composable
private fun NothingCame(state: HomeState) {
    // Without a chosen source the composable returns early and draws nothing.
    val api = state.api ?: return
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Nothing came from " + api.name,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            "Its website may be down or blocked on this network, or all its catalogs are switched off (Catalogs, top left). Try again, or pick another extension at the top left.",
            color = Palette.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Errors are keyed by the source's name, so the line shows only after a recorded failure.
        val reason = Engine.homeErrors[api.name]
        if (reason != null) {
            Text(
                "Last problem: " + reason,
                color = Palette.muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        PillButton(
            "Try again",
            Icons.Filled.Refresh,
            Modifier.padding(top = 6.dp),
            active = true,
        ) {
            // The stored reason is cleared before the version counter is incremented.
            Engine.homeErrors.remove(api.name)
            state.catalogVersion++
        }
    }
}

/*
 * Builds the wide home screen, with a full-width backdrop behind a lazy column. The column holds a
 * hero banner, an optional continue-watching row, an up-next row, one row per catalog section, and
 * fallback items for catalogs that are loading, offline or empty. The backdrop image comes first
 * from background, then from the last focused item, then from the banner page currently shown.
 * When the banner gains focus it clears lastFocused, turns off backdrop animation and scrolls the
 * list back to the top.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WideHome(state: HomeState) {
    var lastFocused by remember { mutableStateOf<SearchResponse?>(null) }
    var bannerFocused by remember { mutableStateOf(false) }
    val list = bannerTitles(state.featured)
    val listState = state.wideList
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState { list.size.coerceAtLeast(1) }
    BannerSlides(pagerState, list.size)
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
        Backdrop(backdrop, Modifier.fillMaxWidth().height(maxHeight * 0.92f), dim = animateBackdrop)
        CompositionLocalProvider(LocalBringIntoViewSpec provides (if (isTv()) lowerScroll else minimalScroll)) {
            LazyColumn(Modifier.fillMaxSize(), listState,
                contentPadding = PaddingValues(bottom = (if (App.isTv()) 96.dp else 32.dp) + LocalBottomInset.current)){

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
                        HeroInfo(state, list, pagerState,heroHeight)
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
                    UpNextRow(cardWidth = 280.dp)
                }
                item(key = "mdblist") { MdbListRows(posterWidth = 140.dp) }
                // Keys combine api name and order, so sections from different providers with the
                // same order stay distinct.
                uniqueItems(state.sections, key = { "${it.api.name}|${it.order}" }) { section ->
                    CatalogRow(section, 140.dp)
                }
                // Centred states for a catalog that is still loading, offline or empty.
                if (state.loading && state.sections.isEmpty()) {
                    item { Spinner(Modifier.fillMaxWidth().height(200.dp)) }
                }
                if (state.offline && state.sections.isEmpty()) {
                    // Retry works only by incrementing catalogVersion on the shared state.
                    item { OfflineState(Modifier.fillMaxWidth(), onRetry = { state.catalogVersion++ }) }
                }
                if (state.nothingCame()) {
                    item { NothingCame(state) }
                }
            }
        }
    }
}

/*
 * Draws the home screen's hero banner as a fixed-height box that layers a swipeable pager of
 * featured entries, the header controls row and page indicator dots. The controls are built once
 * as a lambda and placed whether or not there are featured entries. The title overlay reads the
 * first home section's list name, and the pager state drives both the visible page and which dot
 * is highlighted.
 */
// Hero banner: a pager of featured entries with a title overlay, the row of header
// controls, and page indicator dots when there is more than one entry.
@Composable
private fun HeroInfo(
    state: HomeState,
    featured: List<SearchResponse>,
    pager: PagerState,
    height: Dp,
) {
    // Null when there are no sections; the same value is passed to every page's title overlay.
    val name = state.sections.firstOrNull()?.list?.name
    Box(Modifier.fillMaxWidth().height(height)) {
        // ── top nav controls ─────────────────────────────
        val controls: @Composable () -> Unit = {
            Row(
                Modifier
                    .statusBarsPadding()
                    .padding(start = 48.dp, top = TopNavHeight - 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SourcePicker(state)
                HomeSearchButton()
                EditCatalogsButton(state)
                DiscoverButton()
            }
        }

        // With no featured entries only the controls are drawn, but the box still keeps the full
        // banner height.
        if (featured.isEmpty()) {
            controls()
        } else {
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                Box(Modifier.fillMaxSize()) {
                    // The last argument is true only when the banner is shorter than 460dp, e.g.
                    // 400dp gives true and 480dp gives false.
                    TitleInfo(
                        featured[page],
                        page,
                        name,
                        Modifier.align(Alignment.BottomStart),
                        height < 460.dp,
                    )
                }
            }
            // Placed after the pager so that, in the Box's drawing order, the controls sit above
            // the page content and receive touches first.
            controls()

            // page indicator: the current page is drawn as a wider pill
            if (featured.size > 1) {
                // Dots are only useful for paging, so a single entry shows none.
                Row(
                    Modifier.align(Alignment.BottomEnd).padding(end = 48.dp, bottom = 30.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Reading pager.currentPage here makes the dots follow the pager; CircleShape
                    // on the 30×9dp active box rounds it into a pill.
                    for (i in 0 until featured.size) {
                        val active = pager.currentPage == i
                        Box(
                            Modifier
                                .size(if (active) 30.dp else 9.dp, 9.dp)
                                .background(
                                    if (active) Palette.text else Color.White.copy(alpha = 0.35f),
                                    CircleShape,
                                )
                        )
                    }
                }
            }
        }
    }
}

/*
 * Edits the home-screen catalog layout for one provider by changing a caller-owned draft list in
 * place. The provider row writes the shared selection, and the catalog column toggles and reorders
 * entries of that draft. Because it is a SnapshotStateList, every change recomposes the column.
 * Reset reloads the draft from Catalogs, and Save writes a copy of it, reloads the home state and
 * closes. Cancel closes without touching Catalogs.
 */
// Body of the home-screen editor: a glass panel with a title, a row of providers,
// a column of catalog entries with move controls, and the reset, cancel and save buttons.
@Composable
private fun homeEditorContent(
    home: HomeState,
    draft: SnapshotStateList<Catalogs.Entry>,
    selectedProvider: MutableState<MainAPI?>,
    onClose: () -> Unit,
) {
    DialogGlass()
    Column(
        Modifier.padding(24.dp).widthIn(max = 640.dp).fillMaxWidth().fillMaxHeight(0.9f)
            .glassPanel(RoundedCornerShape(22.dp), false).padding(20.dp),
    ) {
        Text("Home screen", style = MaterialTheme.typography.headlineSmall)
        Text("Pick an extension, then choose and order its catalogs.",
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            style = MaterialTheme.typography.bodyMedium)

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(vertical = 4.dp)) {
            // Items are keyed by provider name. A pill counts as selected when it equals the
            // stored provider.
            uniqueItems(home.providers, { it.name }) { api ->
                val sel = selectedProvider.value == api
                // Only the selection changes here; this code leaves the draft list as it is.
                PillButton(label = api.name, selected = sel) { selectedProvider.value = api }
            }
        }
        // The weight lets the list fill the leftover height, so the button row stays on screen
        // however long the list is.
        LazyColumn(modifier = Modifier.weight(1f).padding(top = 10.dp)) {
            // Keys are made unique so that equally named sections don't clash
            val keys = uniqueKeys(draft) { it.section.name }
            // Items are addressed by index, and the keys are rebuilt from the draft on every
            // recomposition. Each moved entry therefore keeps its key while its index changes.
            items(draft.size, key = { keys[it] }) { i ->
                val entry = draft[i]
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier.weight(1f)
                            .card(RoundedCornerShape(8.dp), scale = 1.02f) {
                                // The entry is replaced through copy rather than mutated, so the
                                // list assignment is what triggers recomposition.
                                draft[i] = entry.copy(enabled = !entry.enabled)
                            }
                            .padding(horizontal = 8.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(if (entry.enabled) Icons.Filled.CheckBox
                             else Icons.Filled.CheckBoxOutlineBlank,
                            null, tint = if (entry.enabled) Palette.accent else Palette.muted)
                        Text(entry.section.name, modifier = Modifier.padding(start = 12.dp), maxLines = 1,
                            overflow = TextOverflow.Ellipsis, color = if (entry.enabled) Color.White else Palette.muted,
                            style = MaterialTheme.typography.titleMedium)
                    }
                    IconAction(Icons.Filled.KeyboardArrowUp, "Move up") {
                        // Removal followed by an insert one slot earlier swaps the entry with its
                        // neighbour. For [A,B,C] with i=2, removing C gives [A,B], and inserting
                        // at 1 gives [A,C,B]. On the first row this is a no-op.
                        if (i > 0) { draft.removeAt(i); draft.add(i - 1, entry) }
                    }
                    IconAction(Icons.Filled.KeyboardArrowDown, "Move down") {
                        // After the removal the old neighbour sits at i, so inserting at i+1
                        // places the entry after it. For [A,B,C] with i=0, the list becomes [B,C]
                        // and then [B,A,C].
                        if (i < draft.lastIndex) { draft.removeAt(i); draft.add(i + 1, entry) }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), Arrangement.spacedBy(10.dp, Alignment.End)) {
            PillButton("Reset", null, Modifier, false, true) {
                // The list is cleared and refilled rather than replaced, so the caller's list
                // instance stays the one being shown. With no provider selected, nothing happens.
                selectedProvider.value?.let { Catalogs.reset(it); draft.clear(); draft.addAll(Catalogs.all(it)) }
            }
            PillButton("Cancel", null, Modifier, false, true) { onClose() }
            PillButton("Save & show", Icons.Filled.Check, selected = true) {
                val api = selectedProvider.value
                if (api != null) {
                    // Only toList's copy is passed to Catalogs.save.
                    Catalogs.save(api, draft.toList())
                    home.reloadProvider(api)
                } else home.reloadAll()
                // The editor closes after either branch.
                onClose()
            }
        }
    }
}
