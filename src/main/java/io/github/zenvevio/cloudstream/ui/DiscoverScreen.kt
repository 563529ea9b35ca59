/*
 * Builds the Discover screen, which lets the user find titles in two ways: browsing genre shelves
 * from `Discover`, or typing or speaking a free-text request to `AskAi`. Browse mode, chosen
 * genre, sort, fetched shelves, genre results, page number, scroll position and the ask state all
 * live in `DiscoverMemory`, so leaving and returning restores the screen without refetching. Keys
 * built from the kind, genre, sort and source decide when shelves or genre results are reloaded.
 * Everything renders as full-span items of one `LazyVerticalGrid`: a header, an optional AI answer
 * strip, and then either the shelves or the paged genre grid.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import io.github.zenvevio.cloudstream.AskAi
import io.github.zenvevio.cloudstream.Discover

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────
//  Discover: browse by genre, AND ask the AI "suggest me something…"
// ─────────────────────────────────────────────────────────

/**
 * Discover – two ways to find something, in one screen. Browse by genre, or ASK ("suggest me
 * something funny, dark, 90s") and let the AI return titles; opening one searches every extension.
 */
@Composable
fun DiscoverScreen() {
    // Survives tab switches: the browse mode + chosen genre live in DiscoverMemory.
    var series by DiscoverMemory.series
    // A null genre means browse mode with shelves and the ask box; a non-null genre opens that
    // genre's paged, sortable grid.
    var genre by DiscoverMemory.genre
    var genreName by DiscoverMemory.genreName
    var sort by DiscoverMemory.sort

    // BACK steps out of a genre first (same as the header's back button), then leaves the screen.
    BackHandler { if (genre != null) genre = null else Nav.back() }
    // Name of the source Discover reads from; part of the cache keys and shown in the header.
    val src = Discover.source

    // Reloads whenever the kind or source changes; a failed fetch leaves the list empty, so only
    // the "All" chip appears.
    val genres by produceState(initialValue = emptyList<Pair<String, String>>(), series, src) {
        value = runCatching { Discover.genres(series) }.getOrDefault(emptyList())
    }
    // The default view: several genre SHELVES per kind.
    //
    // Memoized in DiscoverMemory, keyed by kind and source, so returning to Discover reuses the
    // shelves instead of refetching them, and a new source never shows the old source's shelves.
    val rowsKey = "${series}|${src}"
    // Show memoized shelves instantly on return (initial value), refetch only for a fresh rowsKey.
    val rows by produceState<List<Discover.Row>?>(
        initialValue = DiscoverMemory.takeIf { it.rowsKey == rowsKey }?.rows,
        rowsKey,
    ) {
        // The initial value already showed the memoized shelves, so nothing is fetched; otherwise
        // value is cleared to null, which shows the loading placeholder until the fetch ends.
        if (DiscoverMemory.rowsKey == rowsKey && DiscoverMemory.rows != null) return@produceState
        value = null
        val fetched = runCatching { Discover.rows(series) }.getOrDefault(emptyList())
        // Rows are stored before their key, and both are stored before value is set, so a later
        // return with the same key (e.g. "true|X" for series from source X) reuses these shelves.
        if (fetched.isNotEmpty()) {
            DiscoverMemory.rows = fetched
            DiscoverMemory.rowsKey = rowsKey
        }
        value = fetched
    }
    // The grid reads this shared mutable list directly, so adding to it or clearing it updates the
    // genre grid; page is the last page that was appended.
    val results = DiscoverMemory.results
    var page by DiscoverMemory.page
    // Kept only in this composition, so it starts false again after leaving the screen.
    var loading by remember { mutableStateOf(false) }

    // Load when entering a genre (or changing genre/sort/series/source). The key omits the page,
    // so "Load more" appends instead of starting over.
    val genreKey = "${series}|${genre}|${sort}|${src}"
    LaunchedEffect(genreKey) {
        // Same genre as before → keep the grid that is already there.
        if (DiscoverMemory.resultsKey == genreKey && (results.isNotEmpty() || genre == null)) return@LaunchedEffect
        // The key is recorded before fetching. When genre is null the list is still cleared and
        // page reset, so closing a genre empties its grid. A matching key with an empty list
        // refetches, which lets a failed load retry.
        DiscoverMemory.resultsKey = genreKey
        results.clear()
        page = 1
        val id = genre ?: return@LaunchedEffect
        loading = true
        // A failed fetch counts as an empty page, so the "Nothing found" state is shown instead of
        // an error.
        val fresh = runCatching { Discover.page(series, id, sort, 1) }.getOrDefault(emptyList())
        ensureActive()
        results.addAll(fresh)
        loading = false
    }

    // Genre grid cards open titles through this; shelves and AI results call openTitle directly.
    fun open(t: Discover.Title) {
        openTitle(t)
    }

    // ── Ask the AI ──
    val scope = rememberCoroutineScope()
    var ask by DiscoverMemory.ask
    var asking by DiscoverMemory.asking
    var answer by DiscoverMemory.answer
    var asked by DiscoverMemory.asked
    // The trimmed question goes into both ask (the editable field) and asked (shown in headings).
    // Clearing answer while asking is true shows the spinner. A thrown error or null result
    // becomes an empty non-AI answer, which reads as "Nothing found". These values live in
    // DiscoverMemory, so they survive a tab switch.
    var askJob by remember { mutableStateOf<Job?>(null) }
    fun runAsk(s: String) {
        val q = s.trim()
        if (q.isBlank()) return
        ask = q; asked = q; asking = true; answer = null
        askJob?.cancel()
        askJob = scope.launch {
            val got = runCatching { AskAi.ask(q) }.getOrNull()
            ensureActive()
            answer = got ?: AskAi.Answer(emptyList(), byAi = false); asking = false
        }
    }
    // An ask left unfinished when the screen was left runs again on return.
    LaunchedEffect(Unit) { if (asking && answer == null) runAsk(asked) }
    // Changing genre changes genreKey, and that triggers the LaunchedEffect load; the name is only
    // used for the header. Picking "All" passes null and an empty name.
    fun pickGenre(id: String?, name: String) {
        genre = id
        genreName = name
    }
    // A recognized phrase runs the ask at once, without the user pressing Ask.
    val speech = rememberVoiceInput(prompt = "What do you feel like watching?") { runAsk(it) }

    // Wide layouts get larger side padding and larger posters; cellMin also sizes the cards in the
    // horizontal rows.
    val hPad = if (isWide()) 40.dp else 16.dp
    val cellMin = if (isWide()) 150.dp else 110.dp
    // Grid scroll position survives tab switches via DiscoverMemory.grid.
    val grid = DiscoverMemory.grid
    // Adaptive columns only place multiple cells for the genre results; every other item spans the
    // full line.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(cellMin),
        modifier = Modifier.fillMaxSize(),
        state = grid,
        contentPadding = PaddingValues(start = hPad, top = 0.dp, end = hPad, bottom = 32.dp + LocalBottomInset.current),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "head", span = { GridItemSpan(maxLineSpan) }) {
            Column(Modifier.fillMaxWidth().statusBarsPadding().padding(top = 10.dp)) {
                // Header: back, title, movies/series switch.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Back leaves the open genre first, then the screen.
                    RoundButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier, 44.dp, false) { if (genre != null) genre = null else Nav.back() }
                    Column(Modifier.padding(start = 12.dp)) {
                        // genreName comes from the chip or shelf that opened the genre.
                        Text(if (genre != null) genreName else "Discover", style = MaterialTheme.typography.headlineSmall)
                        Text(
                            "From $src · opening a title searches all your extensions",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // The AI ask box, shown while no genre is open. Voice reuses the app's VoiceInput.
                if (genre == null) {
                    Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            ask,
                            { ask = it },
                            modifier = Modifier.weight(1f).remoteStop(),
                            placeholder = DiscoverScreenComposables.askPlaceholder,
                            leadingIcon = DiscoverScreenComposables.askIcon,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { runAsk(ask) }),
                            singleLine = true,
                        )
                        // The button is drawn highlighted while speech input is listening, and a
                        // tap toggles listening.
                        RoundButton(Icons.Filled.Mic, if (speech.listening) "Listening" else "Say it", Modifier.padding(start = 8.dp), 48.dp, speech.listening) { speech.toggle() }
                        // Hidden for blank text, which matches runAsk ignoring blank input.
                        if (ask.isNotBlank()) {
                            PillButton("Ask", null, Modifier.padding(start = 8.dp), false, true) { runAsk(ask) }
                        }
                    }
                }

                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching kind also closes any open genre, because genre ids come from the
                    // per-kind list; the new kind also changes rowsKey and reloads the shelves.
                    Chip("Movies", !series) { series = false; genre = null }
                    Chip("Series", series, onClick = { series = true; genre = null })
                }
                // A leading null stands for "All"; it is selected when genre is null, because null
                // == null.
                val genreItems: List<Pair<String, String>?> = listOf(null) + genres
                ChipRow(genreItems, { a -> a?.second ?: "All" }, { a -> a?.first == genre }) { a -> pickGenre(a?.first, a?.second ?: "") }
                if (genre != null) {
                    // Choosing a sort changes genreKey, so the grid reloads from page 1.
                    ChipRow(Discover.sorts, { a -> a.label }, { a -> a == sort }) { a -> sort = a }
                }
                // Without TMDB, point at the extra shelves a TMDB key unlocks.
                if (!Discover.fromTmdb && genre == null) {
                    // Shown only on the shelf view when Discover is not backed by TMDB.
                    Text(
                        "Tip: with a free TMDB key (Settings → Metadata & integrations) Discover also shows what's trending, in cinemas and on Netflix, Prime Video, Disney+ and more.",
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // ── AI answer: spinner while asking → matched titles (or a note that only title matches came back) ──
        if (genre == null && (asking || answer != null)) {
            // Shown while asking or once an answer exists, and only outside a genre, so opening a
            // genre hides it without clearing it.
            item(key = "ask", span = { GridItemSpan(maxLineSpan) }) {
                val a = answer
                Column {
                    // Example: asking "dark 90s" shows "Looking for…" first, then "Picked for…" if
                    // the AI returned titles, "Titles matching…" if only the fallback matched, and
                    // "Nothing found…" if the list is empty.
                    val head = when {
                        asking -> "Looking for \"$asked\"…"
                        a != null && a.titles.isNotEmpty() ->
                            if (a.byAi) "Picked for \"$asked\"" else "Titles matching \"$asked\""
                        else -> "Nothing found for \"$asked\""
                    }
                    // Clearing sets answer to null and ask to empty while asking is false, so this
                    // whole item disappears. No Clear action is offered while a request is
                    // running.
                    SectionTitle(head, actionLabel = if (!asking) "Clear" else null, onAction = { answer = null; ask = "" })
                    if (asking) {
                        Spinner(Modifier.fillMaxWidth().height(120.dp))
                    } else if (a != null && !a.byAi && a.titles.isNotEmpty()) {
                        Text(
                            "The AI didn't answer, so these are title matches for your words.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (a != null && a.titles.isNotEmpty()) {
                        // TvRowScroll hands the row state to the LazyRow so remote focus can move the strip.
                        TvRowScroll {
                            LazyRow(
                                state = it,
                                contentPadding = PaddingValues(vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(if (isWide()) 14.dp else 10.dp),
                            ) {
                                // Each card is keyed by its URL inside this row. The prefix keeps
                                // these keys apart from the shelf and grid keys.
                                items(a.titles.size, key = { i -> "ask|${a.titles[i].url}" }) { i ->
                                    val title = a.titles[i]
                                    PosterCard(title, cellMin, onOpen = { openTitle(title) })
                                }
                            }
                        }
                    }
                }
            }
        }

        if (genre == null) {
            val nowRows = rows
            // Null means the shelves are still loading, because the producer set value to null
            // before fetching.
            if (nowRows == null) {
                item(key = "wait", span = { GridItemSpan(maxLineSpan) }, content = DiscoverScreenComposables.shelvesSpinnerItem)
            } else if (nowRows.isEmpty()) {
                // An empty list covers both a failed fetch and a source that returned no rows.
                item(key = "none", span = { GridItemSpan(maxLineSpan) }) {
                    EmptyState("Nothing to show", "Couldn't reach $src. Check your connection and try again.", modifier = Modifier.fillMaxWidth())
                }
            } else for (row in nowRows) {
                item(span = { GridItemSpan(maxLineSpan) }, key = "row|${row.title}") {
                    Column {
                        // "See all" opens that genre's full grid (paged, sortable).
                        SectionTitle(row.title, actionLabel = row.genre?.let { "See all" }, onAction = row.genre?.let { g -> { pickGenre(g, row.title) } })
                        TvRowScroll {
                            LazyRow(
                                state = it,
                                contentPadding = PaddingValues(vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(if (isWide()) 14.dp else 10.dp),
                            ) {
                                items(row.items.size, key = { i -> "d|${row.title}|${row.items[i].url}" }) { i ->
                                    val t = row.items[i]
                                    PosterCard(t, cellMin, onOpen = { openTitle(t) })
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Results are keyed by URL, so appended pages keep the existing cards in place.
            items(results.size, key = { "g|${results[it].url}" }) { i ->
                val t = results[i]
                PosterCard(t, cellMin, onOpen = { open(t) })
            }
            // During "Load more" the spinner appears below the cards already loaded.
            if (loading) item(key = "wait", span = { GridItemSpan(maxLineSpan) }, content = DiscoverScreenComposables.loadMoreSpinnerItem)
            if (!loading && results.isEmpty()) {
                item(key = "none", span = { GridItemSpan(maxLineSpan) }) { EmptyState("Nothing found", "Couldn't load this genre from $src.", modifier = Modifier.fillMaxWidth()) }
            }
            // Hidden while loading, so a second tap cannot start an overlapping fetch.
            if (!loading && results.isNotEmpty()) {
                item(key = "more", span = { GridItemSpan(maxLineSpan) }) {
                    PillButton("Load more", null, Modifier.padding(vertical = 8.dp), false, true) {
                        // Fetch the next page of the open genre and append it.
                        val id = genre
                        if (id != null) {
                            loading = true
                            val key = genreKey
                            scope.launch {
                                // Example: with page 1 shown, this fetches page 2, appends it, and
                                // only then sets page to 2. genreKey does not change, so the
                                // LaunchedEffect does not clear the list.
                                val next = page + 1
                                val more = runCatching { Discover.page(series, id, sort, next) }.getOrNull()
                                if (DiscoverMemory.resultsKey != key) return@launch
                                if (more != null) {
                                    results.addAll(more)
                                    page = next
                                }
                                loading = false
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A horizontally scrolling row of chips, one per option. */
@Composable
private fun <T> ChipRow(options: List<T>, label: (T) -> String, selected: (T) -> Boolean, onPick: (T) -> Unit) {
    // Items are keyed by index, and each chip reports its own option to onPick.
    LazyRow(
        contentPadding = PaddingValues(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) { items(options.size) { i -> Chip(label(options[i]), selected = selected(options[i]), onClick = { onPick(options[i]) }) } }
}
