/*
 * Extends Media3's default renderers factory so that, when the player asks it for audio renderers,
 * the shared out list ends with an FFmpeg-based decoder renderer. ExoPlayer tries renderers in
 * list order, so the FFmpeg one is used only for audio formats that the platform codec renderers
 * before it cannot handle.
 */
package io.github.zenvevio.cloudstream.player

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import io.github.dordatec.nextlib.media3ext.ffdecoder.FfmpegAudioRenderer
import io.github.dordatec.nextlib.media3ext.ffdecoder.FfmpegLibrary

/**
 * Renderers factory that adds an FFmpeg audio renderer after the default audio renderers,
 * but only when the FFmpeg library is available.
 */
@UnstableApi
internal class WithFfmpegAudio(context: Context) : DefaultRenderersFactory(context) {
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        // Runs first so out already holds the default audio renderers before anything is appended.
        super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, audioSink, eventHandler, eventListener, out)
        // Any failure is only logged, so the default audio renderers keep working.
        try {
            if (FfmpegLibrary.isAvailable()) {
                // Reuses the same sink, handler and listener as the default renderers, so audio
                // output and events follow one path.
                out.add(FfmpegAudioRenderer(eventHandler, eventListener, audioSink))
            }
        } catch (t: Throwable) {
            // Catches Throwable rather than Exception, so Errors are logged here too instead of
            // ending renderer setup.
            Log.w("StreamGoat", "FFmpeg audio decoders unavailable", t)
        }
    }
}
