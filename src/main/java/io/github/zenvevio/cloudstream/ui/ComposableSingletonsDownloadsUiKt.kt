/*
 * Holds fixed pieces of the downloads and source-search UI as lambda values, so each one is built
 * once when the object loads and the same instance is reused wherever it is passed as button,
 * text-field or list-item content. The icon lambdas pass a null content description, so
 * accessibility services treat those icons as decorative. The storage note reads
 * Downloads.folder() each time it is composed and keeps only the part of the path after the first
 * "/Android/". For example, /storage/emulated/0/Android/data/app/files becomes
 * "Android/data/app/files". If the path has no such segment, substringAfter returns it whole, and
 * "Android/" is prefixed to the full path.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.zenvevio.cloudstream.Downloads

internal object `ComposableSingletons$DownloadsUiKt` {

// Slot content with no captured state, created once and shared by the
// download action buttons in DownloadsUi.kt.
internal val `lambda$-1539115057`: @Composable () -> Unit = { Text("Play downloaded copy") }
/**
 * This and the icon at 27 are separate values with identical content, one for each play button.
 */
internal val `lambda$-702129812`: @Composable () -> Unit = { Icon(Icons.Filled.PlayArrow, null) }
internal val `lambda$-1778364872`: @Composable () -> Unit = { Text("Play while downloading") }
internal val `lambda$-594428779`: @Composable () -> Unit = { Icon(Icons.Filled.PlayArrow, null) }
internal val `lambda$-993798007`: @Composable () -> Unit = { Text("Pause") }
internal val `lambda$-1397546074`: @Composable () -> Unit = { Icon(Icons.Filled.Pause, null) }
internal val `lambda$1628751143`: @Composable () -> Unit = { Icon(Icons.Filled.Refresh, null) }
internal val `lambda$1448799760`: @Composable () -> Unit = { Icon(Icons.Filled.Delete, null) }

// Downloads list items: storage location note and section headers.
internal val `lambda$-2137354377`: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Saved in ${"Android/" + Downloads.folder().path.substringAfter("/Android/")}. Uninstalling the app removes them.",
        color = Palette.muted,
        style = MaterialTheme.typography.bodySmall
    )
}
/**
 * Headers use a LazyItemScope receiver so they fit directly into a lazy list's item slot.
 */
internal val `lambda$-502379063`: @Composable LazyItemScope.() -> Unit = { SectionTitle("Downloading") }
internal val `lambda$1858381834`: @Composable LazyItemScope.() -> Unit = { SectionTitle("Completed") }

// Source search field placeholder, leading icon and empty result.
internal val `lambda$1963635916`: @Composable () -> Unit = { Text("Search: hindi, english, 1080p, a server's name\u2026") }
internal val `lambda$-1113051763`: @Composable () -> Unit = { Icon(Icons.Filled.Search, null) }
/**
 * This empty-result message is the only list item here with its own padding.
 */
internal val `lambda$1597957982`: @Composable LazyItemScope.() -> Unit = {
    Text(
        "No source matches. Clear the search or a chip.",
        Modifier.padding(12.dp),
        color = Palette.muted,
        style = MaterialTheme.typography.bodyMedium
    )
}
}
