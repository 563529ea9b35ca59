/*
 * Collects link events into a shared snapshot list and sets the shared finished flag once the done
 * event arrives; other events are ignored.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import io.github.zenvevio.cloudstream.LinkEvent
import kotlinx.coroutines.flow.FlowCollector

private fun LinkEventCollector(
    links: SnapshotStateList<ExtractorLink>,
    finished: MutableState<Boolean>
) = FlowCollector<LinkEvent> {
    if (it is LinkEvent.Link) {
        val link = it.link
        // Keep streamable links only; skip "Downloaded" entries and dedupe by URL.
        val streamable = link.type == ExtractorLinkType.VIDEO || link.type == ExtractorLinkType.M3U8
        // The linear URL scan keeps the first link per URL, and later duplicates are dropped even
        // at other qualities.
        if (link.source != "Downloaded" && streamable && links.none { l -> l.url == link.url }) links.add(link)
    }
    if (it is LinkEvent.Done) finished.value = true
}
