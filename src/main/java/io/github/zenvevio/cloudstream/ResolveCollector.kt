package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.utils.ExtractorLink
import kotlinx.coroutines.flow.FlowCollector

/**
 * Append-only [FlowCollector] that just routes each [LinkEvent] into the supplied
 * accumulators.
 *
 * @property links accumulator for emitted links, appended in arrival order.
 * @property subs accumulator for emitted subtitle tracks. No deduplication is performed here.
 */
internal class ResolveCollector(
    private val links: MutableList<ExtractorLink>,
    private val subs: MutableList<SubtitleFile>,
) : FlowCollector<LinkEvent> {
    override suspend fun emit(value: LinkEvent) {
        // Done carries nothing to store, and links and subtitles never block or filter each other.
        when (value) {
            is LinkEvent.Link -> {
                // Skip links whose source is "Downloaded".
                if (value.link.source != "Downloaded") links.add(value.link)
            }

            is LinkEvent.Subtitle -> subs.add(value.subtitle)

            is LinkEvent.Done -> Unit
        }
    }
}
