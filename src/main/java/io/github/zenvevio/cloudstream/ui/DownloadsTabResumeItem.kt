/*
 * Draws one resume card for each pair of a download item and its progress number, using the shared
 * poster size.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import io.github.zenvevio.cloudstream.Downloads

/** Item slot for one resume card: an item with its progress value. */
internal class DownloadsTabResumeItem(
    private val items: List<Pair<Downloads.Item, Number>>,
    private val poster: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Any Number type is accepted here, and toFloat converts it, so an Int 3 becomes 3.0f.
        val (item, watch) = items[i]
        ResumeCard(item, watch.toFloat(), poster)
    }
}
