/*
 * Shows the videos stored on the device as a browsable library. It first asks for the video-read
 * permission. Once that is granted, it scans through LocalLibrary and splits the results into
 * shows and films. It also builds a Continue watching row from Library history entries tagged
 * "Local files". Scan state lives in remembered Compose state, and LocalRow draws each horizontal
 * poster row.
 */
package io.github.zenvevio.cloudstream.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.LocalLibrary
import kotlinx.coroutines.launch

@Composable
fun LocalFilesTab() {
    val context = LocalContext.current

    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    // Android 13 (TIRAMISU) and later use the narrower READ_MEDIA_VIDEO. Older releases need
    // READ_EXTERNAL_STORAGE to read the same files.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        Manifest.permission.READ_MEDIA_VIDEO
    else Manifest.permission.READ_EXTERNAL_STORAGE
    // Starts from the permission's current status, so an earlier grant skips the prompt; after
    // that, only the launcher callback changes it.
    var granted by remember { mutableStateOf(isGranted(context, permission)) }
    // Seeded from LocalLibrary's cached titles, so the earlier scan's results show at once instead
    // of an empty list.
    var titles by remember { mutableStateOf(LocalLibrary.titles) }
    var scanning by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Sets scanning before the coroutine starts, so the header switches to "Looking for videos…"
    // in the same frame as the tap. It calls forgetMisses before scanning.
    fun rescan() {
        scanning = true
        LocalLibrary.forgetMisses()
        scope.launch {
            // Any exception from the scan becomes an empty list, so a failed scan shows "No films
            // or shows found" rather than crashing.
            titles = runCatching { LocalLibrary.scan() }.getOrDefault(emptyList())
            scanning = false
        }
    }
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            granted = it
            if (it) rescan()
        }
    // Runs on first composition and again whenever granted changes. It scans only while
    // LocalLibrary.scanned is false, so returning to the tab reuses the cached titles.
    LaunchedEffect(granted) { if (granted && !LocalLibrary.scanned) rescan() }

    if (!granted) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Your videos", style = MaterialTheme.typography.titleLarge)
            Text(
                "Films and shows saved on this device, as a library: shows grouped by " +
                    "season and episode, posters, and Continue watching. Stream Goat only " +
                    "reads them on this device.",
                style = MaterialTheme.typography.bodyMedium
            )
            PillButton("Allow access to videos") { launcher.launch(permission) }
        }
        // Returns before the library UI is built, so history is not observed until access is
        // granted.
        return
    }

    // Re-filters history on every Library change. The value returned by Library.onChange is run
    // when this leaves composition.
    val recent by produceState(Library.history().filter { it.apiName == "Local files" }) {
        awaitDispose(Library.onChange {
            value = Library.history().filter { it.apiName == "Local files" }
        })
    }
    val shows = titles.filter { it.series }
    val films = titles.filter { !it.series }
    // Wide layouts get larger posters and margins: 140dp posters with 40dp edges, against 108dp
    // and 16dp otherwise.
    val poster = if (isWide()) 140.dp else 108.dp
    val edge = if (isWide()) 40.dp else 16.dp

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(
            bottom = 110.dp + LocalBottomInset.current
        )
    ) {
        // With 3 shows and 5 films the status reads "3 shows · 5 films". While scanning, null is
        // passed as the action label.
        item(key = "head") {
            val status = when {
                scanning -> "Looking for videos…"
                titles.isEmpty() -> "No films or shows found"
                else -> "${shows.size} shows · ${films.size} films"
            }
            SectionTitle(
                status, Modifier.padding(horizontal = edge, vertical = 8.dp),
                if (scanning) null else "Scan again", onAction = ::rescan
            )
            // The spinner appears only when there is nothing to show yet, so existing rows stay
            // visible during a rescan.
            if (scanning && titles.isEmpty()) Spinner(Modifier.fillMaxWidth().height(160.dp))
            if (!scanning && titles.isEmpty()) {
                Text(
                    "Videos shorter than 3 minutes are left out. Name episodes like " +
                        "\"Show S01E02\" (or put them in \"Season 1\" folders) to group " +
                        "them.",
                    Modifier.padding(horizontal = edge),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Continue watching: this library's saved files with real progress.
        val inProgress = recent
            .filter { it.progress >= 0.02 && it.progress < 0.9 }
            .mapNotNull { LocalLibrary.find(it.url.removePrefix("local:")) }
            .distinctBy { it.key }
        // Keeps entries with progress from 0.02 up to but not including 0.9, so 0.5 is listed and
        // 0.95 is not. Each URL loses its "local:" prefix for the lookup, files that are not found
        // are dropped, and repeated keys keep their first entry.
        if (inProgress.isNotEmpty()) {
            item(key = "continue") { LocalRow("Continue watching", inProgress, poster, edge) }
        }
        if (shows.isNotEmpty()) {
            item(key = "shows") { LocalRow("Shows", shows, poster, edge) }
        }
        if (films.isNotEmpty()) {
            item(key = "movies") { LocalRow("Films", films, poster, edge) }
        }
    }
}

/**
 * Draws one titled, horizontally scrolling row of poster cards for the given titles. TvRowScroll
 * supplies the row's scroll state.
 */
@Composable
private fun LocalRow(
    heading: String, list: List<LocalLibrary.Title>, poster: Dp, edge: Dp
) {
    Column(Modifier.padding(top = 12.dp)) {
        SectionTitle(heading, Modifier.padding(horizontal = edge))
        TvRowScroll { state ->
            LazyRow(
                state = state,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    horizontal = edge, vertical = 10.dp
                ),
                horizontalArrangement = Arrangement.spacedBy(if (isWide()) 14.dp else 10.dp)
            ) {
                // The item key joins the heading and the title key. Keys must be unique within the
                // row, which is why the Continue watching list is deduplicated by key.
                items(list, key = { "$heading|${it.key}" }) { title ->
                    val artwork by produceState<String?>(null, title.key) {
                        value = LocalLibrary.poster(title)
                    }
                    val card = LocalLibrary.card(title, artwork)
                    PosterCard(card, poster) { openTitle(card) }
                }
            }
        }
    }
}
