/*
 * Lays out one lazy-list index as a horizontal row: items is a list of rows, and each card and
 * each filler spacer takes weight 1, so a row with fewer than columns episodes keeps the same card
 * width as a full row.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import io.github.zenvevio.cloudstream.Playable

/** Renders one horizontal row of episode cards. */
internal class UniqueItemRowGroup(
    private val items: List<List<Playable>>,
    private val edge: Dp,
    private val columns: Int,
    private val api: MainAPI,
    private val response: LoadResponse,
    private val libraryVersion: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size or this lookup throws.
        val row = items[index]
        Row(
            modifier = Modifier.padding(horizontal = edge, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With columns 3 and a last row of 2 episodes, this draws 2 cards and the repeat below
            // adds 1 spacer, each a third of the width.
            for (episode in row) {
                // Passing intValue makes each card redraw when the library counter changes.
                EpisodeCard(
                    api,
                    response,
                    episode,
                    libraryVersion.intValue,
                    Modifier
                        .weight(1f)
                )
            }
            // Keep partial rows aligned with the full rows around them.
            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
