/*
 * Turns download items into status text, icons, a per-item menu and a status pill, and starts or
 * plays downloads. A screen that calls version() recomposes when Downloads reports changes, and
 * then reads the new item fields through status, label, icon, Menu and Badge. start either stores
 * a Request in request when Settings.downloadAsk is on, or calls begin straight away, which hands
 * off to Downloads.start. play rebuilds a response from the saved item on App.scope and opens the
 * player on the main thread.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.utils.ExtractorLink
import io.github.zenvevio.cloudstream.LinkEvent
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.DownloadMeta
import io.github.zenvevio.cloudstream.Downloads
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.OfflineApi
import io.github.zenvevio.cloudstream.Playable
import io.github.zenvevio.cloudstream.Settings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Shared download UI: starting a download, the status words, the icon that follows the state,
// and the menu of things you can do to a download.
object DownloadsUi {

    // A download waiting for a choice before it starts.
    class Request(val api: MainAPI, val r: LoadResponse, val p: Playable)

    // Set when a download needs a choice first. Null when there is nothing to ask.
    var request by mutableStateOf<Request?>(null)

    // A counter that goes up whenever the downloads change, so callers recompose.
    @Composable
    fun version(): Int {
        val version = remember { mutableIntStateOf(0) }
        /**
         * With the Unit key the listener is registered once when the caller enters composition and
         * removed by off() when it leaves, not on every recomposition.
         */
        DisposableEffect(Unit) {
            // The bump is posted to the main looper, so the state write happens on the main thread
            // whichever thread onChange calls back on.
            val handler = Handler(Looper.getMainLooper())
            var queued = false
            val off = Downloads.onChange {
                // While a bump is pending, further changes are dropped. For example, ten changes
                // within 100 ms give one increment 400 ms after the first, and the recomposition
                // then reads the latest item fields.
                if (queued) return@onChange
                queued = true
                // Bursts of changes are folded into one bump every 400 ms.
                handler.postDelayed({ queued = false; version.intValue++ }, 400)
            }
            onDispose { off() }
        }
        return version.intValue
    }

    /**
     * progress is a fraction and a negative value means it is unknown; the percentage is
     * truncated. For example, progress 0.425, speed 2 MB/s and secondsLeft 90 give "42%… · 2 MB/s
     * · 1 min to go" once amounts is added.
     */
    fun status(i: Downloads.Item): String = when (i.state) {
        Downloads.State.QUEUED -> "Waiting"
        Downloads.State.RUNNING -> {
            val percent = if (i.progress >= 0) "${(i.progress * 100).toInt()}%${amounts(i)}" else "Starting…"
            val speed = if (i.speed > 0) " · ${human(i.speed)}/s" else ""
            val remaining = i.secondsLeft.takeIf { it >= 0 }?.let { " · ${eta(it)} to go" }.orEmpty()
            "$percent$speed$remaining"
        }
        // A pause at zero or unknown progress shows just "Paused".
        Downloads.State.PAUSED -> "Paused" + if (i.progress > 0) " at ${(i.progress * 100).toInt()}%${amounts(i)}" else ""
        Downloads.State.DONE -> "Downloaded" + if (i.total > 0) " · ${human(i.total)}" else ""
        Downloads.State.FAILED -> "Failed: ${i.error ?: "unknown error"}"
    }

    /**
     * Byte totals are shown only for plain downloads with a known total. With total 300 MB and 120
     * MB saved this gives " · 120 MB of 300 MB · 180 MB left", and coerceAtLeast keeps "left" at
     * zero if bytes run past total.
     */
    fun amounts(i: Downloads.Item): String = when {
        i.total > 0 && i.segments == 0 ->
            " · ${human(i.bytes)} of ${human(i.total)} · ${human((i.total - i.bytes).coerceAtLeast(0))} left"
        // Segmented downloads count parts rather than bytes.
        i.segments > 0 -> " · ${i.segmentsDone} of ${i.segments} parts · ${i.segments - i.segmentsDone} left" +
                if (i.bytes > 0) " · ${human(i.bytes)} saved" else ""
        // When the size is unknown and the download isn't segmented, only the saved amount is
        // shown, and nothing at all before the first byte.
        i.bytes > 0 -> " · ${human(i.bytes)} saved"
        else -> ""
    }

    /**
     * Whole units are truncated: 3725 gives "1 h 2 min" and 150 gives "2 min".
     */
    fun eta(seconds: Long): String = when {
        seconds >= 3600 -> "${seconds / 3600} h ${seconds % 3600 / 60} min"
        seconds >= 60 -> "${seconds / 60} min"
        else -> "$seconds s"
    }

    /**
     * Units are binary, and the number is formatted in the default locale. GB keeps one decimal,
     * MB is rounded to a whole number (1.5 MiB shows as "2 MB"), and anything under 1 MiB is
     * truncated to whole KB, so 1536 bytes shows as "1 KB".
     */
    fun human(bytes: Long): String = when {
        bytes >= 1L shl 30 -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
        bytes >= 1 shl 20 -> "%.0f MB".format(bytes / (1024.0 * 1024))
        else -> "${bytes / 1024} KB"
    }

    // Kicks off a download, or parks it in [request] when the setting asks for a choice first.
    fun start(context: Context, api: MainAPI, r: LoadResponse, p: Playable) {
        // Android 13 and up needs permission to post notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            // The permission request is not awaited, so the download goes ahead whether or not it
            // is granted. Without an Activity no request is made.
            context.findActivity()?.let {
                ActivityCompat.requestPermissions(
                    it, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7)
            }
        }
        // On the direct path, begin gets a null choice.
        if (Settings.downloadAsk) request = Request(api, r, p) else begin(api, r, p, null)
    }

    fun begin(api: MainAPI, r: LoadResponse, p: Playable, choice: Downloads.Choice?) {
        Downloads.start(api, r, p, choice)
        // A response with at most one playable is treated as a movie, so the toast leaves out the
        // episode label.
        val movie = Engine.playables(r).size <= 1
        val what = if (movie) r.name else "${r.name} ${p.label}"
        App.toast("Downloading $what")
    }

    // Plays a saved download through an offline source built from the item.
    fun play(item: Downloads.Item) {
        App.scope.launch {
            // A missing path always stops playback. A path with no file on disk can still play if
            // Downloads.canPlayEarly allows it. The message depends on whether the item had
            // finished.
            if (item.file == null || (!File(item.file).isFile && !Downloads.canPlayEarly(item))) {
                App.toast(if (item.state == Downloads.State.DONE) "The file is gone" else "Not enough is saved yet to play")
                return@launch
            }
            val api = OfflineApi(item.apiName)
            val r = api.response(item)
            // The playable is found again by matching item.data in the rebuilt response. If
            // nothing matches, play does nothing and shows no message.
            val p = Engine.playables(r).firstOrNull { it.data == item.data } ?: return@launch
            // The player is opened on the main thread because it drives the UI.
            withContext(Dispatchers.Main) { Playback.play(api, r, p) }
        }
    }

    // Adds a found link to the chooser's list, once per address.
    fun addLink(links: MutableList<ExtractorLink>, e: LinkEvent) {
        if (e is LinkEvent.Link && links.none { it.url == e.link.url }) links.add(e.link)
    }

    // The icon for an item's state; no item means nothing downloaded yet.
    fun icon(item: Downloads.Item?): ImageVector = when (item?.state) {
        Downloads.State.DONE -> Icons.Filled.DownloadDone
        Downloads.State.FAILED -> Icons.Filled.ErrorOutline
        Downloads.State.PAUSED -> Icons.Filled.Pause
        else -> Icons.Filled.Download
    }

    /**
     * A queued item falls through to "Waiting". A running item with unknown progress reads
     * "Downloading …".
     */
    fun label(item: Downloads.Item?): String = when (item?.state) {
        null -> "Download"
        Downloads.State.DONE -> "Downloaded"
        Downloads.State.FAILED -> "Download failed"
        Downloads.State.PAUSED -> "Paused"
        Downloads.State.RUNNING -> "Downloading " + if (item.progress >= 0) "${(item.progress * 100).toInt()}%" else "…"
        else -> "Waiting"
    }

    fun askDelete(item: Downloads.Item) {
        // Season 2, episode 5 gives "S2E5". An item with only an episode number gives "E5", and
        // one with neither adds nothing to the title.
        val ep = listOfNotNull("S${item.season}".takeIf { item.season != null },
            "E${item.episode}".takeIf { item.episode != null }).joinToString("")
        val what = item.title + if (ep.isNotEmpty()) " $ep" else ""
        // Both branches delete the item the same way through Downloads.delete. Only the wording
        // changes, because an unfinished download is also stopped.
        if (item.state == Downloads.State.DONE) {
            Confirm.ask("Delete this download?", "$what will be removed from your phone.") { Downloads.delete(item.id) }
        } else {
            Confirm.ask("Cancel this download?", "$what stops downloading and what's saved so far is deleted.", "Cancel download") { Downloads.delete(item.id) }
        }
    }

    @Composable
    fun Menu(open: Boolean, item: Downloads.Item?, onDismiss: () -> Unit) {
        // With no item the menu renders nothing, even when open is true.
        val i = item ?: return
        DropdownMenu(open, onDismiss, Modifier.freshOkOnly()) {
            // The first entry is disabled and acts as a status header that can run to two lines.
            DropdownMenuItem({ Text(status(i), color = Palette.muted, maxLines = 2) }, onClick = onDismiss,
                enabled = false)
            // Finished downloads play from the saved file.
            if (i.state == Downloads.State.DONE) {
                DropdownMenuItem({ Text("Play offline") }, onClick = { onDismiss(); play(i) },
                    leadingIcon = { Icon(Icons.Filled.PlayArrow, null) })
            }
            // Both play entries go through play, which checks again whether there is enough on
            // disk before opening.
            if (Downloads.canPlayEarly(i)) {
                DropdownMenuItem(
                    { Text("Play what's saved so far") },
                    onClick = { onDismiss(); play(i) },
                    leadingIcon = { Icon(Icons.Filled.PlayArrow, null) })
            }
            // Finished items get no pause or resume entry, and a failed item resumes under the
            // label "Try again".
            when (i.state) {
                Downloads.State.RUNNING, Downloads.State.QUEUED ->
                    DropdownMenuItem({ Text("Pause") }, onClick = { onDismiss(); Downloads.pause(i.id) },
                        leadingIcon = { Icon(Icons.Filled.Pause, null) })
                Downloads.State.PAUSED, Downloads.State.FAILED ->
                    DropdownMenuItem(
                        { Text(if (i.state == Downloads.State.FAILED) "Try again" else "Resume") },
                        onClick = { onDismiss(); Downloads.resume(i.id) },
                        leadingIcon = { Icon(Icons.Filled.Download, null) })
                else -> {}
            }
            // Every item gets a delete entry, which always asks for confirmation through askDelete
            // before anything is removed.
            DropdownMenuItem(
                { Text(if (i.state == Downloads.State.DONE) "Delete download" else "Cancel and delete") },
                onClick = { onDismiss(); askDelete(i) },
                leadingIcon = { Icon(Icons.Filled.Delete, null) })
        }
    }

    // A status pill. A running download shows its percentage next to the icon.
    @Composable
    fun Badge(item: Downloads.Item?, modifier: Modifier = Modifier) {
        if (item == null) return
        // Finished items are tinted as watched, failed ones as errors, and every other state uses
        // the accent colour.
        val tint = when (item.state) {
            Downloads.State.DONE -> Palette.watched
            Downloads.State.FAILED -> Palette.error
            else -> Palette.accent
        }
        Row(modifier.background(tint, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 4.dp),
            Arrangement.Start, Alignment.CenterVertically) {
            Icon(DownloadsUi.icon(item), null, Modifier.size(14.dp), Color.White)
            // The percentage appears only while the item is running and its progress is known;
            // otherwise the pill shows just the icon.
            if (item.state == Downloads.State.RUNNING && item.progress >= 0)
                Text("${(item.progress * 100).toInt()}%", Modifier.padding(start = 3.dp),
                    style = MaterialTheme.typography.labelSmall)
        }
    }
}

/*
 * Renders the downloads screen and the dialog that starts a download. DownloadsTab reads every
 * saved item from Downloads, groups items by title, splits the groups into finished and unfinished
 * sections, and builds a continue-watching row by matching Library history and progress against
 * playable items. DownloadGroup, DownloadLine and ResumeCard draw each level and send taps to
 * DownloadsUi for playing, the menu or deletion. DownloadChooserDialog is shown while
 * DownloadsUi.request is set. It streams links from Engine, lets the user pick a source and then a
 * quality, and every exit clears the request before calling DownloadsUi.begin.
 */
/** The Downloads tab plus the source chooser dialog shown before a download starts. */
@Composable
fun DownloadsTab() {
    // The returned value is the only key of the remember that reads Downloads.all(), so a new
    // value is what makes the list be re-read.
    val v = DownloadsUi.version()
    // A local counter bumped by the Library change listener; it is a key of the resume computation
    // only, so library changes re-match history without re-reading downloads.
    var tick by remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        // The function returned by onChange is called in onDispose, so the listener lives only
        // while this tab is in composition.
        val h = Library.onChange { tick++ }
        onDispose { h() }
    }
    val all = remember(v) { Downloads.all() }
    // With nothing saved the tab returns early, so no grouping, resume matching or metadata fetch
    // runs.
    if (all.isEmpty()) {
        EmptyState(
            "No downloads",
            "Use Download on a movie, or hold an episode and choose Download, to watch it without a connection.",
            Modifier.fillMaxWidth(),
        )
        return
    }
    val groups = remember(all) {
        // Items with the same apiName and url form one title; groupBy keeps first-seen order, and
        // every group has at least one item, which the later first() calls rely on.
        all.groupBy { "${it.apiName}\n${it.url}" }.values.toList()
    }
    // Downloads still in motion are listed first; finished ones below.
    val (done, going) = remember(groups) { groups.partition { g -> g.all { it.state == Downloads.State.DONE } } }
    // Playable downloads (finished, or playable early) that the user has started
    // but not finished, each paired with its saved position, in history order.
    // `tick` advances when the library changes, so this re-reads it.
    val resume = remember(all, tick) {
        // An unfinished item still counts if Downloads.canPlayEarly allows it.
        val playable = all.filter { it.state == Downloads.State.DONE || Downloads.canPlayEarly(it) }
        // Keyed by episode data rather than title url, so each history entry finds the exact
        // downloaded episode; if two items share a key, associateBy keeps the last one.
        val byKey = playable.associateBy { "${it.apiName}\n${it.data}" }
        // Iterating history rather than downloads gives the row its most-recent-first order as
        // history supplies it.
        Library.history().mapNotNull { w ->
            val d = byKey[w.apiName + "\n" + w.episodeData] ?: return@mapNotNull null
            val p = Library.progress(d.apiName, d.data) ?: return@mapNotNull null
            // A zero or negative duration cannot give a fraction and is skipped instead of
            // dividing by zero.
            val f = if (p.duration > 0) p.position.toDouble() / p.duration else return@mapNotNull null
            // Only partly watched items qualify: 600 of 3000 seconds gives 0.2 and is kept, 50 of
            // 3000 (about 0.017) counts as not started, and 2900 of 3000 (about 0.97) counts as
            // finished.
            if (f in 0.02..0.92) d to f.toFloat() else null
        }.distinctBy { it.first.id }
    }
    // Fetch metadata for finished titles that have none yet.
    LaunchedEffect(done.size) {
        // Keyed on the count of finished groups, so it reruns when a download completes; titles
        // are fetched one after another, and runCatching keeps one failed fetch from stopping the
        // rest.
        done.forEach { g ->
            val f = g.first()
            if (DownloadMeta.get(f.apiName, f.url) == null) runCatching { DownloadMeta.fetch(f) }
        }
    }
    // One poster width feeds both the groups and the resume cards, which scale it by their own
    // factors.
    val poster = if (isWide()) 112.dp else 88.dp
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            Header("Downloads", subtitle = "Watch saved movies and episodes without an internet connection.");
        }
        if (resume.isNotEmpty()) {
            // The stable key keeps the row's scroll position when items below change.
            item(key = "resume") {
                Column {
                    SectionTitle("Continue watching")
                    TvRowScroll { rowState ->
                        LazyRow(
                            state = rowState,
                            contentPadding = PaddingValues(vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Each entry is destructured into the item and its watched fraction.
                            items(resume, key = { "resume|${it.first.id}" }) { (d, f) ->
                                ResumeCard(d, f, poster)
                            }
                        }
                    }
                }
            }
        }
        if (going.isNotEmpty()) {
            item(key = "going") { Header("Going down", subtitle = "Keeps running if you lock the screen; finished ones move below."); }
            // The "g|" and "d|" prefixes give a title a different key in each section, so a group
            // that finishes and moves below does not collide with a key from the other section.
            uniqueItems(going, { "g|${it.first().apiName}|${it.first().url}" }) { g ->
                DownloadGroup(g, poster)
            }
        }
        if (done.isNotEmpty()) {
            item(key = "done") { Header("Downloaded", subtitle = "Play these any time, even with no internet."); }
            uniqueItems(done, { "d|${it.first().apiName}|${it.first().url}" }) { g ->
                DownloadGroup(g, poster)
            }
        }
    }
}

/**
 * A title presented like the Library presents one: its poster, its name, the year,
 * the plot, and the downloaded episodes listed beneath it.
 */
@Composable
internal fun DownloadGroup(g: List<Downloads.Item>, poster: Dp) {
    // The first item stands for the whole title: its name, poster and metadata key are used.
    val first = g.first()
    val meta = DownloadMeta.get(first.apiName, first.url)

    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.width(poster).height(poster * 1.5f)
                .background(Palette.surfaceHigh, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Fetched metadata's poster is preferred, falling back to the one saved with the item.
            NetImage(meta?.poster ?: first.poster,  modifier = Modifier.width(poster).height(poster * 1.5f))
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = first.title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )

            val finished = g.filter { it.state == Downloads.State.DONE }
            // When every item is done only the total size is shown; otherwise done items count
            // their full size and the rest their bytes so far.
            val bytes = if (finished.size == g.size) DownloadsUi.human(finished.sumOf { it.total }) else {
                val moved = g.sumOf { if (it.state == Downloads.State.DONE) it.total else it.bytes }
                val all = g.sumOf { it.total }
                when {
                    // Example: totals of 500 and 300 with the first done and the second at 100
                    // give 600 moved of 800, shown as "600 of 800 · 200 left" in DownloadsUi.human
                    // form; the remainder is clamped at zero in case bytes exceed total.
                    all > 0 -> "${DownloadsUi.human(moved)} of ${DownloadsUi.human(all)} · ${
                        DownloadsUi.human(
                            (all - moved).coerceAtLeast(0L)
                        )
                    } left"

                    else -> DownloadsUi.human(moved)
                }
            }

            // listOfNotNull drops the year when metadata is missing, so no empty segment appears
            // between separators.
            val parts = listOfNotNull(
                "${finished.size} of ${g.size} downloaded",
                bytes,
                meta?.year?.toString(),
                first.apiName,
            )
            Text(parts.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = Palette.muted)
            meta?.plot?.takeIf { it.isNotBlank() }?.let { plot ->
                Text(
                    text = plot,
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Episodes sort by season then episode, with missing numbers treated as 0, so
            // unnumbered items come first.
            g.sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: 0 })).forEach { DownloadLine(it) }
        }
    }
}
/**
 * A download you have started but not finished: its poster with a play button,
 * a line giving the saved position, and the title. One tap resumes playback.
 */
@Composable
internal fun ResumeCard(d: Downloads.Item, fraction: Float, width: Dp) {
    val meta = DownloadMeta.get(d.apiName, d.url)
    // Empty for a movie, "S2 E5" when both numbers exist, or just one part when only one is set.
    val episodeTag = listOfNotNull(
        d.season?.let { "S$it" },
        d.episode?.let { "E$it" },
    ).joinToString(" ")

    // The click is on the whole column, so the image, the line and the titles all resume playback.
    Column(
        modifier = Modifier.width(width * 1.3f).card(RoundedCornerShape(10.dp), onClick = { DownloadsUi.play(d) }),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.width(width * 1.3f).height(width * 1.95f)
                .background(Palette.surfaceHigh, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            NetImage(
                meta?.poster ?: d.poster,
                modifier = Modifier.width(width * 1.3f).height(width * 1.95f)
            )
            // The whole card plays; the line beneath the image shows the position.
            Box(Modifier.align(Alignment.Center).size(44.dp).background(Color.Black.copy(alpha = 0.55f), CircleShape),
                contentAlignment = Alignment.Center) {
                Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "Play", modifier = Modifier.size(28.dp), tint = Color.White)
            }
        }
        // The fraction is the watched share, already limited to 0.02–0.92 by the resume filter.
        ProgressLine(fraction, modifier = Modifier.padding(top = 6.dp))
        Text(
            d.title,
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The second line appears only when there is a number tag or an episode name, joined with
        // " · " when both exist.
        if (episodeTag.isNotEmpty() || d.episodeName != null) {
            val second =
                listOfNotNull(episodeTag.takeIf { it.isNotEmpty() }, d.episodeName).joinToString(" · ")
            Text(
                second,
                style = MaterialTheme.typography.bodySmall,
                color = Palette.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
internal fun DownloadLine(d: Downloads.Item) {
    // Local per row, so each line opens its own menu.
    var menu by remember { mutableStateOf(false) }
    val tag = listOfNotNull(d.season?.let { "S$it" }, d.episode?.let { "E$it" }).joinToString(" ")
    // A movie is labelled "Movie"; a numbered episode shows its tag and optional name, such as "S2
    // E5 · Pilot"; otherwise the label, then the episode name, then "Episode" is used.
    val title = when { !d.isEpisode -> "Movie"; tag.isNotEmpty() -> listOfNotNull(tag, d.episodeName).joinToString(" · "); else -> d.label ?: d.episodeName ?: "Episode" }
    Box {
        ActionRow(
            onClick = { if (d.state == Downloads.State.DONE) DownloadsUi.play(d) else menu = true },
            modifier = Modifier.fillMaxWidth(), background = Palette.surface,
            onLongClick = { menu = true },
            leading = {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = "Delete",
                    modifier = Modifier.size(36.dp).card(CircleShape, onClick = { DownloadsUi.askDelete(d) }).padding(8.dp),
                    tint = Palette.muted
                )
            },
        ) {
            // The circle is accent-filled only when finished, matching the play icon chosen inside
            // it.
            Box(Modifier.size(34.dp).background(if (d.state == Downloads.State.DONE) Palette.accent else Palette.surfaceHigh, CircleShape),
                contentAlignment = Alignment.Center) {
                // Once finished a tap plays, so the circle shows a play icon.
                val icon = if (d.state == Downloads.State.DONE) Icons.Filled.PlayArrow else DownloadsUi.icon(d)
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = if (d.state == Downloads.State.DONE) Palette.onAccent else Palette.text)
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp), horizontalAlignment = Alignment.Start) {
                Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val tail = DownloadsUi.status(d)
                Text(
                    tail,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (d.state == Downloads.State.FAILED) Palette.error else Palette.muted,
                    maxLines = 2
                )
                // The bar shows only while unfinished and when progress is known (non-negative).
                if (d.state != Downloads.State.DONE && d.progress >= 0) {
                    ProgressLine(d.progress.toFloat(), modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
        // The menu's visibility is driven by the row's flag, and its dismiss callback clears that
        // flag.
        DownloadsUi.Menu(menu, d) { menu = false }
    }
}

/**
 * The dialog for the requested download: first a source is chosen, then,
 * when the source offers several, a quality.
 */
@Composable
fun DownloadChooserDialog() {
    // The dialog exists only while a request is pending; every path below that starts a download
    // or dismisses sets request to null, which removes it.
    val req = DownloadsUi.request ?: return
    // All dialog state is keyed on the request, so a new request starts with an empty list and no
    // selection.
    val links = remember(req) { mutableStateListOf<ExtractorLink>() }
    var done by remember(req) { mutableStateOf(false) }
    var picked by remember(req) { mutableStateOf<ExtractorLink?>(null) }
    var heights by remember(req) { mutableStateOf<List<Int>?>(null) }
    // Search text and selected filter chips for the source list.
    var query by remember(req) { mutableStateOf("") }
    var tags by remember(req) { mutableStateOf<Set<String>>(emptySet()) }
    LaunchedEffect(req) {
        // Links are added as the flow emits them, so the list grows while searching; done turns
        // true only after the flow completes.
        Engine.links(req.api, req.p.data).collect { e -> DownloadsUi.addLink(links, e) }
        done = true
    }
    // Once a link is chosen, read its available qualities.
    LaunchedEffect(picked) {
        // A null pick, including after "Back to sources", does nothing.
        val link = picked ?: return@LaunchedEffect
        // Cleared first so the status line reads "Reading…" instead of the previous source's
        // qualities.
        heights = null
        val found = Downloads.qualities(link)
        when {
            // With one quality or none there is nothing to choose.
            found.size <= 1 -> {
                DownloadsUi.request = null
                // With a single quality that height is passed on; with none, 0 is passed.
                DownloadsUi.begin(req.api, req.r, req.p, Downloads.Choice(link.name, link.source, found.firstOrNull() ?: 0))
            }
            else -> heights = found
        }
    }

    // A null choice asks DownloadsUi.begin for the automatic choice, used by the AUTO row.
    fun pick(choice: Downloads.Choice?) {
        DownloadsUi.request = null
        DownloadsUi.begin(req.api, req.r, req.p, choice)
    }

    Dialog(
        onDismissRequest = { DownloadsUi.request = null },
        // Sized by the panel below rather than the platform's default dialog width.
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        DialogGlass()
        Column(
            Modifier.fillMaxWidth(0.92f).then(Modifier.widthIn(max = 980.dp)).fillMaxHeight(0.88f)
                .glassPanel(RoundedCornerShape(22.dp), false).padding(18.dp)
        ) {
            Text(if (picked == null) "Download: choose a source" else "Download: choose a quality", style = MaterialTheme.typography.titleLarge)
            // Name the episode too when the title has more than one playable.
            val whose = if (Engine.playables(req.r).size > 1) "${req.r.name} · ${req.p.label}" else req.r.name
            Text(whose, style = MaterialTheme.typography.bodySmall, color = Palette.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Ranked afresh from a copy of the list on each recomposition, so newly arrived links
            // take their ranked place.
            val ranked = Engine.rank(links.toList())
            Text(
                when {
                    // picked is read with !!, relying on the condition checked in the same branch.
                    picked != null && heights == null -> "Reading ${picked!!.name}'s qualities…"
                    picked != null -> "${picked!!.name} · ${heights!!.size} qualities"
                    !done && ranked.isEmpty() -> "Looking for sources…"
                    !done -> "${ranked.size} source(s) so far, still searching…"
                    ranked.isEmpty() -> "No source here can be saved"
                    else -> "${ranked.size} source(s) · ${Settings.downloadConnections} connections at once"
                },
                Modifier.padding(start = 0.dp, top = 6.dp, bottom = 8.dp),
                style = MaterialTheme.typography.bodySmall, color = Palette.muted,
            )

            // Filter tags for each source, read from its label and quality.
            val label = { l: ExtractorLink -> "${l.name} ${l.source}" }
            // Rebuilt only when the number of links changes; entries are keyed by url, so links
            // sharing a url share one tag set, the last one winning.
            val tagsFor = remember(ranked.size) { ranked.associate { it.url to SourceFilters.tags(label(it), it.quality) } }
            // The search field and the filter chips, shown while choosing a source.
            if (picked == null && ranked.isNotEmpty()) {
                OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    placeholder = { Text("Filter sources") },
                    leadingIcon = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) },
                    singleLine = true, shape = RoundedCornerShape(50),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Palette.surfaceHigh,
                        unfocusedContainerColor = Palette.surfaceHigh,
                        focusedBorderColor = Palette.accent,
                        unfocusedBorderColor = Color.Transparent,
                    ),
                )
                // Chips come from the tags of every ranked link, not just the visible ones, so
                // choosing a chip never removes the other chips.
                val chips = remember(tagsFor) { SourceFilters.chips(tagsFor.values.toList()) }
                if (chips.isNotEmpty()) {
                    LazyRow(
                        contentPadding = PaddingValues(vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(chips) { chip ->
                            SourceChip(chip, tags) { tags = it }
                        }
                    }
                }
            }
            // The sources that carry every chosen tag and match the search text.
            val variable = ranked.filter { link ->
                tags.all { it in tagsFor[link.url].orEmpty() } && SourceFilters.matches(label(link), query)
            }

            // weight(1f) gives the list the height left under the header, search field and chips.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A local copy lets the non-null branch use the link without repeated null checks.
                val current = picked
                if (current == null) {
                    // Automatic is offered only while the list is neither searched nor filtered.
                    if (query.isBlank() && tags.isEmpty()) {
                        // The only row passed best = true, which gives it the tinted background.
                        item { ChooserRow("AUTO", "Best (automatic)", "The best source at your preferred quality", true) {
                            pick(null)
                        } }
                    }
                    // Shown only when links exist but the search text or chips exclude them all.
                    if (variable.isEmpty() && ranked.isNotEmpty()) item {
                        Text("No source matches the filter", style = MaterialTheme.typography.bodySmall, color = Palette.muted)
                    }
                    // Keyed by url, matching the key of the tag map.
                    uniqueItems(variable, { it.url }) { l ->
                        ChooserRow(l.name, l.source, tagsFor[l.url].orEmpty().joinToString(" · "), best = false) { picked = l }
                    }
                } else {
                    // While qualities are being read heights is null, so the list stays empty and
                    // only the status line changes.
                    val choices = heights
                    if (choices != null) {
                        items(choices) { h ->
                            ChooserRow("${h}p", current.name, null, best = false) {
                                DownloadsUi.request = null
                                // Each quality row starts the download directly with the chosen
                                // source and height.
                                DownloadsUi.begin(req.api, req.r, req.p, Downloads.Choice(current.name, current.source, h))
                            }
                        }
                        item {
                            // Clearing both returns to the source list; the quality effect then
                            // reruns with a null pick and exits.
                            ChooserRow("↩", "Back to sources", null, best = false, onClick = {
                                picked = null
                                heights = null
                            })
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ChooserRow(pill: String, title: String, sub: String?, best: Boolean, onClick: () -> Unit) {
    // The card modifier takes the click before the background, and best switches to a light accent
    // tint.
    Row(
        Modifier.fillMaxWidth()
            .card(RoundedCornerShape(10.dp), onClick = onClick)
            .background(if (best) Palette.accent.copy(alpha = 0.16f) else Palette.surfaceHigh, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pill shows a short tag: "AUTO", a source name, a height like "720p", or the back
        // arrow.
        Text(
            pill,
            Modifier.background(Palette.accent, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelMedium, color = Palette.onAccent,
        )
        Column(Modifier.padding(start = 12.dp).weight(1f), horizontalAlignment = Alignment.Start) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            if (sub != null) Text(sub, style = MaterialTheme.typography.bodySmall, color = Palette.muted, modifier = Modifier.padding(top = 2.dp))
        }
        Icon(imageVector = Icons.Filled.Download, contentDescription = null, tint = Palette.accent)
    }
}

// A thin bar for a known fraction (0 to 1) of a download or of watching.
@Composable
internal fun ProgressLine(fraction: Float, modifier: Modifier = Modifier) {
    LinearProgressIndicator(
        progress = { fraction.coerceIn(0f, 1f) }, color = Palette.accent, trackColor = Palette.surfaceHigh,
        modifier = modifier.fillMaxWidth().height(4.dp),
    )
}

// A filter chip of the download chooser: a click adds [chip] to the chosen [tags] or takes it out.
@Composable
internal fun SourceChip(chip: String, tags: Set<String>, onChange: (Set<String>) -> Unit) {
    Chip(chip, chip in tags, compact = true) { onChange(if (chip in tags) tags - chip else tags + chip) }
}
