/*
 * Draws the Up Next row at an index by passing its track to SongRow, with Music.queue as the row's
 * list.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.zenvevio.cloudstream.Music

/** Up Next queue row. */
internal class UpNextQueueItem(
    private val items: List<Music.Track>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        SongRow(track, Music.queue)
    }
}
