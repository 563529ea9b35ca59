package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import com.elvarex.cloudstream3.utils.ExtractorLink
import io.github.zenvevio.cloudstream.Downloads

/** Tap → select a stream (its quality is chosen next), or pick a file to save. */
private fun StreamOrPickAction(
    isStream: Boolean,
    link: ExtractorLink,
    stream: MutableState<ExtractorLink?>,
    req: DownloadsUi.Request?
) = {
    if (isStream) stream.value = link else pick(req, Downloads.Choice(link.name, link.source))
}
