/*
 * The Sports tab: filter chips over the score board, the board itself as a row of score cards,
 * and the news headlines for the chosen filter. A card opens the match sheet (its goals and red
 * cards, and the channels that carry it); a headline opens in the in-app reader.
 */
package io.github.zenvevio.cloudstream.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.github.zenvevio.cloudstream.Sports
import kotlinx.coroutines.launch

/**
 * SportsScreen keeps no state of its own: it reads and writes the shared SportsState, which is not
 * created or remembered here. The two dialogs are composed after the LazyColumn, outside it, and
 * each one closes by setting back to null the field that opened it.
 */
@Composable
fun SportsScreen(modifier: Modifier = Modifier) {
    val state = SportsState
    // Click handlers can't call suspend functions, so they launch on this scope. Compose cancels
    // the scope when SportsScreen leaves composition, and any load still running is cancelled with
    // it.
    val scope = rememberCoroutineScope()
    val edge = 16.dp
    // The board and the news load when the tab opens; the news again when the filter moves.
    LaunchedEffect(Unit, block = RefreshAndLoadNewsAction(state))
    // This effect is keyed on state.filter, so changing the filter cancels a loadNews still in
    // flight and starts a new one.
    LaunchedEffect(state.filter) { state.loadNews() }
    // "All" is put first as the choice with no filtering. The list is remembered, so Sports.groups
    // is read only on the first composition.
    val filters = remember { listOf("All") + Sports.groups }
    // With filter "All" every match passes; with any other filter only matches whose group equals
    // it pass. distinctBy keeps the first match for each id. That matters because ids become
    // LazyRow keys, and Compose throws on a duplicate key.
    val shown = state.matches.filter { state.filter == "All" || it.group == state.filter }.distinctBy { it.id }
    // Headlines are deduplicated on link for the same reason: links are the news item keys below.
    val news = state.news.distinctBy { it.link }
    LazyColumn(modifier.fillMaxSize()) {
        item {
            // weight(1f) gives the header all the width the Refresh button leaves, which keeps the
            // button at the right edge.
            Row(Modifier.fillMaxWidth().padding(horizontal = edge, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { Header("Sports", "Scores and news") }
                // The button is disabled while state.loading is true, so taps can't start
                // overlapping loads. RefreshNewsAction(state) is called with the launched
                // coroutine's scope as its argument.
                PillButton("Refresh", Icons.Filled.Refresh, enabled = !state.loading, onClick = { scope.launch { RefreshNewsAction(state)(this) } })
            }
        }
        item {
            LazyRow(contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = edge), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val chip = SportsFilterChip(filters, state)
                // The key function is the identity, so each chip's key is its own label. "All" and
                // every group name must therefore be different strings. The !! below can't throw,
                // because every label is a non-null String.
                val key = SportsFilterKey({ it }, filters)
                // SportsFilterNullContentType returns null for every chip, so all chips share one
                // content type and their compositions can be reused for one another.
                items(filters.size, key = { key(it)!! },
                    contentType = SportsFilterContentType(SportsFilterNullContentType, filters)) { i -> chip(this, i) }
            }
        }
        item {
            // The order of the branches matters. Listed matches stay on screen even while a reload
            // runs. The spinner shows only when nothing is listed. The failure message shows only
            // when nothing is listed and nothing is loading. Otherwise the empty state names the
            // filter, for example "Nothing is on in All today."
            when {
                shown.isNotEmpty() -> LazyRow(
                    Modifier.padding(top = 12.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = edge),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each item is cast to Sports.Match and keyed by its id. Those ids are unique
                    // because shown was deduplicated on id above.
                    val key = SportsScreenItemKey({ (it as Sports.Match).id }, shown)
                    val card = SportsScreenItemContent(shown, 280.dp, state)
                    // Every score card shares the single content type "match".
                    items(shown.size, key = { key(it)!! },
                        contentType = SportsScreenItemContentType({ "match" }, shown)) { i -> card(this, i) }
                }
                state.loading -> Spinner(Modifier.fillMaxWidth().height(120.dp))
                state.failed -> EmptyState("Scores didn't load", "Check the connection and try again.",
                    action = "Try again", onAction = { scope.launch { state.refresh() } })
                else -> EmptyState("No matches", "Nothing is on in ${state.filter} today.")
            }
        }
        item { ShelfTitle("News") }
        // This spinner appears only while no headline is listed yet. A reload that already has
        // headlines keeps showing them instead.
        if (news.isEmpty() && state.newsLoading) item { Spinner(Modifier.fillMaxWidth().height(80.dp)) }
        val row = NewsItemRow(news, edge)
        val newsKey = NewsItemKey({ (it as Sports.News).link }, news)
        // News items are keyed by link and all get the content type from NewsNullContentType.
        items(news.size, key = { newsKey(it)!! },
            contentType = NewsItemContentType(NewsNullContentType, news)) { i -> row(this, i) }
    }
    state.openMatch?.let { MatchSheet(it) { state.openMatch = null } }
    // reading is destructured into title and link, so its type must provide component1 and
    // component2.
    state.reading?.let { (title, link) -> ReaderDialog(title, link) { state.reading = null } }
}

/** A match's events and the channels that carry it; a channel searches Live TV for it. */
@Composable
private fun MatchSheet(match: Sports.Match, onClose: () -> Unit) {
    // produceState starts at null and is keyed on match, so opening another match restarts the
    // fetch. Null means still loading; an empty list means it loaded with nothing in it. Events
    // and channels load on their own, and each section shows its own spinner.
    val events by produceState<List<Sports.Event>?>(null, match) { value = Sports.events(match) }
    val channels by produceState<List<String>?>(null, match) { value = Sports.channels(match) }
    SimpleDialog(title = match.title, onClose = onClose) {
        ScoreCard(match, Modifier.fillMaxWidth())
        Text("Events", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
        when {
            events == null -> Spinner(Modifier.fillMaxWidth().height(48.dp))
            events!!.isEmpty() -> Text("No goals or red cards yet.", style = MaterialTheme.typography.bodyMedium)
            else -> events!!.forEach { e ->
                val side = match.sides.getOrNull(e.side)?.short.orEmpty()
                // getOrNull plus orEmpty turn a side index outside match.sides into an empty name
                // instead of a crash. A goal then reads as "67'  Goal ·  · text".
                Text("${e.minute}'  ${if (e.goal) "Goal" else "Red card"} · $side · ${e.text}",
                    style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 2.dp))
            }
        }
        Text("Where to watch", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
        when {
            // A channel button first stores its name in LiveTvSearch.pending, then closes this
            // sheet, then switches Nav to Tab.LIVE. The name is therefore in place before the Live
            // tab is selected.
            channels == null -> Spinner(Modifier.fillMaxWidth().height(48.dp))
            channels!!.isEmpty() -> Text("No channels listed.", style = MaterialTheme.typography.bodyMedium)
            else -> channels!!.forEach { c ->
                PillButton(c, compact = true, onClick = {
                    LiveTvSearch.pending = c
                    onClose()
                    Nav.select(Tab.LIVE)
                })
            }
        }
    }
}

/** A headline's page inside the app; only web addresses load in it. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun ReaderDialog(title: String, link: String, onClose: () -> Unit) {
    // loading starts true and is handed to ReaderDialogWebClient. Nothing in this function sets it
    // to false, so only that client can remove the spinner.
    val loading = remember { mutableStateOf(true) }
    SimpleDialog(title = title, onClose = onClose) {
        Box(Modifier.fillMaxWidth().height(420.dp)) {
            // The AndroidView factory runs once, when the view is created. The link is therefore
            // read and loaded only at that moment.
            AndroidView({ ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = ReaderDialogWebClient(loading)
                    loadUrl(link)
                }
            }, Modifier.fillMaxSize())
            // The spinner is placed after the AndroidView in the Box, so it is drawn on top of the
            // page while loading is true.
            if (loading.value) Spinner(Modifier.fillMaxSize())
        }
    }
}

/** A sport to filter by, with how many of its matches are live. */
@Composable
fun SportCard(name: String, live: Int, selected: Boolean, onClick: () -> Unit) {
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp)
    // The background uses the same shape as card, so the colour follows the rounded corners.
    // Palette.accent marks the chosen sport.
    androidx.compose.foundation.layout.Column(
        Modifier.card(shape, 1.05f, onClick = onClick)
            .background(if (selected) Palette.accent else Palette.card, shape).padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(name, style = MaterialTheme.typography.titleSmall)
        // The live line appears only for a count above zero; zero or less hides it.
        if (live > 0) Text("$live live", style = MaterialTheme.typography.labelMedium, color = Palette.live)
    }
}

/** A match in a row of matches; a click opens its sheet. */
@Composable
fun MatchCard(match: Sports.Match, modifier: Modifier = Modifier) =
    ScoreCard(match, modifier, onClick = remember(match) { OpenMatchAction(SportsState, match) })
