/*
 * Renders one row of a lazy up-next list: the track at index i goes to SongRow, with a queue that
 * starts with it and continues through the similar list.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.zenvevio.cloudstream.Music

/** Item content of the up-next list.
 *
 * The row plays the track first, then the similar songs without
 * another copy of it.
 */
internal class UpNextItem(
    private val items: List<Music.Track>,
    private val similar: List<Music.Track>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val track = items[i]
        // Filtering by url keeps the track from appearing twice in its own queue when the similar
        // list already holds it.
        SongRow(
            track = track,
            queue = (listOf(track) + similar.filterNot { it.url == track.url }),
        )
    }
}
