package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.zenvevio.cloudstream.Music

/**
 * Item content for the search results list: one [SongRow] per track, with
 * [results] handed along as the surrounding list.
 */
internal fun SearchPageItemContent(
    items: List<Music.Track>,
    results: List<Music.Track>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val track = items[index]
    SongRow(
        track, results,
    )
}
