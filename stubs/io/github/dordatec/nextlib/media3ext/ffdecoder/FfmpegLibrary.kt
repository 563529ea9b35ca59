// Plain stand-in for the nextlib FFmpeg decoder's library loader: the native FFmpeg code can't load on the JVM, so it is never available.
package io.github.dordatec.nextlib.media3ext.ffdecoder

object FfmpegLibrary {
    @JvmStatic
    fun isAvailable(): Boolean = false
}

/** Whether subtitles of this MIME type are drawn by the native library; without it, by none. */
internal fun String?.usesNativeSubtitles(): Boolean = false
