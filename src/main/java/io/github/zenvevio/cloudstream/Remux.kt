/*
 * Rebuilds a video as MP4 by copying compressed samples from one or two MediaExtractor sources
 * into a MediaMuxer without decoding. mux registers the output tracks in a map keyed by extractor
 * and input track, starts the muxer, then keeps writing whichever pending sample has the smallest
 * timestamp until every source runs out. Timestamps that jump far backwards are shifted forward
 * per output track, and cleanup always releases the muxer and both extractors.
 */
package io.github.zenvevio.cloudstream

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * Copies the video's tracks into a new MP4 without re-encoding. When a
 * readable, non-empty [audio] file is given, its first audio track takes
 * the place of the video's own audio tracks.
 */
object Remux {

    fun mux(video: File, audio: File?, out: File): Boolean {
        var extractor: MediaExtractor? = null
        var audioExtractor: MediaExtractor? = null
        var muxer: MediaMuxer? = null
        var started = false

        return try {
            extractor = MediaExtractor().apply { setDataSource(video.path) }

            // An audio file that can't be opened is ignored; the video's own audio is kept then.
            audioExtractor = audio?.takeIf { it.isFile && it.length() > 0 }
                ?.let { runCatching { MediaExtractor().apply { setDataSource(it.path) } }.getOrNull() }
            // Index of the first track in the separate file whose MIME type starts with "audio/";
            // it is null when there is no such track or no file was opened, and then the video's
            // own audio is kept.
            val opusTrack = audioExtractor?.let { ex ->
                (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/") }
            }

            muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Maps each selected source track to the index the muxer gave it, so the copy loop can
            // route samples.
            val outIndex = HashMap<Pair<MediaExtractor, Int>, Int>()
            var hasVideo = false
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME).orEmpty()
                // Takes the video, plus the video's own audio only when no
                // separate audio track is used.
                val keep = mime.startsWith("video/") || (mime.startsWith("audio/") && opusTrack == null)
                if (keep) {
                    extractor.selectTrack(i)
                    outIndex[extractor to i] = muxer.addTrack(fmt)
                    if (mime.startsWith("video/")) hasVideo = true
                }
            }
            if (audioExtractor != null && opusTrack != null) {
                audioExtractor.selectTrack(opusTrack)
                outIndex[audioExtractor to opusTrack] = muxer.addTrack(audioExtractor.getTrackFormat(opusTrack))
            }
            // Without a video track nothing is written: false is returned before start, and the
            // finally block still releases everything.
            if (!hasVideo) {
                return false
            }
            muxer.start()
            started = true

            val buf = ByteBuffer.allocateDirect(8 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            // Per output track: offset added to the input timestamps, and the
            // latest timestamp written so far.
            val shiftUs = HashMap<Int, Long>()
            val lastUs = HashMap<Int, Long>()
            val active = listOfNotNull(extractor, audioExtractor)
                .filter { ex -> outIndex.keys.any { it.first === ex } }
                .toMutableList()
            while (active.isNotEmpty()) {
                // Interleave by input timestamp; finished extractors sort last.
                val ex = active.minBy { sampleTimeOrMax(it) }
                val track = ex.sampleTrackIndex
                if (track < 0) { active.remove(ex); continue }
                val outTrack = outIndex[ex to track]
                if (outTrack != null) {
                    buf.clear()
                    val size = ex.readSampleData(buf, 0)
                    if (size < 0) { active.remove(ex); continue }
                    var timeUs = ex.sampleTime + (shiftUs[outTrack] ?: 0L)
                    val last = lastUs[outTrack]
                    // A jump back of more than 2 s: shift the rest of the track
                    // so it continues 40 ms after the latest sample.
                    if (last != null && timeUs < last - 2_000_000) {
                        // Example: the last written time is 10,000,000 µs and the next sample
                        // reads 1,000,000 with no shift. That is below 8,000,000, so the shift
                        // becomes 9,040,000 and the sample lands at 10,040,000; a later input of
                        // 1,033,000 then becomes 10,073,000.
                        shiftUs[outTrack] = (shiftUs[outTrack] ?: 0L) + (last - timeUs) + 40_000
                        timeUs = 40_000 + last
                    }
                    // Smaller backward steps, such as reordered frames, never lower the stored
                    // maximum, so the 2 s check always compares against the furthest point
                    // reached.
                    lastUs[outTrack] = maxOf(last ?: timeUs, timeUs)
                    val flags = if ((ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    info.set(0, size, timeUs.coerceAtLeast(0L), flags)
                    muxer.writeSampleData(outTrack, buf, info)
                }
                // Samples without a mapped output are skipped but still stepped past, and an
                // extractor leaves the loop once it has no more samples.
                if (!ex.advance()) active.remove(ex)
            }

            muxer.stop()
            // Already stopped; cleanup only releases.
            started = false
            true
        } catch (t: Throwable) {
            Log.w("remux", "Couldn't rebuild ${video.name}: $t")
            out.delete()
            false
        } finally {
            closeQuietly(muxer, extractor, audioExtractor, started)
        }
    }

    /**
     * An extractor at end of stream reports a negative sampleTime; mapping it to the largest key
     * lets minBy prefer sources that still have samples.
     */
    private fun sampleTimeOrMax(ex: MediaExtractor): Long =
        ex.sampleTime.takeIf { it >= 0 } ?: Long.MAX_VALUE

    private fun closeQuietly(muxer: MediaMuxer?, a: MediaExtractor?, b: MediaExtractor?, started: Boolean) {
        // Stop runs only for a muxer that was started and not yet stopped; each call is wrapped so
        // that one failure doesn't skip the other releases.
        runCatching { if (started) muxer?.stop() }
        runCatching { muxer?.release() }
        a?.let { runCatching { it.release() } }
        b?.let { runCatching { it.release() } }
    }
}
