package io.github.zenvevio.cloudstream.player

import android.content.Context
import android.net.Uri
import android.view.View

/**
 * The player abstraction.
 *
 * Track ids are engine-native.
 */
interface PlaybackEngine {
    interface Listener {
        fun onPlaying()
        fun onPaused()
        fun onEnded()
        fun onBuffering(buffering: Boolean)
        fun onTime(ms: Long)
        fun onLength(ms: Long)
        fun onVideoSize(width: Int, height: Int)
        fun onError(message: String?)
    }

    val kind: EngineKind
    /** The Android view to embed. */
    val view: View?
    var listener: Listener?

    fun createView(context: Context): View
    fun open(r: OpenRequest)
    fun play()
    fun pause()
    fun seekTo(ms: Long)
    fun release()

    /** Re-point the engine at a new surface. */
    fun attach(view: View, hdr: Boolean)
    fun detach(view: View)

    /**
     * Takes a percentage, the same unit as OpenRequest.volume.
     */
    fun setVolume(percent: Int)
    fun setRate(rate: Float)
    fun setZoom(z: Zoom)
    /** A/V delays in ms. */
    fun setDelays(audioMs: Long, subtitleMs: Long)

    /**
     * Track ids are engine-native, so ids from these lists, audioTrack() and subtitleTrack() only
     * mean something to this engine and must not be reused after switching engines.
     */
    fun audioTracks(): List<TrackInfo>
    fun subtitleTracks(): List<TrackInfo>
    fun audioTrack(): Int
    fun subtitleTrack(): Int
    fun setAudio(id: Int)
    fun setSubtitle(id: Int)

    /** True when playback genuinely reached the end. */
    fun reallyEnded(): Boolean

    /** Loading state. */
    val opening: Boolean

    /** Attach an external subtitle. */
    fun addSubtitle(uri: Uri)
}
