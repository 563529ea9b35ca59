/*
 * Draws one chooser row for each extractor link: its quality label leads, its name is the title,
 * and the subtitle joins extra tags, the source and the link kind.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.Qualities

/** Item slot for the chooser's source rows; HLS sources go on to a quality pick. */
internal class DownloadChooserUniqueItem(
    private val items: List<ExtractorLink>,
    private val tagsOf: Map<String, List<String>>,
    private val stream: MutableState<ExtractorLink?>,
    private val request: DownloadsUi.Request,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val l = items[i]
        // A link counts as HLS when its type is M3U8 or its URL before any query ends in .m3u8, so
        // "x/v.m3u8?t=1" qualifies.
        val hls = l.type == ExtractorLinkType.M3U8 || l.url.substringBefore('?').endsWith(".m3u8")
        // Resolution tags of digits then p, such as 1080p, and the tag 4K are dropped, because the
        // leading label already shows the quality.
        val tags = tagsOf[l.url].orEmpty().filterNot { it.matches(Regex("\\d+p")) || it == "4K" }
        ChooserRow(
            pill = Qualities.getStringByInt(l.quality).ifEmpty { "AUTO" },
            title = l.name,
            sub = (tags + l.source + if (hls) "Stream · choose its quality next" else "File")
                .distinct().joinToString(" · "),
            best = false,
            onClick = remember(hls, stream, l, request) { DownloadChooserStreamClick(hls, l, stream, request) },
        )
    }
}
