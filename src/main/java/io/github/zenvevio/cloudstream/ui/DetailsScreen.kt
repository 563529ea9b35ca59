/*
 * The page of one title: the provider's details joined with the metadata (Metadata.details), the
 * resume/play button, download, my list and named lists, a fix for a wrong match, hide, watched
 * marks, cast, similar titles and the seasons with their episodes.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MovieSearchResponse
import io.github.zenvevio.cloudstream.Bookmark
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Hidden
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.Metadata
import io.github.zenvevio.cloudstream.WeTrakrSync

/**
 * Shows one title's page by looking up the provider by name and loading the details for the URL,
 * with a spinner until both exist. Details then draws everything from that response plus metadata
 * fetched in the background. A counter bumped by Library change callbacks keys the remembered play
 * target, bookmark and watched state, and is also passed to the episode cells. After MatchDialog
 * reports a change, matchRound is bumped and the metadata is fetched again. Playables are grouped
 * by dub and season into chips, and the wide layout packs four episodes per row.
 */
@Composable
fun DetailsScreen(screen: Screen.Details) {
    val api = remember(screen.apiName) { Engine.provider(screen.apiName) }
    val response = rememberDetails(screen.apiName, screen.url)
    Column(Modifier.fillMaxSize()) {
        BackBar(response?.name ?: screen.name)
        if (api == null || response == null) Spinner(Modifier.fillMaxSize()) else Details(api, response)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Details(api: MainAPI, r: LoadResponse) {
    val context = LocalContext.current
    // Bumped on every library change, so the buttons and the episodes' watched marks redraw.
    val version = remember { mutableIntStateOf(0) }
    // Registered once per composition; onDispose calls the returned remover, so the listener stops
    // when the page leaves composition.
    DisposableEffect(Unit) {
        val off = Library.onChange { version.intValue++ }
        onDispose { off() }
    }
    var matchRound by remember { mutableIntStateOf(0) }
    // Starts at null and runs again whenever r or matchRound changes; a failed lookup also gives
    // null, which is why every meta field below falls back to a provider field or is skipped.
    val meta by produceState<Metadata.Info?>(null, r, matchRound) {
        value = runCatching { Metadata.details(r) }.getOrNull()
    }
    var matching by remember { mutableStateOf(false) }
    var listing by remember { mutableStateOf(false) }
    val all = remember(r) { Engine.playables(r) }
    // Marks what WeTrakr says was watched elsewhere, as the title opens.
    LaunchedEffect(r) { runCatching { WeTrakrSync.apply(api.name, r, all) } }
    // Reading intValue here makes this composable recompose on each library change, and v as a
    // remember key recomputes target, saved and watched.
    val v = version.intValue
    val target = remember(r, v) { Playback.resumeTarget(api, r) }
    val saved = remember(r, v) { Library.isBookmarked(api.name, r.url) }
    // The isNotEmpty check is needed because all on an empty list is true, which would show a
    // title with no playables as watched.
    val watched = remember(r, v) { all.isNotEmpty() && all.all { Library.isWatched(api.name, it.data) } }
    // Rebuilt on every recomposition, so its timestamp is from the latest recomposition, not from
    // the tap.
    val bookmark = Bookmark(api.name, r.url, r.name, r.posterUrl, r.type.name, System.currentTimeMillis())
    // Episodes grouped by dub and season, in the provider's order.
    val groups = remember(r) { all.groupBy { p -> listOfNotNull(p.dub, p.season?.let { "Season $it" }).joinToString(" · ").ifBlank { "Episodes" } } }
    // Reset when r changes; null only when there are no playables, in which case groups[group]
    // below is empty.
    var group by remember(r) { mutableStateOf(groups.keys.firstOrNull()) }
    // A single playable with no episode number counts as a movie, so no episode section is shown
    // and watched marks get no label.
    val series = all.size > 1 || all.any { it.episode != null }
    val wide = isWide()

    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(Modifier.padding(16.dp)) {
                Box(Modifier.width(120.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp))) {
                    NetImage(r.posterUrl, Modifier.fillMaxSize(), headers = r.posterHeaders)
                }
                Column(Modifier.padding(start = 16.dp)) {
                    Text(meta?.title ?: r.name, style = MaterialTheme.typography.headlineSmall)
                    // Missing parts drop out, giving, e.g., "2019 · PG-13 · 120 min · " plus the
                    // provider name; the provider's rating wins over the metadata's.
                    Text(listOfNotNull(r.year?.toString(), r.contentRating ?: meta?.contentRating, r.duration?.let { "$it min" }, api.name)
                        .joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        meta?.tmdbVote?.let { ScoreBadge("TMDB %.1f".format(it)) }
                        meta?.imdbRating?.let { ScoreBadge("IMDb %.1f".format(it)) }
                        meta?.anilistScore?.let { ScoreBadge("AniList %.1f".format(it)) }
                    }
                    (meta?.overview ?: r.plot)?.let { Text(it, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium) }
                }
            }
            FlowRow(
                Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Disabled when there is nothing to resume or play, and the click does nothing on
                // a null target.
                PillButton(Playback.resumeLabel(api, r, target), selected = true, enabled = target != null) {
                    target?.let { Playback.play(api, r, it) }
                }
                if (target != null) PillButton("Download") { DownloadsUi.start(context, api, r, target) }
                PillButton(if (saved) "✓ My list" else "+ My list") { Library.toggleBookmark(bookmark) }
                PillButton("Lists") { listing = true }
                // The branch follows the watched value remembered for the current version, so it
                // flips after Library reports the change.
                if (all.isNotEmpty()) PillButton(if (watched) "Mark unwatched" else "Mark watched") {
                    // WeTrakr hears the mark too (kept locally until connected).
                    if (watched) { Library.markUnwatched(api.name, r.url, all.map { it.data }); WeTrakrSync.unmark(r, all) }
                    else { Library.markWatched(api.name, r.url, r.name, r.posterUrl, all.map { it.data to it.label.takeIf { series } }); WeTrakrSync.push(r, all) }
                }
                // runCatching absorbs the failure when no app can open the URL.
                meta?.trailer?.let { url ->
                    PillButton("Trailer") { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
                }
                if (Metadata.hasTmdb) PillButton("Match") { matching = true }
                // Builds a search-result entry from the response's own fields so Hidden can store
                // it, then leaves the page.
                PillButton("Hide") {
                    Hidden.hide(MovieSearchResponse(r.name, r.url, api.name, r.type, r.posterUrl))
                    Nav.back()
                }
            }
        }
        // When metadata has no cast, provider actor names are used with no role and an empty
        // photo.
        val cast = meta?.cast.orEmpty().map { Triple(it.name, it.role, it.photo.orEmpty()) }
            .ifEmpty { r.actors.orEmpty().map { Triple(it, null, "") } }
        if (cast.isNotEmpty()) item {
            ShelfTitle("Cast")
            // The returned cell is called with the row's item scope and index.
            val cell = DetailsItemContent(cast)
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(cast.size) { cell(this, it) }
            }
        }
        val similar = meta?.similar.orEmpty()
        if (similar.isNotEmpty()) item {
            ShelfTitle("Similar titles")
            val cell = SimilarItemContent(similar, wide)
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(similar.size) { cell(this, it) }
            }
        }
        // Comes from the provider's response, not from metadata, so it shows even when metadata
        // failed.
        val more = r.recommendations.orEmpty()
        if (more.isNotEmpty()) item {
            ShelfTitle("More from ${api.name}")
            val cell = DetailsUniqueItemContent(more, wide)
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(more.size) { cell(this, it) }
            }
        }
        if (series) {
            item {
                ShelfTitle("Episodes")
                if (groups.size > 1) Box(Modifier.padding(horizontal = 16.dp)) {
                    ChoiceChips(groups.keys.toList(), { it }, { it == group }) { group = it }
                }
            }
            val episodes = groups[group].orEmpty()
            if (wide) {
                // Ten episodes give rows of 4, 4 and 2; the same 4 is passed to EpisodeRowsItem.
                val rows = episodes.chunked(4)
                val cell = EpisodeRowsItem(rows, 16.dp, 4, api, r, version)
                items(rows.size) { cell(this, it) }
            } else {
                val cell = EpisodeItem(episodes, api, r, version)
                // this@items passes the LazyItemScope, because inside Box, this is the BoxScope.
                items(episodes.size) { Box(Modifier.padding(horizontal = 16.dp)) { cell(this@items, it) } }
            }
        }
    }
    // Drawn outside the LazyColumn; onChanged bumps matchRound, which makes produceState fetch the
    // metadata again.
    if (matching) MatchDialog(r, onClose = { matching = false }, onChanged = { matchRound++ })
    if (listing) ListsDialog(bookmark) { listing = false }
}
