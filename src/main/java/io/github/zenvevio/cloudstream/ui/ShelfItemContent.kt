/*
 * Builds the item content for a horizontal shelf list: the returned lambda takes an index, looks
 * up that track in items and draws a card of width w. A long press runs ShelfMenuForTrack, which
 * clears MusicUi.menuPlaylist and then sets MusicUi.menuFor to the track. A tap runs
 * ShelfPlayTrack, which calls Music.play with the track and the whole tracks list. Both handlers
 * are remembered: the menu handler is keyed on the track, and the play handler on both the track
 * and the list, so a new handler is made only when one of those changes.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Music
import io.github.zenvevio.cloudstream.MusicLibrary

/**
 * Item content for a horizontal shelf: a card of width [w] with the cover,
 * a download badge for locally stored tracks, the title and the artist.
 * One card handler opens the track menu, the other plays the track with
 * [tracks].
 */
internal fun ShelfItemContent(
    items: List<Music.Track>,
    w: Dp,
    tracks: List<Music.Track>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val track = items[index]
    val _modifier = Modifier.width(w)
    val shape = RoundedCornerShape(8.dp)
    val onLongClick = remember(track) { ShelfMenuForTrack(track) }
    val onClick = remember(track, tracks) { ShelfPlayTrack(track, tracks) }
    val modifier = _modifier.card(
        shape = shape,
        onLongClick = onLongClick,
        onClick = onClick,
    )
    val verticalArrangement = Arrangement.Top
    val horizontalAlignment = Alignment.Start
    Column(
        modifier = modifier,
        verticalArrangement = verticalArrangement,
        horizontalAlignment = horizontalAlignment
    ) {
        // The cover sits at the top-left, and the download badge overrides this with its own
        // BottomEnd alignment.
        val contentAlignment = Alignment.TopStart
        // Keeping this false stops the Box from passing its minimum size down to its children, so
        // the small badge is not stretched to the cover's size.
        val propagateMinConstraints = false
        Box(
            contentAlignment = contentAlignment,
            propagateMinConstraints = propagateMinConstraints
        ) {
            val imageUrl = track.thumbnail
            // Filling the width with an aspect ratio of 1 makes a square cover as wide as the
            // card, so a 120.dp card gives a 120 by 120 cover. The clip uses the same 8.dp corner
            // radius as the card.
            val modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(shape = RoundedCornerShape(8.dp))
            NetImage(imageUrl, modifier)
            // This check runs each time the item recomposes, and the badge is drawn only while it
            // returns true.
            if (MusicLibrary.isDownloaded(track)) {
                val imageVector = Icons.Default.DownloadDone
                // A null description marks the badge as decorative for accessibility services.
                val contentDescription = null
                // Modifier order sets the sizes. The outer 6.dp padding insets the badge from the
                // cover's corner, and the circle is drawn around the inner 3.dp padding and the
                // 16.dp icon, so it is 22.dp across.
                val modifier = Modifier.align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                    .padding(3.dp)
                    .size(16.dp)
                val tint = Color.White
                Icon(
                    imageVector = imageVector,
                    contentDescription = contentDescription,
                    modifier = modifier,
                    tint = tint
                )
            }
        }
        val text = track.title
        val modifier = Modifier.padding(top = 8.dp)
        val overflow = TextOverflow.Ellipsis
        // A long title wraps to at most two lines and ends in an ellipsis, while the artist below
        // is held to a single line.
        val maxLines = 2
        Text(
            text = text,
            modifier = modifier,
            overflow = overflow,
            maxLines = maxLines,
            style = MaterialTheme.typography.titleSmall
        )
        val text2 = track.artist
        val color = Palette.muted
        val overflow2 = TextOverflow.Ellipsis
        val maxLines2 = 1
        Text(
            text = text2,
            color = color,
            overflow = overflow2,
            maxLines = maxLines2,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
