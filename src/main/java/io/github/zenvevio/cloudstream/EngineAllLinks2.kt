/*
 * Serves as the collector for a flow of link events, appending each payload to caller-owned lists
 * so results are read from those lists once collection ends.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.utils.ExtractorLink
import kotlinx.coroutines.flow.FlowCollector

// Collects links and subtitles into the given lists; Done carries nothing.
internal class EngineAllLinks2(
    private val links: MutableList<ExtractorLink>,
    private val subtitles: MutableList<SubtitleFile>
) : FlowCollector<LinkEvent> {
    override suspend fun emit(value: LinkEvent) {
        // Repeated links or subtitles are appended again, not merged.
        when (value) {
            is LinkEvent.Link -> links += value.link
            is LinkEvent.Subtitle -> subtitles += value.subtitle
            is LinkEvent.Done -> Unit
        }
    }
}
