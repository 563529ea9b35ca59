/*
 * Renders one link per index as a chooser row with a resolution title, link name, merged detail
 * line and tap action.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.Qualities

private fun LinkItemContent(
    items: List<ExtractorLink>,
    tagsOf: Map<String, List<String>>,
    stream: MutableState<ExtractorLink?>,
    req: DownloadsUi.Request?
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val l = items[index]
    val isStream = l.type == ExtractorLinkType.M3U8 || l.url.substringBefore('?').endsWith(".m3u8")
    // Scraped tags without resolution ones; the resolution is shown as the row's title instead.
    val tags = tagsOf[l.url].orEmpty().filter { !(it.endsWith("p") && it.dropLast(1).toIntOrNull() != null) && it != "4K" }
    val res = Qualities.getStringByInt(l.quality).ifEmpty { "AUTO" }
    val detail = (tags + listOf(l.source, if (isStream) "Stream · choose its quality next" else "File"))
        .distinct().joinToString(" · ")
    val onClick = remember(isStream, stream, l, req) { StreamOrPickAction(isStream, l, stream, req) }
    ChooserRow(res, l.name, detail, false, onClick = onClick)
}
