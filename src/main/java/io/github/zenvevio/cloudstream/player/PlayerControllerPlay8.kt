package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.utils.ExtractorLink
import io.github.zenvevio.cloudstream.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hands a link with a known [source] to the engine that was [opened] for it,
 * if that engine and that link are still the current ones and the controller
 * has not been released in the meantime.
 */
private suspend fun PlayerController.playOpened(
  source: String, needsProxy: Boolean, opened: PlaybackEngine,
  link: ExtractorLink, variantUrl: String?, headers: Map<String, String>,
  keep: Long, hls: Boolean, inline: Boolean, dash: Boolean, expiredOk: Boolean,
) {
  // A local file, or a source that needs no proxy, goes in raw. Anything else
  // is turned into a proxied URL, off the main thread.
  val url = when {
    source.startsWith("file:") || !needsProxy -> source
    else -> withContext(Dispatchers.Default) { proxyUrl(source, headers, expiredOk) }
  }
  // The proxy call suspends, so these checks must come after it: the engine, the current link or
  // the release state may all have changed meanwhile.
  if (engine !== opened) return                  // the engine has changed since
  if (current?.url != link.url) return           // the user has moved on
  if (released) return

  // An inline playlist is opened as HLS too, and playback starts at keep milliseconds.
  engine.open(
    OpenRequest(
      url = url,
      referer = source,
      headers = headers,
      proxied = needsProxy,
      startMs = keep,
      hls = hls || inline,
      dash = dash,
      decode = softwareDecode,
      bufferAheadMs = bufferAheadMs(variantUrl),
      startBufferMs = Settings.startBufferMs,
      bufferMemoryMb = bufferMemoryMb(),
      level = Settings.levelAudio,
      passthrough = Settings.passthrough,
      boostMbk = boost,
      speed = speed,
      zoom = zoom,
      highDynamicRange = hdrSurface,
    )
  )
}
