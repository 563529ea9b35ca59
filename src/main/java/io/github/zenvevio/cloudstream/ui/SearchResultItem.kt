/*
 * Renders one search result by taking the track at the given index from items and passing it to
 * SongRow along with the whole results list.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.zenvevio.cloudstream.Music

/**
 * Search results list item; each row also receives the full result list.
 */
class SearchResultItem(
    private val items: List<Music.Track>,
    private val results: List<Music.Track>,
) {
    @Composable
    operator fun invoke(
        itScope: LazyItemScope,
        it: Int,
    ) {
        val t = items[it]
        SongRow(t, results)
    }
}
