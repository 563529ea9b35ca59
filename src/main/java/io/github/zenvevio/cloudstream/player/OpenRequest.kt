package io.github.zenvevio.cloudstream.player

import android.net.Uri

/**
 * Everything needed to open one stream, carried as a single value object.
 */
data class OpenRequest(
    val url: String,
    val original: String,
    val headers: Map<String, String>,
    val proxied: Boolean,
    val startMs: Long,
    // Stream format flags.
    val hls: Boolean,
    val dash: Boolean,
    // Decoder + audio.
    val softwareDecode: Boolean,
    val bufferAheadMs: Int,
    val startBufferMs: Int,
    val bufferMemoryMb: Int,
    val levelAudio: Boolean,
    val passthrough: Boolean,
    // Playback defaults.
    val volume: Int,
    val rate: Float,
    val zoom: Zoom,
    val hdrSurface: Boolean,
    // External subtitle tracks.
    val subtitles: List<android.net.Uri> = emptyList(),
    // True for a live stream.
    val live: Boolean = false,
    // DRM license, when the source needs one.
    val drm: Drm? = null,
    // Separate audio sources, each with its own request headers.
    val audioFiles: List<Pair<String, Map<String, String>>> = emptyList(),
)
