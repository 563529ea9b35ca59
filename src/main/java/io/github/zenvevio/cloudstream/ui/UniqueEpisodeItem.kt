/*
 * Serves a lazy list by index: each call picks the episode at that position and draws it as an
 * EpisodeRow with the shared api and response.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import io.github.zenvevio.cloudstream.Playable

/** Renders one episode entry as a list row. */
internal class UniqueEpisodeItem(
    private val items: List<Playable>,
    private val api: MainAPI,
    private val response: LoadResponse,
    private val libraryVersion: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // Reading intValue makes this item redraw when the library counter changes.
        EpisodeRow(api, response, episode, libraryVersion.intValue)
    }
}
