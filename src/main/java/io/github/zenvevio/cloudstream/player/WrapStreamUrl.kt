package io.github.zenvevio.cloudstream.player

import io.github.zenvevio.cloudstream.StreamProxy

/** Routes [source] through [StreamProxy] with [headers]. */
internal fun proxyUrl(source: String, headers: Map<String, String>, expiredOk: Boolean): String =
    StreamProxy.wrap(source, headers, expiredOk)
