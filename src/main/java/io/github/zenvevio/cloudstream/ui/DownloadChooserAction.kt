/*
 * The click handlers of the download chooser's rows and chips.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import com.elvarex.cloudstream3.utils.ExtractorLink
import io.github.zenvevio.cloudstream.Downloads

/** A quality row: closes the chooser and downloads [link] at height [h]. */
class DownloadChooserAction(private val link: ExtractorLink, private val h: Int, private val req: DownloadsUi.Request) : () -> Unit {
    override fun invoke() {
        DownloadsUi.request = null
        DownloadsUi.begin(req.api, req.r, req.p, Downloads.Choice(link.name, link.source, h))
    }
}

/** A tag chip: takes [tag] out of [picked] when it [isPicked], else adds it. */
class DownloadChooserToggle(private val isPicked: Boolean, private val tag: String, private val picked: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        picked.value = if (isPicked) picked.value - tag else picked.value + tag
    }
}

/** A source row: a stream goes on to its quality pick, a file downloads at once. */
class DownloadChooserStreamClick(
    private val hls: Boolean,
    private val link: ExtractorLink,
    private val stream: MutableState<ExtractorLink?>,
    private val req: DownloadsUi.Request,
) : () -> Unit {
    override fun invoke() {
        if (hls) stream.value = link else DownloadChooserAction(link, 0, req)()
    }
}
