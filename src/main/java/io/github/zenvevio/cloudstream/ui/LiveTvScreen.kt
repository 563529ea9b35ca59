/*
 * The LIVE tab: channels of the enabled sources as a grid with group chips and a search field,
 * favourites first, recently watched, what is on now, and the programme guide. A click selects a
 * channel (its now/next, Play and favourite); a long press opens its menu. The toolbar's check
 * probes the shown channels; with auto-check on, stale ones are probed when the tab opens.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.LiveTv
import io.github.zenvevio.cloudstream.LiveTvGuides
import io.github.zenvevio.cloudstream.loadChannels
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Spans every column of the current line, so headers, spinners and sections fill the width however
 * many adaptive columns fit.
 */
private val full: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope) -> GridItemSpan = { GridItemSpan(it.maxLineSpan) }

@Composable
fun LiveTvScreen(modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Bumped by each LiveTv change notification; it keys the channel reload, favourites, recent
    // list and selected panel.
    var version by remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        // onChange returns an unregister function, called on dispose so the listener stops bumping
        // version once the screen is gone.
        val off = LiveTv.onChange { version++ }
        onDispose { off() }
    }
    // A separate counter handed to the health checks and added to version for the selected panel,
    // so health labels can refresh without reloading channels.
    val healthVersion = remember { mutableIntStateOf(0) }
    // Null while idle; during a check it holds (done, total), shown as e.g. "Checking 3/20", and
    // the Check button is disabled.
    val checking = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Null only while loading; a failed load becomes an empty list, so the grid shows the empty
    // state instead of spinning for ever.
    val all by produceState<List<LiveTv.Channel>?>(null, version) {
        value = runCatching { loadChannels(null, false) }.getOrElse { emptyList() }
    }
    // Each source's guide (an Xtream service's own too), from a cached file while it is fresh; keyed on the
    // channels, as the load ends with a change that reloads them.
    LaunchedEffect(all) { runCatching { LiveTvGuides.loadGuides(false) } }
    // Ticks once a minute so progress bars, now/next lines and listings move on; the loop ends
    // when produceState's coroutine is cancelled.
    val now by produceState(System.currentTimeMillis()) {
        while (true) { delay(60_000); value = System.currentTimeMillis() }
    }
    val filter = remember { mutableStateOf("All") }
    // A search asked for elsewhere (a match's channel) prefills the field once.
    val query = remember { mutableStateOf(LiveTvSearch.pending).also { LiveTvSearch.pending = "" } }
    val selected = remember { mutableStateOf<LiveTv.Channel?>(null) }
    val menuFor = remember { mutableStateOf<LiveTv.Channel?>(null) }
    var guide by remember { mutableStateOf(false) }

    val favKeys = remember(version) { LiveTv.favourites() }
    // Duplicate keys keep their first channel; channels are hidden per the two settings, and an
    // unchecked channel (null health) is never hidden as not working. The stable descending sort
    // moves favourites first and keeps the rest in load order.
    val list = all.orEmpty().distinctBy { it.key }
        .filterNot { LiveTv.hideRegionLocked && LiveTv.lockedOut(it) }
        .filterNot { LiveTv.hideNotWorking && LiveTv.health(it)?.ok == false }
        .sortedByDescending { it.key in favKeys }
    // A set for the membership checks of the Favourites chip and the menu label.
    val favourites = list.filter { it.key in favKeys }.toSet()
    // Recent keys map only to channels still in the filtered list, so hidden or removed ones drop
    // out while LiveTv.recent's order is kept.
    val recent = remember(version, list) { LiveTv.recent().mapNotNull { k -> list.firstOrNull { it.key == k } } }
    // Two fixed chips, then every group named by any channel, deduplicated and sorted
    // alphabetically.
    val chips = listOf("All", "★ Favourites") + list.flatMap { it.groups }.distinct().sorted()
    val q = query.value.trim()
    // The chip filter applies first, then a case-insensitive name search; an empty query passes
    // all, and "bbc" matches "BBC One".
    val shown = list.filter {
        when (filter.value) {
            "All" -> true
            "★ Favourites" -> it in favourites
            else -> filter.value in it.groups
        }
    }.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) }

    // Runs after each channel load, not on chip or search changes; probes at most 60 stale
    // channels, and only when auto-check is on.
    LaunchedEffect(all) {
        val stale = list.filter { LiveTv.stale(it) }.take(60)
        if (LiveTv.autoCheck && stale.isNotEmpty()) checkChannelHealth(stale, checking, healthVersion)
    }

    // Column count adapts to width, with wider 260 dp minimum cells on TV than the 200 dp on other
    // devices.
    LazyVerticalGrid(
        GridCells.Adaptive(if (isTv()) 260.dp else 200.dp),
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(span = full) {
            // Wraps on a phone: the title and search on one line, the buttons on the next.
            FlowRow(itemVerticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.weight(1f)) { Header("Live TV", "${list.size} channels") }
                OutlinedTextField(
                    query.value, { query.value = it }, Modifier.width(240.dp), singleLine = true,
                    label = LiveTvComposables.searchChannelsText, leadingIcon = LiveTvComposables.searchIcon,
                )
                // Swaps the grid body between the channel sections and the programme guide.
                PillButton(if (guide) "Channels" else "Guide", Icons.Filled.DateRange, onClick = { guide = !guide })
                val progress = checking.value
                PillButton(
                    if (progress == null) "Check" else "Checking ${progress.first}/${progress.second}",
                    Icons.Filled.CheckCircle, enabled = progress == null,
                    onClick = { scope.launch { liveContentToolbarCheck(shown, checking, healthVersion) } },
                )
                // Downloads the lists and guides again, as Settings → Live TV's "Refresh channel lists daily" promises.
                PillButton("Refresh", Icons.Filled.Refresh, onClick = {
                    scope.launch { runCatching { loadChannels(null, true); LiveTvGuides.loadGuides(true) } }
                })
            }
        }
        // While loading only the header and a spinner are added; the labelled return stops
        // building further items for this pass.
        if (all == null) {
            item(span = full) { Spinner(Modifier.fillMaxWidth().height(160.dp)) }
            return@LazyVerticalGrid
        }
        // Reached when loading yielded nothing or every channel was filtered out by the hide
        // settings.
        if (list.isEmpty()) {
            item(span = full) {
                EmptyState("No channels", "Add a playlist, an Xtream Codes service or your country's free channels in Settings → Live TV.",
                    action = "Open Settings", onAction = { Nav.open(Screen.SettingsPage(Section.LIVETV.name)) })
            }
            return@LazyVerticalGrid
        }
        item(span = full) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val chip = FilterChipItem(chips, list, favourites, filter)
                items(chips.size, key = { chips[it] }) { i -> with(chip) { invoke(i) } }
            }
        }
        // The panel's version argument sums both counters, so it refreshes on a channel change or
        // a health check.
        selected.value?.let { ch -> item(span = full, key = "selected") { SelectedChannel(ch, now, version + healthVersion.intValue, shown, scope) } }
        if (guide) {
            item(span = full) {
                // The guide is given at most the first 80 shown channels.
                if (LiveTv.hasGuide()) GuideGrid(shown.take(80), now, version, isTv(), { LivePlayback.play(scope, it, shown) },
                    // The guide scrolls its own rows, so inside the grid it gets the screen's height.
                    Modifier.height(LocalConfiguration.current.screenHeightDp.dp))
                else EmptyState("No guide yet", "Give a playlist its guide (XMLTV) address in Settings → Live TV.")
            }
            return@LazyVerticalGrid
        }
        // On now, Starting soon and Tonight, each a row of its programmes.
        LiveListings.of(shown, now).forEach { (title, onNow) -> item(span = full) {
            Column {
                Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each card is keyed by its channel's key, the first element of each pair.
                    val cell = OnNowRowCell(onNow, now, isTv(), scope, shown)
                    items(onNow.size, key = { onNow[it].first.key }) { i -> cell(this, i) }
                }
            }
        } }
        // Recently watched appears only in the unfiltered view; its keys are prefixed "recent:"
        // because the same channels reappear in the full grid below.
        if (recent.isNotEmpty() && filter.value == "All" && q.isEmpty()) {
            item(span = full, content = LiveTvComposables.recentlyWatchedTitle)
            items(recent.size, key = { "recent:" + recent[it].key }) { i ->
                GridChannelItem(recent, i, now, version, scope, recent, healthVersion, selected)
            }
            item(span = full) { Text("All channels", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 8.dp)) }
        }
        val cell = ChannelGridCell(shown, now, version, scope, shown, healthVersion, selected, menuFor)
        items(shown.size, key = { shown[it].key }) { i -> cell(this, i) }
    }

    // The dialog shows while menuFor holds a channel; the menu scope is given the lambda that
    // clears it.
    menuFor.value?.let { ch ->
        SimpleDialog(title = ch.name, onClose = { menuFor.value = null }) {
            val menu = ChannelMenuScope { menuFor.value = null }
            menu.item("Play") { LivePlayback.play(scope, ch, shown) }
            // The label follows the favourites set of this composition.
            menu.item(if (ch in favourites) "Remove from favourites" else "Add to favourites") { LiveTv.toggleFavourite(ch) }
            menu.item("Check it now") { scope.launch { liveContentToolbarCheck(listOf(ch), checking, healthVersion) } }
        }
    }
}

/** The selected channel: what is on now and next, its health, Play and favourite. */
@Composable
private fun SelectedChannel(ch: LiveTv.Channel, now: Long, version: Int, shown: List<LiveTv.Channel>, scope: kotlinx.coroutines.CoroutineScope) {
    // Recomputed when the channel, the minute tick or the version changes.
    val (onNow, next) = remember(ch, now, version) { LiveTv.nowNext(ch, now) }
    val health = remember(ch, version) { LiveTv.health(ch) }
    // 24-hour hours and minutes in the device locale.
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val shape = RoundedCornerShape(14.dp)
    Row(Modifier.fillMaxWidth().background(Palette.surface, shape).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        ChannelLogo(ch, 56.dp)
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(ch.name, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            onNow?.let { Text("Now: ${it.title} (until ${fmt.format(Date(it.stop))})", style = MaterialTheme.typography.bodyMedium) }
            next?.let { Text("Next: ${it.title} at ${fmt.format(Date(it.start))}", style = MaterialTheme.typography.bodySmall) }
            health?.let {
                // A failed check shows its reason, or "no answer" when none was recorded.
                Text(if (it.ok) "Working" else "Not working: ${it.why ?: "no answer"}",
                    color = if (it.ok) Palette.watched else Palette.live, style = MaterialTheme.typography.labelMedium)
            }
        }
        PillButton("Play", Icons.Filled.PlayArrow, selected = true, onClick = { LivePlayback.play(scope, ch, shown) })
        PillButton("Favourite", Icons.Filled.Star, Modifier.padding(start = 8.dp), onClick = { LiveTv.toggleFavourite(ch) })
    }
}

/** A programme on a channel: its logo and name, the title and a bar of how far it has run. */
@Composable
fun ProgrammeCard(ch: LiveTv.Channel, p: LiveTv.Programme, now: Long, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    Column(modifier.card(shape, 1.03f, onClick = onClick).background(Palette.card, shape).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelLogo(ch, 28.dp)
            Text(ch.name, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 8.dp))
        }
        Text(p.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp))
        Text("${fmt.format(Date(p.start))} – ${fmt.format(Date(p.stop))}", style = MaterialTheme.typography.bodySmall)
        // Elapsed share of the programme, clamped to 0..1 and with the length kept at least 1 ms
        // so a zero-length entry cannot divide by zero; 10:00 to 11:00 at 10:15 gives 0.25, before
        // the start 0, after the end 1.
        val done = ((now - p.start).toFloat() / (p.stop - p.start).coerceAtLeast(1)).coerceIn(0f, 1f)
        Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(3.dp).background(Palette.outline)) {
            Box(Modifier.fillMaxWidth(done).height(3.dp).background(Palette.accent))
        }
    }
}

/** A channel's logo, or its first letter when it has none. */
@Composable
fun ChannelLogo(ch: LiveTv.Channel, size: Dp) {
    val shape = RoundedCornerShape(8.dp)
    if (ch.logo != null) NetImage(ch.logo, Modifier.size(size).clip(shape), ContentScale.Fit)
    else Box(Modifier.size(size).background(Palette.surfaceHigh, shape), contentAlignment = Alignment.Center) {
        // The first character, upper-cased; an empty name shows no letter.
        Text(ch.name.take(1).uppercase(), style = MaterialTheme.typography.titleMedium)
    }
}

/** A long press on a channel opens its menu. */
internal fun holdFavourite(menuFor: androidx.compose.runtime.MutableState<LiveTv.Channel?>, channel: LiveTv.Channel) {
    // Setting menuFor makes LiveTvScreen show this channel's menu dialog.
    menuFor.value = channel
}
