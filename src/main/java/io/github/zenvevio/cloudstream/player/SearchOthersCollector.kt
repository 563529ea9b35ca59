/*
 * Feeds another provider's link events into the player, recording each link on the main thread.
 * Collection ends at the Done event.
 */
package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.MainAPI

import io.github.zenvevio.cloudstream.LinkEvent

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Records each link from another provider on the main thread and stops the flow once it reports done. */
internal class SearchOthersCollector(
    private val controller: PlayerController,
    private val other: MainAPI,
    private val found: Ref.IntRef,
    private val from: MutableSet<String>,
) : FlowCollector<LinkEvent> {
    override suspend fun emit(value: LinkEvent) {
        // Each link is recorded on Dispatchers.Main, so this collector changes the controller's
        // lists on the main thread.
        if (value is LinkEvent.Link) withContext(Dispatchers.Main) { recordOtherLink(value, controller, other, found, from) }
        // Throwing CancellationException aborts collect in collectOtherLinks, and the producer's
        // remaining events go unread.
        if (value is LinkEvent.Done) throw CancellationException("done")
    }
}
