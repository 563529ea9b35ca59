/*
 * Runs inside a producer: any local or early link is sent before the engine session is even
 * opened, so a consumer can start playback while extraction is still pending.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.first

// The cache-or-network decision for load(). A locally downloaded file is sent first;
// otherwise an early playable part of a running download is sent if there is one. Then the
// extraction session's updates are followed until the first one that ends the stream.
internal suspend fun ProducerScope<LinkEvent>.linksProducer(api: MainAPI, data: String) {
    val local = Downloads.localFile(api.name, data)
    // A local file takes priority, so at most one of the local or early links is sent, never both.
    if (local != null) {
        val offline = Downloads.get(api.name, data)
        // Downloads.get may return null; the local link is then built with a null audio file.
        send(LinkEvent.Link(OfflineApi.local(local, offline?.audioFile)))
    } else {
        val early = Downloads.playableEarly(api.name, data)
        if (early != null) send(LinkEvent.Link(OfflineApi.early(early)))
    }

    val session = Engine.session(api, data)
    var version = 0
    // Collection stops, and this function returns, as soon as linksUpdate returns true for an
    // update.
    session.updates.first { linksUpdate(version, session) }
}
