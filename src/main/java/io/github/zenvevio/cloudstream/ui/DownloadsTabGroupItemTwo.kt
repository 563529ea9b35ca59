/*
 * Renders the group at index i through DownloadGroup, using the poster size given at construction.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import io.github.zenvevio.cloudstream.Downloads

/** Item slot for one group of downloads, drawn with the given poster size. */
internal class DownloadsTabGroupItemTwo(
    private val items: List<List<Downloads.Item>>,
    private val poster: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Each element is a list of download items forming one group, and i must lie within items.
        val group = items[i]
        DownloadGroup(group, poster)
    }
}
