/*
 * Holds shared screen helpers: a mutable top-level flag that the library screen can read to decide
 * whether to open on downloads, a back-navigation top bar, and a poster-grid cell choice. BackBar
 * puts a round back control, which runs Nav.back() through card, beside a one-line title.
 * gridCells sets each tile's minimum width to 140 dp when isWide() is true and 108 dp otherwise,
 * so a 600 dp width fits four columns rather than five.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Bookmark
import io.github.zenvevio.cloudstream.Catalogs
import io.github.zenvevio.cloudstream.ContentFilter
import io.github.zenvevio.cloudstream.DiscoverApi
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.LocalApi
import io.github.zenvevio.cloudstream.LocalLibrary
import io.github.zenvevio.cloudstream.MdbListApi
import io.github.zenvevio.cloudstream.metadataSuggestions
import io.github.zenvevio.cloudstream.SearchHistory
import io.github.zenvevio.cloudstream.UserList
import io.github.zenvevio.cloudstream.WeTrakrApi
import io.github.zenvevio.cloudstream.searchAll
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first

/** Whether the library should open on its downloads. */
var openLibraryDownloads = false

/**
 * Top bar: back button and the screen title on one line.
 * Respects the status-bar inset.
 */
@Composable
fun BackBar(title: String, modifier: Modifier = Modifier) {
    // The status-bar inset is applied before the 8/6 dp padding, so the padding sits below the
    // inset.
    Row(
        modifier
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Padding 10 dp inside the 44 dp circle leaves a 24 dp area for the glyph.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(44.dp).card(CircleShape) { Nav.back() }.padding(10.dp),
            tint = Color.White
        )
        // The title is limited to one line so a long title cannot make the bar taller.
        Text(title, Modifier.padding(start = 6.dp), maxLines = 1, style = MaterialTheme.typography.headlineSmall)
    }
}

/** Adaptive poster-grid cells: wider tiles on wide screens. */
@Composable
private fun gridCells(): GridCells.Adaptive = if (isWide()) GridCells.Adaptive(140.dp) else GridCells.Adaptive(108.dp)

/*
 * Shows one catalog as a poster grid that pages in more content as the user scrolls, under a
 * header whose back button pops the router. CatalogScreen takes its items, page number, has-next
 * and loading flags and grid scroll state from CatalogMemory for the catalog. It resolves the
 * provider and the matching section. A LaunchedEffect then loops: it waits until the scroll nears
 * the end, fetches the next page from Engine, filters it, drops duplicates and appends the rest.
 * The grid reads the same state to draw posters, a spinner while a fetch runs and an empty message
 * once paging stops with no items.
 */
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
                            color = Palette.accent, modifier = Modifier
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
                        Text("Nothing here.", style = MaterialTheme.typography.bodyMedium, color = Palette.muted)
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

/*
 * Runs the search screen: it turns the query text held in Nav into debounced suggestions and, once
 * submitted, into a streamed search across extensions. Each search run is fetched from
 * SearchMemory by submitted query and scope, and it holds the results, the count of pending
 * sources, the set of sources that answered and both scroll states, so leaving and returning
 * resumes instead of re-searching. searchAll batches (adult titles withheld) are appended to the run as they arrive.
 * The layout below picks one of several states, from recent searches and spinner to offline,
 * empty, a single grid or per-extension rows.
 */
@Composable
fun SearchScreen(modifier: Modifier = Modifier) {
    // query is the live text in the field, while submitted is the trimmed text last sent to
    // search; only submitted drives the search run.
    val query = Nav.searchQuery
    val submitted = Nav.searchSubmitted

    // One search run per submitted query and source scope, kept in SearchMemory so that
    // coming back to this screen finds the same results and scroll positions.
    val scope = Nav.searchScope

    // Reading fresh here makes it a key of the remember below, so a change to it fetches the run
    // from SearchMemory again.
    val fresh = SearchMemory.fresh

    // The run is looked up again only when submitted, scope or fresh change; plain typing keeps
    // the same run and its results.
    val run = remember(submitted, scope, fresh) { SearchMemory.of(submitted, Nav.searchScope) }
    val results = run.results
    // The pending-source count is delegated to the run's state, so it survives recomposition and a
    // return to the screen.
    var searching by run.searching
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Suggestions from metadataSuggestions (TMDB, then Cinemeta), cleared once a query is submitted.
    var suggestions by remember { mutableStateOf(listOf<String>()) }

    // Auto-complete: after a short pause in typing, ask metadataSuggestions for the field's
    // text, unless it is too short or is already the submitted query.
    LaunchedEffect(query, submitted) {
        suggestions = emptyList()
        // For example, "a" (length 1) or text equal to the submitted query leaves the suggestions
        // empty.
        if (query.trim().length < 2 || query.trim() == submitted.trim()) return@LaunchedEffect
        // Each keystroke restarts this effect and cancels the pending delay, so suggestions are
        // fetched only after 220 ms without typing.
        delay(220) // type-to-complete debounce
        suggestions = metadataSuggestions(query)
    }

    // Clearing the memory before setting searchSubmitted means the remember keyed on submitted
    // gets a new run, not the cached one.
    val onSubmit: (String) -> Unit = remember(focusManager) {
        { q: String ->
            SearchMemory.forget() // a fresh query searches the sources, not the old cache
            Nav.searchQuery = q
            Nav.searchSubmitted = q.trim()
            suggestions = emptyList()
            focusManager.clearFocus()
        }
    }

    // Scoped to one source, this picks it by name from the provider list; if no provider has
    // that name any more, the search falls back to every extension.
    val scopedProvider = remember(scope) {
        // A null scope gives a null provider, which below means every extension is searched.
        scope?.let { name -> Engine.providers().firstOrNull { it.name == name } }
    }

    // Runs once per search run: sources that already answered are skipped, and each arriving
    // batch is written into the run as it comes in.
    LaunchedEffect(run, scopedProvider) {
        // A finished run already holds all its answers, and a blank query has nothing to search.
        if (submitted.isBlank() || run.finished) return@LaunchedEffect // results already in memory
        // An empty answered set marks a run that no source has answered yet, so a resumed run does
        // not add the query to history twice.
        if (run.answered.isEmpty()) SearchHistory.add(submitted) // a fresh run records the query
        val sources = scopedProvider?.let { listOf(it) } ?: Engine.providers()
        // For example, with five providers of which two already answered, toAsk holds three and
        // searching starts at 3.
        val toAsk = sources.filter { it.name !in run.answered }
        searching = toAsk.size
        // Each batch carries one provider's results, so the counter drops by one per batch while
        // the rows fill in arrival order.
        channelFlow { searchAll(toAsk, submitted.trim()) }.collect { batch ->
            val named = batch.results
            if (named.isNotEmpty()) {
                results.add(batch.api to named)
            }
            // Providers that answered with nothing are still recorded, so a resumed run does not
            // ask them again.
            run.answered += batch.api.name // answers that came back empty too
            searching--
        }
        // Once the flow completes, the counter is forced to zero, however many batches arrived.
        searching = 0
        // Marking the run finished makes any later launch of this effect for the same run return
        // at once.
        run.finished = true
    }

    // Ready to type when the box is empty; on TV the field takes focus only when picked.
    LaunchedEffect(Unit) {
        // runCatching swallows any failure from requestFocus.
        if (!isTv() && submitted.isBlank()) runCatching { focus.requestFocus() }
    }

    // Spoken words go through the same onSubmit as the keyboard, so they clear the cache and set
    // the submitted query.
    val voice = rememberVoiceInput("Say a film or show") { said -> onSubmit(said) }

    Column(modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top) {
        // The Search key submits the raw field text, and onSubmit trims it when storing
        // searchSubmitted.
        OutlinedTextField(
            value = query,
            onValueChange = {
                Nav.searchQuery = it
                // Only an empty field forgets the submitted query; editing keeps the results
                // up until the next Search.
                if (it.isBlank()) Nav.searchSubmitted = ""
            },
            modifier = Modifier.fillMaxWidth().padding(16.dp).focusRequester(focus),
            placeholder = {
                Text(
                    if (scopedProvider == null) "Search films, series, anime…"
                    else "Search in ${scopedProvider.name}…",
                )
            },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clear button: empties the field and the submitted query.
                    Icon(Icons.Filled.Close, "Clear", modifier = Modifier
                        .card(shape = CircleShape) { Nav.searchQuery = ""; Nav.searchSubmitted = "" }
                        .padding(6.dp))
                } else {
                    // Voice search; the heard words are submitted as a search.
                    Icon(Icons.Filled.Mic, if (voice.listening) "Listening" else "Say it", modifier = Modifier
                        .card(shape = CircleShape) { voice.toggle() }
                        .padding(6.dp),
                        tint = if (voice.listening) Palette.accent else LocalContentColor.current)
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSubmit(query) }),
            singleLine = true,
            shape = RoundedCornerShape(50),
            // Accent outline only while focused; no outline otherwise.
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Palette.surface, unfocusedContainerColor = Palette.surface,
                focusedBorderColor = Palette.accent, unfocusedBorderColor = Color.Transparent,
            ),
        )
        // Search scope: all extensions by default, or one picked extension.
        var picking by remember { mutableStateOf(false) }
        // The first pill opens the picker and names the current scope; the second, shown only
        // while scoped, widens the scope back to all.
        Row(
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Search in", color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
            PillButton(
                text = scopedProvider?.name ?: "All extensions",
                icon = Icons.Filled.ArrowDropDown,
                selected = false,
                compact = true,
                onClick = { picking = true },
            )
            if (scopedProvider != null) {
                PillButton(
                    text = "All",
                    icon = null,
                    selected = false,
                    compact = true,
                    onClick = { SearchMemory.forget(); Nav.searchScope = null },
                )
            }
        }
        // A pick clears the memory and sets the scope, which changes the run key and starts a
        // search in the new scope.
        if (picking) {
            SearchScopeDialog(
                onPick = { picked ->
                    picking = false
                    SearchMemory.forget()
                    Nav.searchScope = picked
                },
                onClose = { picking = false },
            )
        }
        // Suggestions: one tappable row each, with a search glyph.
        if (suggestions.isNotEmpty()) Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .background(Palette.surfaceHigh, RoundedCornerShape(14.dp)).padding(6.dp)) {
            // Tapping a suggestion submits it directly, which also empties this list.
            suggestions.forEach { s ->
                Row(Modifier.fillMaxWidth().card(RoundedCornerShape(10.dp), 1.02f, onClick = { onSubmit(s) }).padding(horizontal = 12.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp), tint = Palette.muted)
                    Text(s, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        when {
            // The branches are tried in order, so a blank query shows recent searches unless
            // suggestions are showing; with no results, a spinner wins while any source is
            // pending, then the offline state, then the empty message.
            submitted.isBlank() -> if (suggestions.isEmpty()) RecentSearches(onSubmit) { EmptyState("Search", if (scopedProvider != null) "Type a title and press Search to look for it in ${scopedProvider.name}." else "Type a title and press Search, or pick a suggestion; every installed extension is searched at once.", Modifier.fillMaxWidth()) }
            results.isEmpty() && searching > 0 -> Spinner(Modifier.fillMaxWidth().height(200.dp))
            // The retry action resubmits the same query, which clears the memory and starts a new
            // run.
            results.isEmpty() && !App.online() -> OfflineState(Modifier.fillMaxWidth()) { onSubmit(submitted) }
            results.isEmpty() -> EmptyState("Nothing found", "${scopedProvider?.name?.let { "$it had no results" } ?: "No extension had results"} for \"$submitted\".", Modifier.fillMaxWidth())
            // Scoped view is one grid of all results, padded for the bottom inset.
            scopedProvider != null -> {
                // The grid keeps its scroll state in the run, so returning to the screen restores
                // the position.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(if (isWide()) 140.dp else 112.dp),
                    state = run.grid,
                    contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 16.dp + LocalBottomInset.current),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Results are flattened in provider arrival order, so the grid order follows
                    // which source answered first.
                    val flat = results.flatMap { it.second }
                    // Keys stay aligned with flat by index, so item i is keyed by keys[i].
                    val keys = flat.uniqueKeys { it.url } // two extensions returning one URL must not crash keying
                    // Only the first card is passed true.
                    items(flat.size, key = { i: Int -> keys[i] }) { i: Int -> flat[i].PosterCard(i == 0) }
                }
            }
            else -> LazyColumn(state = run.list, contentPadding = PaddingValues(bottom = 24.dp + LocalBottomInset.current)) {
                // One row per extension, keyed by its uniquified name.
                val rows = results
                // Row keys come from provider names made unique, so two providers sharing a name
                // still get distinct keys.
                val headKeys = rows.uniqueKeys { it.first.name }
                items(rows.size, key = { i: Int -> headKeys[i] }) { i: Int ->
                    val (api, found) = rows[i]
                    Column(Modifier.padding(top = 14.dp, start = 16.dp, end = 16.dp)) {
                        Text("${api.name} · ${found.size}", style = MaterialTheme.typography.titleMedium)
                    }
                    // initialFocus: the first row's first card.
                    ProviderRow(if (i == 0) "search:row:0" else null, api, found, Modifier.padding(horizontal = 16.dp))
                }
                // While sources are still pending, a footer after the rows shows how many remain.
                if (searching > 0) item {
                    Text("Still searching $searching extension(s)…",
                        modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/*
 * Shows the user's library as a row of tab chips with the chosen tab's content beneath them.
 * Bookmarks, history and user lists are copied from Library into Compose state and refreshed by a
 * change listener that lasts as long as the screen is shown. The integer tab picks which branch of
 * the when block is drawn. Another screen can set openLibraryDownloads before opening this one,
 * and the next composition reads it once to land on the downloads tab.
 */
// The library screen: tab chips for my list, history, downloads and local files,
// and the content of the selected tab below them.
@Composable
fun LibraryScreen(modifier: Modifier = Modifier) {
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
    Column(modifier.fillMaxSize().statusBarsPadding()) {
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

/*
 * Provides the library screen's list controls: chips that pick a user list, small accessors over
 * caller-owned Compose state, and dialogs for naming, renaming and deleting lists. The selection
 * is a list id in a MutableState<String?>, and null stands for "My list". ListEditDialog shows a
 * rename prompt while renaming and otherwise offers rename and delete actions, reporting back
 * through onDone.
 */
// The "My list" chip of the library: selected while no user list is chosen, tapping clears the selection.
@Composable
private fun LazyItemScope.LibraryListChip(
    list: UserList?,
    onSelect: (String?) -> Unit,
    bookmarks: List<Bookmark>,
) {
    // The count comes from bookmarks.size, so 3 bookmarks give the label "My list · 3".
    ListChip("My list · ${bookmarks.size}", list == null) { onSelect(null) }
}

// Drops the selection when it points at the given list.
private fun clearSelectionIfMatches(selected: MutableState<String?>, list: UserList) {
    // Matching is by id alone, so a list whose name has changed still clears the selection.
    if (selected.value == list.id) {
        selected.value = null
    }
}

/**
 * Plain read of caller-owned state; writing through setLibraryOverlayFlag recomposes whatever
 * reads it.
 */
fun libraryOverlayFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setLibraryOverlayFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * A tappable list chip, shown as selected while [selected]; [onLongClick] is an optional long-press action.
 */
@Composable
fun ListChip(label: String, selected: Boolean, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    Chip(label, selected, enabled = true, onLongClick = onLongClick, onClick = onClick)
}
/**
 * A single-line name input dialog with a Save action. [initial] prefills the field.
 * Dismissing, or saving a blank name, reports null; otherwise the trimmed name is reported.
 */
@Composable
fun NameDialog(title: String, initial: String, onDone: (String?) -> Unit) {
    // remember keeps the typed text across recompositions, and initial is read only on first
    // composition.
    var text by remember { mutableStateOf(initial) }
    // For example, "  Watch later " is saved as "Watch later", while "   " is reported as null,
    // the same as dismissing.
    SimpleDialog(title, onDismiss = { onDone(null) }, saveLabel = "Save", onSave = { onDone(text.trim().ifBlank { null }) }) {
        OutlinedTextField(
            value = text, onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true,
        )
    }
}
@Composable
private fun ListEditDialog(list: UserList, onDone: () -> Unit, onDeleted: () -> Unit) {
    var renaming by remember { mutableStateOf(false) }
    if (renaming) {
        NameDialog("Rename list", list.name) { name ->
            renaming = false
            // A null name leaves the list unchanged; onDone runs in both cases and closes the
            // editor.
            if (name != null) Library.renameList(list.id, name)
            onDone()
        }
        // Returning here keeps the rename prompt and the options dialog from showing together.
        return
    }
    SimpleDialog(list.name, onDismiss = onDone) {
        PillButton("Rename", null, Modifier.fillMaxWidth().padding(vertical = 4.dp), false) { renaming = true }
        PillButton(
            "Delete list (${list.items.size} titles)",
            null,
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            false,
        ) {
            // Deletion happens only in the block passed to Confirm.ask; Library.deleteList runs
            // before onDeleted and onDone.
            Confirm.ask(
                "Delete ${list.name}?",
                "The list and its ${list.items.size} titles are removed. The titles themselves aren't affected.",
            ) { Library.deleteList(list.id); onDeleted(); onDone() }
        }
    }
}

/*
 * Shows a picker dialog that adds or removes a bookmark from the user's library lists, plus a
 * global flag. The lists and the ids of lists containing the bookmark are held as remembered
 * snapshots read from Library. Every change goes to Library first and then the affected snapshot
 * is read again, which makes the dialog recompose. A naming flag temporarily replaces the picker
 * with a name prompt.
 */
// "Add to list…" picker: tap lists to toggle which ones this title is
// in, or create a new list (its name is asked next). Reactive state
// updates immediately so a tap both toggles and re-checks the row
// without closing the dialog.
@Composable
fun ListsDialog(b: Bookmark, onClose: () -> Unit) {
    var lists by remember { mutableStateOf(Library.lists()) }
    // Holds the ids of the lists containing this bookmark, looked up by apiName and url; row
    // highlighting and the checkmark depend on it.
    var with by remember { mutableStateOf(Library.listsWith(b.apiName, b.url)) }
    var naming by remember { mutableStateOf(false) }

    if (naming) {
        // A null name means the prompt was cancelled; naming is cleared in either case, so the
        // picker comes back.
        NameDialog("New list", "", onDone = { name ->
            naming = false
            if (name != null) {
                val created = Library.createList(name)
                // The new list gets this title straight away, so creating a list here also adds
                // the title to it.
                Library.toggleInList(created.id, b)
                // Both snapshots are read again because the set of lists changed.
                lists = Library.lists(); with = Library.listsWith(b.apiName, b.url)
            }
        })
        // Returning early shows only the name prompt until it closes.
        return
    }

    SimpleDialog(title = "Add ${b.name} to…", onClose = onClose, primaryLabel = "Done", onPrimary = onClose) {
        for (l in lists) {
            val inList = l.id in with
            ActionRow(
                // The lists are read again too, so the row's count follows.
                onClick = { Library.toggleInList(l.id, b); lists = Library.lists(); with = Library.listsWith(b.apiName, b.url) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                background = if (inList) Palette.accent.copy(alpha = 0.25f) else Palette.surfaceHigh,
                padding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                leading = {}
            ) {
                Text(
                    "${if (inList) "✓  " else ""}${l.name}",
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f)
                )
                Text("${l.items.size}", style = MaterialTheme.typography.bodySmall, color = Palette.muted)
            }
        }
        PillButton("+ New list", null, Modifier.fillMaxWidth().padding(top = 8.dp), false, onClick = { naming = true })
    }
}

/*
 * Shows the saved search history as a tappable list under a header with a "Clear" button, or the
 * caller's empty view when there is none. The list is read once into remembered state. Tapping a
 * row passes its query to onSearch, and clearing wipes both the stored history and the local
 * state, so the screen recomposes to the empty view.
 */
/**
 * Because remember has no key, initial is only read on first composition, and later changes to it
 * are ignored.
 */
@Composable
fun RecentSearches(onSearch: (String) -> Unit, initial: List<String> = SearchHistory.all(), empty: @Composable () -> Unit) {
    // Local copy of the history so "Clear" can empty the list in place.
    val recent = remember { mutableStateOf(initial) }
    // This early return also runs right after Clear, since emptying the state triggers
    // recomposition.
    if (recent.value.isEmpty()) { empty(); return }
    LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("Recent searches", Modifier.weight(1f))
                PillButton("Clear", null, active = false, small = true, onClick = { SearchHistory.clear(); recent.value = emptyList() })
            }
        }
        // Each key is built from the query text, so "cats" becomes "recent|cats".
        // Each row taps to search again and has its own remove icon.
        uniqueItems(recent.value, key = { "recent|" + it }) { q ->
            RecentSearchesItemContent(recent.value, onSearch, recent)(this, recent.value.indexOf(q))
            Box(Modifier.height(6.dp))
        }
    }
}

/*
 * Shows a dialog for choosing where a search runs: either across all extensions or within one
 * extension picked by name. The provider names are collected once, and a filter string kept in
 * state narrows which of them are shown. Picking a row reports the choice through onPick, with
 * null standing for all extensions. Closing the dialog is left to onClose.
 */
/** Search-scope picker: "all" or one extension by name, filterable. */
@Composable
private fun SearchScopeDialog(onPick: (String?) -> Unit, onClose: () -> Unit) {
    // Computed once per composition, so providers registered afterwards won't appear until the
    // dialog is recomposed from scratch. The four list and discovery API types are excluded.
    val names = remember {
        Engine.providers()
            .filter { it !is WeTrakrApi && it !is MdbListApi && it !is DiscoverApi && it !is LocalApi }
            .map { it.name }.distinct()
            .sortedBy { it.lowercase(Locale.ROOT) }
    }
    var filter by remember { mutableStateOf("") }
    SimpleDialog("Search in", onClose) {
        // The filter field only appears for longer lists. With 9 names it shows; with 8 it
        // doesn't, and filter stays blank.
        if (names.size > 8) {
            OutlinedTextField(
                value = filter,
                onValueChange = { filter = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                placeholder = { Text("Filter") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(50),
            )
        }
        // A case-insensitive substring match on the trimmed filter. For example, " ab " matches
        // "TabSource".
        val shown = names.filter {
            filter.isBlank() || it.contains(filter.trim(), ignoreCase = true)
        }
        // The 420.dp cap keeps long lists inside the dialog, where the LazyColumn scrolls them.
        Column(Modifier.heightIn(max = 420.dp)) {
            // The "All extensions" row is hidden while filtering, so it only competes with the
            // full list.
            if (filter.isBlank()) {
                Text("All extensions",
                    modifier = Modifier.fillMaxWidth()
                        .card(RoundedCornerShape(10.dp), 1.02f, onClick = { onPick(null) })
                        .padding(12.dp),
                    style = MaterialTheme.typography.titleMedium)
            }
            LazyColumn {
                // Using the name as the key relies on the earlier distinct(), since Compose
                // rejects duplicate keys.
                items(shown, key = { it }) { name ->
                    Text(name, modifier = Modifier.fillMaxWidth().clickable { onPick(name) }
                        .padding(12.dp))
                }
            }
        }
    }
}
