/*
 * Runs the search screen: it turns the query text held in Nav into debounced suggestions and, once
 * submitted, into a streamed search across extensions. Each search run is fetched from
 * SearchMemory by submitted query and scope, and it holds the results, the count of pending
 * sources, the set of sources that answered and both scroll states, so leaving and returning
 * resumes instead of re-searching. Engine.search batches are appended to the run as they arrive.
 * The layout below picks one of several states, from recent searches and spinner to offline,
 * empty, a single grid or per-extension rows.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Metadata
import io.github.zenvevio.cloudstream.SearchHistory
import kotlinx.coroutines.delay

@Composable
fun SearchScreen() {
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
    // Suggestions from Metadata.suggestions, cleared once a query is submitted.
    var suggestions by remember { mutableStateOf(listOf<String>()) }

    // Auto-complete: after a short pause in typing, ask Metadata.suggestions for the field's
    // text, unless it is too short or is already the submitted query.
    LaunchedEffect(query) {
        suggestions = emptyList()
        // For example, "a" (length 1) or text equal to the submitted query leaves the suggestions
        // empty.
        if (query.trim().length < 2 || query.trim() == submitted.trim()) return@LaunchedEffect
        // Each keystroke restarts this effect and cancels the pending delay, so suggestions are
        // fetched only after 220 ms without typing.
        delay(220) // type-to-complete debounce
        suggestions = Metadata.suggestions(query)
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
        Engine.search(submitted.trim(), toAsk).collect { batch ->
            val named = batch.results
            if (named.isNotEmpty()) {
                results.add(batch.provider to named)
            }
            // Providers that answered with nothing are still recorded, so a resumed run does not
            // ask them again.
            run.answered = run.answered + batch.provider.name // answers that came back empty too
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

    Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top) {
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
                onDismiss = { picking = false },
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
            results.isEmpty() -> EmptyState("Nothing found", "${scopedProvider?.name ?: "No extension"} had results for \"$submitted\".", Modifier.fillMaxWidth())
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
