package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.first

/** Resolve one episode: an instant "Downloaded" chip if we have the file, then the session's links as they surface. */
private suspend fun ProducerScope<LinkEvent>.linkEvents(api: MainAPI, data: String) {
    Downloads.localFile(api.name, data)?.let { send(LinkEvent.Link(OfflineApi.local(it))) }

    val session = Engine.session(api, data)
    var emitted = 0
    // Forward each update's new links and stop at the first one that ends the session.
    session.updates.first { links ->
        links.drop(emitted).forEach { send(LinkEvent.Link(it)) }
        // Each update carries the whole list so far; remembering its size sends every link once,
        // provided earlier entries never change.
        emitted = links.size
        session.isFinalised
    }
}
