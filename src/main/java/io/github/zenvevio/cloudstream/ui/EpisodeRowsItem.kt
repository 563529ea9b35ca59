/*
 * Draws one row of an episode grid inside a lazy list. The index picks a group of episodes that
 * was split into rows beforehand. Each episode becomes an equal-weight card, and empty spacers
 * fill the rest of the row up to the column count.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import io.github.zenvevio.cloudstream.Playable

internal class EpisodeRowsItem(
    private val items: List<List<Playable>>,
    private val edge: Dp,
    private val columns: Int,
    private val api: MainAPI,
    private val response: LoadResponse,
    private val libraryVersion: androidx.compose.runtime.MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val it = items[index]
            // Pad the last row so a few episodes don't stretch across the full
            // width as one giant card.
            Row(
                Modifier
                    .padding(horizontal = edge, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Reading libraryVersion.intValue inside this composable ties the row's
                // recomposition to changes in that counter.
                it.forEach { p ->
                    EpisodeCard(
                        api, response, p,
                        libraryVersion.intValue,
                        Modifier.weight(1f),
                    )
                }
                // For example, with 4 columns and a last row of 3 episodes, one spacer is added,
                // so each card keeps a quarter of the width. If a group is longer than columns,
                // the count is negative and no spacers are added.
                repeat(columns - it.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
    }
}
