// Plain stand-in for the nextlib FFmpeg audio renderer: without the native decoder it supports no format, so the player never picks it.
package io.github.dordatec.nextlib.media3ext.ffdecoder

import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.BaseRenderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink

@UnstableApi
class FfmpegAudioRenderer(
    @Suppress("UNUSED_PARAMETER") eventHandler: Handler?,
    @Suppress("UNUSED_PARAMETER") eventListener: AudioRendererEventListener?,
    @Suppress("UNUSED_PARAMETER") audioSink: AudioSink,
) : BaseRenderer(C.TRACK_TYPE_AUDIO) {
    override fun getName() = "FfmpegAudioRenderer"

    override fun supportsFormat(format: Format) = RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE)

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {}

    override fun isReady() = false

    override fun isEnded() = true
}
