/*
 * Draws one row for each height of an HLS source, labelled like 720p, and highlights the height
 * equal to the first entry of heights.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.elvarex.cloudstream3.utils.ExtractorLink

/** Item slot for the quality rows of an HLS source; the first height is the best one. */
internal class DownloadChooserQualityItem(
    private val items: List<Int>,
    private val heights: List<Int>,
    private val request: DownloadsUi.Request,
    private val link: ExtractorLink,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val h = items[i]
        ChooserRow(
            pill = "${h}p",
            title = "${h}p",
            sub = if (h == heights.first()) "Best in this source" else "Smaller file",
            best = h == heights.first(),
            onClick = remember(request, link, h) { DownloadChooserAction(link, h, request) },
        )
    }
}
