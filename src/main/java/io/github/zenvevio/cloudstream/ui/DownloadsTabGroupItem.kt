/*
 * Renders the group at index i through DownloadGroup, passing the poster size through unchanged.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import io.github.zenvevio.cloudstream.Downloads

/** Item slot for one group of downloads, drawn with the given poster size. */
internal class DownloadsTabGroupItem(
    private val items: List<List<Downloads.Item>>,
    private val poster: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Each entry of items is a whole group of downloads, and i must be a valid index into
        // items.
        val group = items[i]
        DownloadGroup(group, poster)
    }
}
