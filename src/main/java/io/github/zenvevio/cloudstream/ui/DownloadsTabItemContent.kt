/*
 * Draws one title group of the downloads tab as a row: a fixed-size poster box beside a column
 * with the title, a summary line and one DownloadLine per item. The group's first item supplies
 * the poster, title and source name, so the whole header reflects that item alone. Items are
 * ordered by the season key first, with the episode key breaking ties.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Downloads
import kotlin.comparisons.compareBy

/** One title of the downloads tab: poster, summary and its downloads sorted by season and episode. */
class DownloadsTabItemContent(val items: List<List<Downloads.Item>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // first() throws on an empty group, so every group passed in must hold at least one item.
        val first = group.first()
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(
                Modifier.width(64.dp).height(96.dp)
                    .background(Palette.surfaceHigh, RoundedCornerShape(8.dp))
            ) {
                NetImage(first.poster, Modifier.width(64.dp).height(96.dp))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    first.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only DONE items feed the count and byte total: with 3 items and 2 done, the line
                // reads "2 of 3 downloaded" plus the sum of those two totals.
                val done = group.filter { it.state == Downloads.State.DONE }
                Text(
                    "${done.size} of ${group.size} downloaded \u00b7 ${DownloadsUi.human(done.sumOf { it.total })} \u00b7 ${first.apiName}",
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodySmall
                )
                val bySeason = remember { SeasonSortKey() }
                val byEpisode = remember { EpisodeSortKey() }
                // A missing number sorts as 0, so an item without a season comes before season 1,
                // while S1E10 still precedes S2E1.
                group.sortedWith(compareBy<Downloads.Item>(bySeason, byEpisode)).forEach {
                    DownloadLine(it)
                }
            }
        }
    }
}
