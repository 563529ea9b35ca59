/*
 * Draws the music tab and the overlays above it. MusicScreen picks one list section from the
 * shared MusicUi state, checking search first, then an open list, then a mood, then the page.
 * After the list it draws the full player, the song menu, the playlist menu, the setup dialog and
 * the two playlist dialogs, in that order, so each later one sits over the earlier ones. Buttons
 * only change MusicUi, Music, MusicLibrary or Settings fields, and keyed LaunchedEffects react to
 * those changes by loading charts, running searches and filling moods. MiniPlayer and
 * MusicPlayerView read the same Music playback state, and tapping the bar sets MusicUi.playerOpen,
 * which MusicScreen shows over its content.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Music
import io.github.zenvevio.cloudstream.MusicCharts
import io.github.zenvevio.cloudstream.MusicLibrary
import io.github.zenvevio.cloudstream.Settings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** The MUSIC tab: Home (charts, trending), Explore (moods and genres), Library and song search. */
@Composable
fun MusicScreen(modifier: Modifier = Modifier) {
    // First run, or Settings → Music's "Run the setup again": the chart choices first; Done loads the charts they pick.
    var setup by remember { mutableStateOf(!Settings.musicSetupDone) }
    // Keyed on setup, so this runs on entry and again when the setup dialog's Done flips setup to
    // false; restoreLast runs on each of those runs.
    LaunchedEffect(setup) {
        Music.restoreLast()
        // Charts load only while the cached list is empty, so going back to this tab does not
        // reload them; Done empties them on purpose so the new choices are fetched. A failed load
        // leaves an empty list, which shows the spinner or just the trending shelf.
        if (MusicUi.charts.second.isEmpty()) MusicUi.charts = "home" to runCatching { MusicCharts.load() }.getOrDefault(emptyList())
        // Popular songs follow the same rule: they are fetched once, and a failure stores an empty
        // list.
        if (Music.popular.isEmpty()) Music.popular = runCatching { Music.loadPopular() }.getOrDefault(emptyList())
    }
    // A search runs half a second after the last key press.
    LaunchedEffect(MusicUi.query) {
        // Trimming makes a query of only spaces count as empty, so no search is sent for it.
        val q = MusicUi.query.trim()
        // Clearing a query drops the old results and error at once, with no wait, and skips the
        // search.
        if (q.isEmpty()) { MusicUi.results = emptyList(); MusicUi.error = null; return@LaunchedEffect }
        // Each key press changes the query and restarts this effect, which cancels the previous
        // run while it waits here. Only a query left unchanged for 500 ms reaches the search.
        delay(500)
        // busy is also set by the Explore chips and cleared by the mood effect, so the spinner
        // reflects whichever of the two ran last.
        MusicUi.busy = true
        // A success replaces the results and clears any earlier error; a failure keeps the last
        // results.
        runCatching { Music.search(q) }.onSuccess { MusicUi.results = it; MusicUi.error = null }
            .onFailure { if (it !is CancellationException) MusicUi.error = it.message ?: it.toString() }
        MusicUi.busy = false
    }
    // One side margin, used for rows, list items and the song menu sheet alike.
    val side = 16.dp
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = side, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Music", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // Each page key pairs with its chip label; the key is what MusicUi.page holds and what
            // the branches below test.
            for ((key, label) in listOf("home" to "Home", "explore" to "Explore", "library" to "Library")) {
                // Picking a page also closes any open list or mood, because those branches come
                // before the page branches and would otherwise keep covering the page.
                Chip(label, MusicUi.page == key) { MusicUi.page = key; MusicUi.openList = null; MusicUi.mood = null }
            }
            // Search does not change the page, so leaving search returns to the same page.
            IconAction(Icons.Filled.Search, "Search") { MusicUi.searching = true }
        }
        val open = MusicUi.openList
        val mood = MusicUi.mood
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Only one branch is drawn. With searching on and a playlist open, the search shows,
            // and Back from search then shows the playlist again.
            when {
                MusicUi.searching -> {
                    item {
                        Row(Modifier.padding(horizontal = side), verticalAlignment = Alignment.CenterVertically) {
                            // Back also empties the query, which lets the search effect clear the
                            // results and error.
                            IconAction(Icons.AutoMirrored.Filled.ArrowBack, "Back") { MusicUi.searching = false; MusicUi.query = "" }
                            OutlinedTextField(MusicUi.query, { MusicUi.query = it }, Modifier.weight(1f), singleLine = true,
                                placeholder = searchPlaceholderText, leadingIcon = searchIcon, trailingIcon = clearQueryAction)
                        }
                    }
                    val results = MusicUi.results
                    // The spinner replaces the empty-state text while a search runs, and any
                    // earlier results stay listed below it.
                    if (MusicUi.busy) item(content = loadingIndicatorItem)
                    else if (results.isEmpty()) item { Column(Modifier.padding(horizontal = side)) {
                        // With no results, an error message takes the place of the search
                        // description.
                        MusicUi.error?.let { Text(it, Modifier.padding(vertical = 16.dp), Palette.error) } ?: searchDescriptionItem() } }
                    // The "s|" prefix, like the "l|", "m|", "p|", "g|" and "c|" prefixes below,
                    // keeps keys from different sections apart in the one LazyColumn.
                    items(results.size, key = { "s|" + results[it].url }) { Column(Modifier.padding(horizontal = side)) { SearchResultItem(results, results)(this@items, it) } }
                }
                open != null -> {
                    // open is a list key: "fav", "dl" or a playlist name, as the Library page
                    // builds them.
                    val tracks = MusicUi.listTracks(open)
                    item {
                        Row(Modifier.padding(horizontal = side), verticalAlignment = Alignment.CenterVertically) {
                            IconAction(Icons.AutoMirrored.Filled.ArrowBack, "Back") { MusicUi.openList = null }
                            ShelfTitle(MusicUi.listName(open))
                            // Only user playlists have this menu; "fav" and "dl" are not keys of
                            // MusicLibrary.playlists.
                            if (open in MusicLibrary.playlists) IconAction(Icons.Filled.MoreVert, "Playlist menu") { MusicUi.menuPlaylist = open }
                        }
                    }
                    items(tracks.size, key = { "l|" + tracks[it].url }) { TrackListItemContent(tracks, tracks, side, open)(this, it) }
                }
                mood != null -> {
                    item {
                        Row(Modifier.padding(horizontal = side), verticalAlignment = Alignment.CenterVertically) {
                            IconAction(Icons.AutoMirrored.Filled.ArrowBack, "Back") { MusicUi.mood = null }
                            // mood pairs a name with its tracks; the list is empty until the
                            // effect below fills it.
                            ShelfTitle(mood.first)
                        }
                    }
                    items(mood.second.size, key = { "m|" + mood.second[it].url }) { TrackListItemContent(mood.second, mood.second, side, null)(this, it) }
                }
                MusicUi.page == "library" -> {
                    // Each triple holds the key that openList takes, the shown name and the song
                    // count. Liked and Downloaded always come first, then the playlists in name
                    // order; a missing playlist counts as 0 songs.
                    val lists = listOf(
                        Triple("fav", "Liked songs", "${MusicLibrary.favourites.items.size} songs"),
                        Triple("dl", "Downloaded", "${MusicLibrary.downloads.items.size} songs"),
                    ) + MusicLibrary.playlists.keys.sorted().map { Triple(it, it, "${MusicLibrary.playlists[it]?.size ?: 0} songs") }
                    items(lists.size, key = { "p|" + lists[it].first }) { LibraryItemContent(lists, side)(this, it) }
                }
                MusicUi.page == "explore" -> {
                    item(content = moodsAndGenresTitleItem)
                    // "Romance" and "Workout" are both a mood and a genre: shown once, as their keys must differ.
                    val all = (MusicUi.moods + MusicUi.genres).distinct()
                    items(all.size, key = { "g|" + all[it] }) { i ->
                        Chip(all[i]) {
                            MusicUi.mood = all[i] to emptyList()
                            MusicUi.busy = true
                        }
                    }
                }
                else -> {
                    val charts = MusicUi.charts.second
                    // The spinner shows only while both charts and popular songs are empty. Once
                    // either arrives, the shelves show instead.
                    if (charts.isEmpty() && Music.popular.isEmpty()) item(content = loadingIndicatorItem)
                    // Each chart gets its own item, keyed by the chart key, followed by the
                    // trending shelf.
                    charts.forEach { chart -> item(key = "c|" + chart.key) { Shelf(chart.title, chart.tracks) } }
                    item(content = trendingShelfItem)
                }
            }
        }
    }
    // A mood or genre opened from Explore is filled from a search for it.
    val mood = MusicUi.mood
    // Keyed on the name, so opening another mood restarts the effect and leaving a mood cancels
    // it.
    LaunchedEffect(mood?.first) {
        // A mood that already has tracks is not searched again.
        if (mood != null && mood.second.isEmpty()) {
            // The search is for the name plus " songs"; a failure gives an empty list.
            val found = runCatching { Music.search("${mood.first} songs") }.getOrDefault(emptyList())
            // The result is written only if the same mood is still open, so a late answer cannot
            // replace a different mood or reopen a closed one.
            if (MusicUi.mood?.first == mood.first) MusicUi.mood = mood.first to found
            MusicUi.busy = false
        }
    }
    // The full player view, opened from the mini player; Back closes it.
    BackHandler(MusicUi.playerOpen) { MusicUi.playerOpen = false }
    // The full player is drawn after the list, so it covers the tab. It needs both a current track
    // and playerOpen.
    Music.current?.takeIf { MusicUi.playerOpen }?.let { MusicPlayerView(it) }
    // A long press on a song: its menu, as a sheet over the screen; a tap beside it closes it.
    MusicUi.menuFor?.let { t ->
        val close = { MusicUi.menuFor = null; MusicUi.menuPlaylist = null }
        // The dimmed layer fills the screen and closes the menu when tapped.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).pointerInput(Unit, SongMenuCloseTap(close)),
            contentAlignment = Alignment.BottomCenter) {
            // The sheet has its own tap handler, so a tap on the sheet itself is not taken as a
            // tap beside it.
            Column(Modifier.fillMaxWidth().background(Palette.surface, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .pointerInput(Unit, SongMenuNoopTap).padding(side), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(t.artist, style = MaterialTheme.typography.bodySmall, color = Palette.muted)
                PillButton("Play next") { Music.playNext(t); close() }
                PillButton("Add to queue") { Music.addToQueue(t); close() }
                PillButton("Start mix") { Music.startMix(t); close() }
                // The label shows the current state: a liked song offers removal and any other
                // song offers Like.
                PillButton(if (MusicLibrary.isFavourite(t)) "Remove from liked songs" else "Like") { MusicLibrary.toggleFavourite(t); close() }
                // This only records the song; the "Add to playlist" dialog further down opens for
                // it once the menu closes.
                PillButton("Add to playlist") { MusicUi.saveFor = t; close() }
                // Removal is offered only while menuPlaylist names a playlist that still exists.
                MusicUi.menuPlaylist?.takeIf { it in MusicLibrary.playlists }?.let { p ->
                    PillButton("Remove from $p") { MusicLibrary.removeFromPlaylist(p, t); close() }
                }
                // A downloaded song offers removal. Otherwise the button shows progress while an
                // entry exists in downloading, for example 42 shows "Downloading 42%", and a tap
                // calls download again.
                if (MusicLibrary.isDownloaded(t)) PillButton("Remove download") { MusicLibrary.deleteDownload(t); close() }
                else PillButton(MusicLibrary.downloading[t.url]?.let { "Downloading $it%" } ?: "Download") { MusicLibrary.download(t); close() }
                PillButton("Close", primary = false, onClick = close)
            }
        }
    }
    // A playlist's menu (⋮ on an open playlist): rename or delete it.
    MusicUi.menuPlaylist?.takeIf { MusicUi.menuFor == null }?.let { p ->
        val close = { MusicUi.menuPlaylist = null }
        // Keyed on the playlist, so the field starts from the current name each time another
        // playlist's menu opens.
        val name = remember(p) { mutableStateOf(p) }
        SimpleDialog(title = p, onClose = close, confirmText = "Rename", onConfirm = {
            MusicLibrary.renamePlaylist(p, name.value)
            if (p !in MusicLibrary.playlists) MusicUi.openList = name.value.trim()
            close()
        }, button2 = { PillButton("Delete playlist", primary = false) { MusicLibrary.deletePlaylist(p); MusicUi.openList = null; close() } }) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = nameText)
        }
    }
    if (setup) {
        // Dismissing and Done both finish setup. Emptying the charts and flipping setup restart
        // the first effect, which then loads the charts the user chose.
        val done = { Settings.musicSetupDone = true; MusicUi.charts = "" to emptyList(); setup = false }
        SimpleDialog(title = "Set up Music", onClose = done, confirmText = "Done", onConfirm = done) { MusicChoices() }
    }
    MusicUi.saveFor?.let { t ->
        SimpleDialog(title = "Add to playlist", onClose = { MusicUi.saveFor = null },
            button2 = { PillButton("New playlist", primary = false) { MusicUi.newPlaylist = true } }) {
            for (name in MusicLibrary.playlists.keys.sorted()) {
                // Picking a playlist adds the song and closes the dialog.
                ListRow(name, "${MusicLibrary.playlists[name]?.size ?: 0} songs", onClick = { MusicLibrary.addToPlaylist(name, t); MusicUi.saveFor = null })
            }
        }
    }
    if (MusicUi.newPlaylist) {
        // Not keyed, so the name starts empty each time the dialog comes back into composition.
        val name = remember { mutableStateOf("") }
        SimpleDialog(title = "New playlist", onClose = { MusicUi.newPlaylist = false }, confirmText = "Create", onConfirm = {
            MusicLibrary.createPlaylist(name.value)
            MusicUi.saveFor?.let { MusicLibrary.addToPlaylist(name.value, it) }
            MusicUi.newPlaylist = false; MusicUi.saveFor = null
        }) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = nameText, placeholder = newPlaylistNameText)
        }
    }
}

/** The bar shown while a song is playing or paused: cover, title, like, previous, play/pause, next. */
@Composable
fun MiniPlayer(modifier: Modifier = Modifier) {
    // With no current track there is no bar.
    val track = Music.current ?: return
    // The player view stands in for it on the Music tab.
    if (MusicUi.playerOpen && Nav.tab == Tab.MUSIC) return
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier.fillMaxWidth().padding(horizontal = 12.dp).card(shape, 1.02f) { Nav.select(Tab.MUSIC); MusicUi.playerOpen = true }
            .background(Palette.surfaceHigh, shape).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NetImage(track.thumbnail, Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)))
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(track.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A playback error takes the artist's place and shows in the error colour.
            Text(Music.error ?: track.artist, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = if (Music.error != null) Palette.error else Palette.muted)
        }
        // Keyed on the track and on the favourites count, so a like or unlike made elsewhere, such
        // as in the song menu, updates the heart here.
        val liked = remember(track, MusicLibrary.favourites.items.size) { mutableStateOf(MusicLibrary.isFavourite(track)) }
        IconAction(if (liked.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "Like") {
            // After the toggle, the state is read back from the library so the icon matches what
            // was stored.
            MusicLibrary.toggleFavourite(track); liked.value = MusicLibrary.isFavourite(track)
        }
        IconAction(Icons.Filled.SkipPrevious, "Previous") { Music.previous() }
        // While loading, a spinner takes the place of the play/pause button.
        if (Music.loading) Spinner(Modifier.size(40.dp))
        else IconAction(if (Music.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (Music.playing) "Pause" else "Play") { Music.toggle() }
        IconAction(Icons.Filled.SkipNext, "Next") { Music.next() }
    }
}

/** The full player view: cover, seek bar, shuffle, previous, play/pause, next, repeat, then the queue's
 *  rest and the related songs. */
@Composable
private fun MusicPlayerView(track: Music.Track) {
    val up = Music.upNext
    // Suggestions whose url is already somewhere in the queue are left out, so a song is not
    // listed twice.
    val similar = Music.suggestions.filter { s -> Music.queue.none { it.url == s.url } }
    // Minutes do not wrap into hours: 125,000 ms gives "2:05" and 3,725,000 ms gives "62:05".
    val time = { ms: Long -> "%d:%02d".format(ms / 60000, ms / 1000 % 60) }
    LazyColumn(Modifier.fillMaxSize().background(Palette.background), contentPadding = PaddingValues(16.dp)) {
        item {
            Column {
                IconAction(Icons.Filled.KeyboardArrowDown, "Close player") { MusicUi.playerOpen = false }
                NetImage(track.thumbnail, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)))
                Text(track.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 16.dp))
                Text(Music.error ?: track.artist, color = if (Music.error != null) Palette.error else Palette.muted)
                // The value is clamped into 0..length. The range end is at least 1, so a length of
                // 0 still gives a valid range.
                Slider(Music.position.toFloat().coerceIn(0f, Music.length.toFloat()), { Music.seekTo(it.toLong()) },
                    Modifier.semantics { contentDescription = "Seek" }, valueRange = 0f..Music.length.coerceAtLeast(1).toFloat())
                Text("${time(Music.position)} / ${time(Music.length)}", style = MaterialTheme.typography.bodySmall)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    IconAction(Icons.Filled.Shuffle, if (Music.shuffle) "Shuffle on" else "Shuffle off",
                        if (Music.shuffle) Palette.accent else Palette.muted) { Music.shuffle = !Music.shuffle }
                    IconAction(Icons.Filled.SkipPrevious, "Previous") { Music.previous() }
                    if (Music.loading) Spinner(Modifier.size(40.dp))
                    else IconAction(if (Music.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (Music.playing) "Pause" else "Play") { Music.toggle() }
                    IconAction(Icons.Filled.SkipNext, "Next") { Music.next() }
                    // repeat cycles 0, 1, 2, 0 and also indexes the labels. Only 2 shows the
                    // repeat-one icon, and any value above 0 is drawn in the accent colour.
                    IconAction(if (Music.repeat == 2) Icons.Filled.RepeatOne else Icons.Filled.Repeat, listOf("Repeat off", "Repeat all", "Repeat one")[Music.repeat],
                        if (Music.repeat > 0) Palette.accent else Palette.muted) { Music.repeat = (Music.repeat + 1) % 3 }
                }
            }
        }
        item(content = upNextHeaderItem)
        // Row keys come from uniqueKeys over the urls, and the "q|" and "r|" prefixes keep queue
        // rows and similar rows apart.
        val upKeys = uniqueKeys(up) { it.url }
        items(up.size, key = { "q|" + upKeys[it] }) { UpNextQueueItem(up)(this, it) }
        if (similar.isNotEmpty()) item(content = similarSongsTitleItem)
        val similarKeys = uniqueKeys(similar) { it.url }
        items(similar.size, key = { "r|" + similarKeys[it] }) { UpNextSimilarItem(similar, similar)(this, it) }
    }
}
