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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI

import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Downloads
import io.github.zenvevio.cloudstream.Engine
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
        if (Build.VERSION.SDK_INT >= 33 &&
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
            withContext(Dispatchers.Main) { openPlayable(api, r, p) }
        }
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
