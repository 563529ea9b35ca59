package io.github.zenvevio.cloudstream.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Remembers all frames of one of the goat animations as [ImageBitmap]s,
 * recoloured to the current theme. The list starts with one empty slot per
 * frame; frames decode one by one on a background thread and fill their
 * slots as they finish. A frame that fails to decode stays null.
 */
@Composable
fun rememberGoatFrames(kind: String, px: Int): SnapshotStateList<ImageBitmap?> {
    val rainbow = ThemeState.logoRainbow
    val accent = Palette.accent.toArgb()
    // Theme values are keys, so a change of rainbow mode or accent colour builds a fresh list, and
    // the frames are decoded again in the new colours.
    val frames = remember(kind, px, rainbow, accent) {
        mutableStateListOf<ImageBitmap?>().also { list ->
            val n = runCatching { GoatArt.count(kind) }.getOrDefault(0)
            // One null slot per frame, so the list size is known before any decode. If count
            // throws, the list stays empty and nothing is decoded.
            repeat(n) { list.add(null) }
        }
    }
    // Keyed on the list itself: a new list cancels the old loop and starts decoding again from
    // frame 0.
    LaunchedEffect(frames) {
        for (i in frames.indices) {
            // Decoding runs off the main thread. Only the finished bitmap is written back on the
            // effect's own context.
            val bmp = withContext(Dispatchers.Default) {
                // A failed frame gives null and the loop moves on, so one bad frame never stops
                // the rest.
                runCatching {
                    GoatArt.frame(kind, i, px, rainbow, accent).asImageBitmap()
                }.getOrNull()
            }
            // Each write is a state change, so readers of the list recompose as every frame
            // arrives.
            frames[i] = bmp
        }
    }
    return frames
}

/**
 * "You're offline" placeholder with a pulsing logo, a retry button and a
 * shortcut that opens the Library's Downloads filter via
 * [setOpenLibraryDownloads].
 */
@Composable
fun OfflineState(modifier: Modifier = Modifier, onRetry: () -> Unit) {
    Column(
        modifier
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val pulse = rememberInfiniteTransition("offline")
        // Alpha fades from 0.55 to 1 over 1400 ms, then back, so one full pulse takes 2800 ms.
        val alpha by pulse.animateFloat(
            0.55f, 1f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), "pulse"
        )
        // The app logo pulses while offline.
        Box(Modifier.size(120.dp).graphicsLayer { this.alpha = alpha }, contentAlignment = Alignment.Center) {
            Logo(size = 120.dp)
        }
        Text("You're offline", style = MaterialTheme.typography.titleLarge)
        Text(
            "Stream Goat can't reach the internet. Check your " +
                "Wi-Fi, then try again. Downloaded titles still play.",
            color = Palette.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Both actions use filled pill buttons.
            PillButton("Try again", Icons.Filled.Refresh, filled = true, onClick = { onRetry() })
            // The Downloads flag is set before the tab switch, so it is already in place when
            // Library is selected.
            PillButton("Downloads", Icons.Filled.Download, compact = false, filled = true, onClick = {
                openLibraryDownloads = true
                Nav.select(Tab.LIBRARY)
            })
        }
    }
}
