/*
 * Renders one library row: a 64 dp artwork tile beside a title and subtitle, taken from the entry
 * at the given index of items. Tapping the row opens a playlist through MusicUi. The two reserved
 * ids "fav" and "dl" map to the liked and downloaded lists, and any other id is treated as a
 * stored playlist. The side value sets the row's horizontal padding, and the artwork follows the
 * same id checks as the click handler.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Library list item for one (playlist id, title, subtitle) entry.
 */
class LibraryItemContent(
    private val items: List<Triple<String, String, String>>,
    private val side: Dp,
) {
    @Composable
    operator fun invoke(
        itScope: LazyItemScope,
        it: Int,
    ) {
        // Each entry is destructured as (playlist id, title, subtitle), and an index outside the
        // list throws.
        val (playlistId, title, sub) = items[it]
        // The first track of the playlist supplies the preview artwork, and this is null when the
        // playlist has no tracks.
        val previewThumb = MusicUi.listTracks(playlistId).firstOrNull()?.thumbnail
        Row(
            Modifier.fillMaxWidth()
                .card(
                    RoundedCornerShape(8.dp),
                    onClick = remember(playlistId) {
                        {
                            // The lambda is remembered per playlist id, so recompositions of the
                            // same entry reuse it. The reserved ids get fixed display names
                            // instead of their raw id.
                            if (playlistId == "fav") {
                                MusicUi.openPlaylist("fav")
                            } else if (playlistId == "dl") {
                                MusicUi.openPlaylist("dl")
                            } else {
                                // Any other id is a saved playlist, named by its id.
                                MusicUi.openPlaylist(playlistId)
                            }
                        }
                    },
                )
                .padding(horizontal = side, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The liked entry gets a purple-to-pink gradient. Every other entry gets a two-stop
            // gradient of one surface colour, so both branches yield a Brush.
            Box(
                Modifier.size(64.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (playlistId == "fav") Brush.linearGradient(listOf(Color(0xFF8E24AA), Color(0xFFEC407A))) else Brush.linearGradient(listOf(Palette.surfaceHigh, Palette.surfaceHigh))),
                contentAlignment = Alignment.Center,
            ) {
                // Checks run in order: reserved ids first, then the preview thumbnail, then a
                // generic queue icon when no thumbnail exists.
                if (playlistId == "fav") {
                    Icon(Icons.Filled.Favorite, contentDescription = null, tint = Color.White, modifier = Modifier.size(30.dp))
                } else if (playlistId == "dl") {
                    Icon(Icons.Filled.DownloadDone, contentDescription = null, tint = Color.White, modifier = Modifier.size(30.dp))
                } else if (previewThumb != null) {
                    NetImage(previewThumb, modifier = Modifier.fillMaxSize())
                } else {
                    Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = null, tint = Color.White)
                }
            }
            // Weight 1 gives the text the width left after the artwork. The title is cut with an
            // ellipsis and the subtitle is cut at one line.
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(sub, color = Palette.muted, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
            }
        }
    }
}
