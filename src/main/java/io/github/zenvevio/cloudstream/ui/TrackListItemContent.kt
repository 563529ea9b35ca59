/*
 * Looks up the track at the lazy list's index in items and passes it to SongRow with the separate
 * tracks list, horizontal padding of side, and the nullable playlist.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import io.github.zenvevio.cloudstream.Music

/** Track row for a [androidx.compose.foundation.lazy.LazyListScope.items] block. */
internal class TrackListItemContent(
    private val items: List<Music.Track>,
    private val tracks: List<Music.Track>,
    private val side: Dp,
    private val playlist: String?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val trackItemRow = items[index]
        SongRow(trackItemRow, tracks, Modifier.padding(horizontal = side), playlist)
    }
}
