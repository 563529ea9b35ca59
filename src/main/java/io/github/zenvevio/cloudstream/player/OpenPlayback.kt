/*
 * Turns a resolved link into an OpenRequest for a playback engine, routing it through the local
 * proxy when needed. The request is dropped if the player moved on while the proxy address was
 * being built.
 */
package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.utils.DrmExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLink

import io.github.zenvevio.cloudstream.Settings

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.toJavaUuid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hand a resolved link to the engine: its custom headers, whether it needs the proxy, whether it's HLS.
 * Nothing is opened if the engine or the current link changed meanwhile, or the player was released.
 */
@OptIn(ExperimentalUuidApi::class)
internal suspend fun openPlayback(
    source: String,
    needsProxy: Boolean,
    controller: PlayerController,
    opened: PlaybackEngine,
    link: ExtractorLink,
    variantUrl: String?,
    headers: Map<String, String>,
    keep: Long,
    hls: Boolean,
    inline: Boolean,
    dash: Boolean,
    expiredOk: Boolean,
) {
    // Local file URLs are never proxied, and the proxy address is built off the main thread with
    // the link's headers.
    val url = if (source.startsWith("file:") || !needsProxy) source
    else withContext(Dispatchers.Default) { proxyUrl(source, headers, expiredOk) }
    // After the suspension the player may have a different engine (compared by identity), another
    // current link or a released state, and opening then would play a stale source.
    if (controller.engine !== opened || controller.current?.url != link.url || controller.released) return
    val buffer = controller.bufferAheadMs(variantUrl)
    // HLS and inline sources share one HLS flag, and audio tracks with null headers get an empty
    // map.
    opened.open(
        OpenRequest(
            url, source, headers, needsProxy, keep, hls || inline, dash, controller.softwareDecode, buffer,
            Settings.startBufferMs, controller.bufferMemoryMb(), Settings.levelAudio, Settings.passthrough,
            controller.boost, controller.speed, controller.zoom, controller.hdrSurface,
            live = controller.isLive,
            drm = (link as? DrmExtractorLink)?.let {
                // Only DRM links carry a Drm entry, with the Kotlin Uuid converted to
                // java.util.UUID.
                Drm(it.uuid.toJavaUuid(), it.kid, it.key, it.kty, it.licenseUrl, it.keyRequestParameters)
            },
            audioFiles = link.audioTracks.map { Pair(it.url, it.headers ?: emptyMap()) },
        ),
    )
}
