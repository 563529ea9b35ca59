/*
 * Implements PlaybackEngine over a libVLC MediaPlayer built on the shared Vlc.lib. open turns an
 * OpenRequest into Media options and hands the load to VlcThread. Every later command also goes
 * through VlcThread. libVLC events are forwarded to listener, and some are reposted to the main
 * looper. The opening flag spans the background load, so track reads and reallyEnded don't touch
 * the player mid-load. attach and detach bind a VLCVideoLayout, and release unhooks the listener
 * and views before stopping and freeing the player on VlcThread.
 */
package io.github.zenvevio.cloudstream.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import io.github.zenvevio.cloudstream.Settings
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/// libVLC engine. Player commands route through VlcThread.
class VlcEngine : PlaybackEngine {
    private val main = Handler(Looper.getMainLooper())
    // Built on the shared libVLC instance from Vlc.
    private val player = MediaPlayer(Vlc.lib)
    private var layout: VLCVideoLayout? = null
    /**
     * Remembered so attach can reapply the scale when a new layout is bound.
     */
    private var zoom = Zoom.FIT

    override val kind = EngineKind.VLC
    override var listener: PlaybackEngine.Listener? = null
    override val view: View? get() = layout
    /**
     * Volatile because VlcThread clears it in open's finally while other threads read it.
     */
    @Volatile override var opening = false
        private set

    init {
        player.setEventListener { e ->
            // Events arrive on libVLC's thread; end, error and video size are posted to main.
            val l = listener ?: return@setEventListener
            when (e.type) {
                MediaPlayer.Event.Playing -> {
                    l.onPlaying()
                    // Report the picture size ~1.5s in, off the main thread:
                    // getCurrentVideoTrack is a libVLC call.
                    main.postDelayed({
                        VlcThread.run {
                            runCatching {
                                player.currentVideoTrack?.let { t ->
                                    main.post { listener?.onVideoSize(t.width, t.height) }
                                }
                            }
                        }
                    }, 1500)
                }
                MediaPlayer.Event.Paused -> l.onPaused()
                // Reports true while below 100 percent and false once buffering reaches 100.
                MediaPlayer.Event.Buffering -> l.onBuffering(e.buffering < 100f)
                MediaPlayer.Event.LengthChanged -> l.onLength(e.lengthChanged)
                MediaPlayer.Event.TimeChanged -> l.onTime(e.timeChanged)
                // Reads listener again inside the post, so an event queued before release finds
                // null.
                MediaPlayer.Event.EndReached -> main.post { listener?.onEnded() }
                MediaPlayer.Event.EncounteredError -> main.post { listener?.onError(null) }
            }
        }
    }

    override fun open(r: OpenRequest) {
        val media = Media(Vlc.lib, Uri.parse(r.url))
        media.setHWDecoderEnabled(!r.softwareDecode, false)
        // Source headers for DIRECT playback only (the localhost proxy already carries them).
        if (!r.proxied) {
            // The header key is matched ignoring case. Without one, a fixed desktop browser string
            // is sent.
            media.addOption(":http-user-agent=" + (r.headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
                ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36"))
            r.headers.entries.firstOrNull { it.key.equals("Referer", true) }
                ?.let { media.addOption(":http-referrer=" + it.value) }
        }
        // Resume starts here via :start-time, in seconds.
        if (r.startMs > 0) media.addOption(":start-time=" + r.startMs / 1000.0)
        // Buffering: start-up cache, adaptive buffer-ahead cap, and the prefetch RAM allocation.
        media.addOption(":network-caching=" + r.startBufferMs)
        if (r.live) media.addOption(":adaptive-logic=highest") // always the highest representation for live
        media.addOption(":adaptive-maxbuffer=" + r.bufferAheadMs)
        // Multiplies by 1024, so a bufferMemoryMb of 64 gives 65536.
        media.addOption(":prefetch-buffer-size=" + r.bufferMemoryMb * 1024)
        // Audio leveling: dynamic-range compressor; threshold, ratio and makeup gain follow
        // the leveling strength.
        if (r.levelAudio) {
            media.addOption(":audio-filter=compressor")
            // Destructures the triple from AudioLeveling.vlc for the current strength setting.
            val (threshold, ratio, makeupGain) = AudioLeveling.vlc(Settings.levelStrength)
            // Each entry becomes an option such as ":compressor-knee=4".
            for (p in listOf(
                "rms-peak=0.2", "attack=25", "release=150",
                "threshold=" + threshold, "ratio=" + ratio, "knee=4",
                "makeup-gain=" + makeupGain,
            )) media.addOption(":compressor-" + p)
        }
        zoom = r.zoom
        // The load runs on VlcThread; opening=true gates the track accessors until it is done.
        opening = true
        VlcThread.run {
            // Digital passthrough; a failure here is ignored.
            runCatching { player.setAudioDigitalOutputEnabled(r.passthrough) }
            try {
                player.media = media
                // The local Media reference is released once it has been handed to the player.
                media.release()
                player.play()
                // Volume, rate and scale are applied after play, on the same thread as the load.
                player.setVolume(r.volume)
                player.rate = r.rate
                player.setVideoScale(r.zoom.scale)
            } finally { opening = false }
        }
    }

    override fun play() { VlcThread.run { player.play() } }
    override fun pause() { VlcThread.run { player.pause() } }
    override fun seekTo(ms: Long) { VlcThread.run { player.setTime(ms) } }
    override fun setRate(rate: Float) { VlcThread.run { player.rate = rate } }
    override fun setVolume(percent: Int) { VlcThread.run { player.setVolume(percent) } }
    override fun setZoom(z: Zoom) {
        zoom = z
        VlcThread.run { player.setVideoScale(z.scale) }
    }

    override fun setDelays(audioMs: Long, subtitleMs: Long) {
        // Converts milliseconds to the microseconds libVLC uses, so 250 ms becomes 250 000.
        val au = audioMs * 1000L; val su = subtitleMs * 1000L
        VlcThread.run {
            // Only values that differ from the player's current delays are written.
            if (player.spuDelay != su) player.setSpuDelay(su)
            if (player.audioDelay != au) player.setAudioDelay(au)
        }
    }

    // Track reads during a background load return empty instead of crossing the thread.
    override fun audioTracks(): List<TrackInfo> =
        if (opening) emptyList() else player.audioTracks?.map { TrackInfo(it.id, it.name) } ?: emptyList()
    /**
     * Returns -1 while opening, the same as the empty lists from the other accessors.
     */
    override fun audioTrack(): Int = if (opening) -1 else player.audioTrack
    override fun setAudio(id: Int) { VlcThread.run { player.setAudioTrack(id) } }
    override fun subtitleTracks(): List<TrackInfo> =
        if (opening) emptyList() else player.spuTracks?.map { TrackInfo(it.id, it.name) } ?: emptyList()
    override fun subtitleTrack(): Int = if (opening) -1 else player.spuTrack
    override fun setSubtitle(id: Int) { VlcThread.run { player.setSpuTrack(id) } }
    override fun addSubtitle(uri: Uri) { VlcThread.run { player.addSlave(0, uri, true) } }

    /**
     * Returns false during a load, so only an Ended state read outside opening counts.
     */
    override fun reallyEnded(): Boolean = !opening && player.playerState == IMedia.State.Ended

    override fun createView(context: Context): View = VLCVideoLayout(context)

    override fun attach(view: View, hdr: Boolean) {
        // Any view that is not a VLCVideoLayout is ignored.
        val vl = view as? VLCVideoLayout ?: return
        // Detaches the previous layout before switching, so the player is bound to one layout at a
        // time.
        if (layout != null) player.detachViews()
        layout = vl
        // TextureView mode except for HDR, so the control overlay composes above the video
        // like any other view.
        player.attachViews(vl, null, true, !hdr)
        // The scale is read on the caller's thread before the job is queued.
        val scale = zoom.scale
        VlcThread.run { player.setVideoScale(scale) }
    }

    override fun detach(view: View) {
        // Only the current layout - a stale call from an old layout's lifecycle must not
        // detach the new one's SurfaceTexture.
        if (view == layout) {
            player.detachViews()
            layout = null
        }
    }

    override fun release() {
        // listener is cleared first, so events already posted to main find null and do nothing.
        listener = null
        player.setEventListener(null)
        if (layout != null) {
            player.detachViews()
            layout = null
        }
        // Fire and forget, on the command thread.
        VlcThread.run {
            player.stop()
            player.release()
        }
    }
}
