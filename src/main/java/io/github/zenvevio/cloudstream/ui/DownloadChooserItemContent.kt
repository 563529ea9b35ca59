package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elvarex.cloudstream3.utils.ExtractorLink

/** One quality row of the chooser; the first height in [heights] is the best one of the source. */
class DownloadChooserItemContent(val items: List<Int>, val heights: List<Int>, val req: DownloadsUi.Request, val link: ExtractorLink) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // heights must be non-empty because heights.first() throws otherwise. The action is
        // remembered per request, link and height, so it is rebuilt only when one of these
        // changes.
        val h = items[index]
        ChooserRow(
            "${h}p",
            "${h}p",
            if (h == heights.first()) "Best in this source" else "Smaller file",
            h == heights.first(),
            remember(req, link, h) { DownloadChooserAction(link, h, req) }
        )
    }
}
