package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.zenvevio.cloudstream.Music

/** Similar-track row; its list is the track followed by the other similar tracks. */
internal class UpNextSimilarItem(
    private val items: List<Music.Track>,
    private val similar: List<Music.Track>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Filtering by url stops the track appearing twice: track A with similar [A, B] gives [A,
        // B].
        SongRow(track, listOf(track) + similar.filter { it.url != track.url })
    }
}
