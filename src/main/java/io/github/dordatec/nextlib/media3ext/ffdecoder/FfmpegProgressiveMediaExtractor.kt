/*
 * Runs FFmpeg's native demuxer as a Media3 progressive extractor. init opens a native handle, and
 * each read call lets native code pull input through readInput and seekInput, then report results
 * through onTrack, onVideoFormat, onFont, onTracksEnded and onSample. These callbacks build
 * Formats, register TrackOutputs and push samples, keeping per-stream state in maps keyed by the
 * native stream index, so onTrack must run before a stream's video format update or samples. Seeks
 * are only recorded and are applied at the start of the next read, and release frees the handle
 * and clears all state.
 */
package io.github.dordatec.nextlib.media3ext.ffdecoder

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.common.util.CodecSpecificDataUtil
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.container.OpusUtil
import androidx.media3.exoplayer.source.ProgressiveMediaExtractor
import androidx.media3.extractor.AvcConfig
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.HevcConfig
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.metadata.id3.BinaryFrame
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.SubtitleTranscodingExtractorOutput
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.util.Locale

@OptIn(UnstableApi::class)
internal class FfmpegProgressiveMediaExtractor(
    private val source: ReopeningDataSource,
) : ProgressiveMediaExtractor {

    /**
     * Per-stream state keyed by native stream index: tracks decides which samples are forwarded,
     * formats lets onVideoFormat rebuild a published format, and nalLengths marks streams whose
     * samples are rewritten to Annex B.
     */
    private val tracks = mutableMapOf<Int, TrackOutput>()
    private val formats = mutableMapOf<Int, Format>()
    private val nalLengths = mutableMapOf<Int, Int>()
    private val mimes = mutableMapOf<Int, String>()
    /**
     * Font attachments gathered so far; they are attached as metadata only to tracks announced
     * after they arrive.
     */
    private val fonts = mutableListOf<ByteArray>()
    private lateinit var output: ExtractorOutput
    private lateinit var reader: DataReader
    /**
     * Zero means no native demuxer is open; init opens one only in that state and release resets
     * it.
     */
    private var handle = 0L
    private var started = false
    private var pendingSeekUs: Long? = null
    private var inputError: IOException? = null

    override fun init(
        dataReader: DataReader,
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
        position: Long,
        length: Long,
        output: ExtractorOutput,
    ) {
        reader = dataReader
        val delegate = DefaultSubtitleParserFactory()
        // Subtitle formats are transcoded by the default parsers, except MIME types for which
        // usesNativeSubtitles holds, which reach the real output unchanged.
        this.output = SubtitleTranscodingExtractorOutput(
            output,
            object : SubtitleParser.Factory by delegate {
                override fun supportsFormat(format: Format) = format.sampleMimeType.usesNativeSubtitles().not() &&
                    delegate.supportsFormat(format)
            },
        )
        // A handle left from an earlier init is reused, so calling init again without release does
        // not reopen the native demuxer.
        if (handle == 0L) {
            if (!FfmpegLibrary.isAvailable()) throw IOException("FFmpeg extraction library unavailable")
            inputError = null
            handle = try {
                nativeOpen()
            } catch (error: IOException) {
                if (error === inputError) throw error
                throw ParserException.createForMalformedContainer("FFmpeg could not probe media", error)
            }
            check(handle != 0L) { throw ParserException.createForMalformedContainer("FFmpeg could not open media", null) }
        }
    }

    @Suppress("RedundantOverride")
    override fun disableSeekingOnMp3Streams() = Unit

    override fun read(positionHolder: PositionHolder): Int {
        started = true
        inputError = null
        val hasSample = try {
            // The pending seek runs here, on the loading thread, just before the next native read,
            // and is cleared so it runs only once.
            pendingSeekUs?.also { nativeSeek(handle, it); pendingSeekUs = null }
            nativeRead(handle)
        } catch (error: IOException) {
            if (error === inputError) throw error
            throw ParserException.createForMalformedContainer("FFmpeg extraction failed", error)
        }
        return if (hasSample) Extractor.RESULT_CONTINUE else Extractor.RESULT_END_OF_INPUT
    }

    override fun seek(position: Long, seekTimeUs: Long) {
        // A seek to time zero before the first read is dropped, since nothing has been read yet;
        // any other seek is stored for the next read.
        pendingSeekUs = seekTimeUs.takeIf { started || it != 0L }
    }
    override fun getCurrentInputPosition() = source.position

    override fun release() {
        if (handle != 0L) nativeRelease(handle)
        handle = 0L
        tracks.clear(); formats.clear(); fonts.clear(); mimes.clear(); nalLengths.clear(); started = false; pendingSeekUs = null
    }

    override fun getUnderlyingImplementationName() = "NextLib FFmpeg"

    // Invoked from native code to pull input bytes.
    @Suppress("unused")
    private fun readInput(bytes: ByteArray, size: Int): Int {
        // Checking interruption before each pull lets a cancelled load stop the native read with
        // an InterruptedIOException.
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
        return try {
            reader.read(bytes, 0, size)
        } catch (error: IOException) {
            inputError = error
            throw error
        }
    }

    // Invoked from native code; a position of -1 asks for the total input length.
    @Suppress("unused")
    private fun seekInput(position: Long): Long {
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
        // Example: a request with position -1 returns source.length instead of moving the source.
        return try {
            if (position == -1L) source.length else source.seek(position)
        } catch (error: IOException) {
            inputError = error
            throw error
        }
    }

    @Suppress("LongParameterList", "unused")
    private fun onTrack(
        index: Int,
        mime: String,
        width: Int,
        height: Int,
        channels: Int,
        sampleRate: Int,
        pcmEncoding: Int,
        selectionFlags: Int,
        extra: ByteArray,
        language: String?,
    ) {
        // Non-empty extra data is used unchanged as initialization data unless a codec branch
        // below replaces it.
        var init = extra.takeIf { it.isNotEmpty() }?.let { listOf(it) }.orEmpty()
        val format = Format.Builder().setId(index.toString()).setSampleMimeType(mime).setLanguage(language).setSelectionFlags(selectionFlags)
        // H.264 or H.265 extra data starting with byte 1 is parsed as a configuration record; the
        // stored NAL length size later makes onSample rewrite samples with annexB.
        if ((mime == MimeTypes.VIDEO_H264 || mime == MimeTypes.VIDEO_H265) && extra.firstOrNull() == 1.toByte()) {
            if (mime == MimeTypes.VIDEO_H264) {
                val config = AvcConfig.parse(ParsableByteArray(extra))
                init = config.initializationData
                nalLengths[index] = config.nalUnitLengthFieldLength
                format.setCodecs(config.codecs).setPixelWidthHeightRatio(config.pixelWidthHeightRatio)
            } else {
                val config = HevcConfig.parse(ParsableByteArray(extra))
                init = config.initializationData.orEmpty()
                nalLengths[index] = config.nalUnitLengthFieldLength
                format.setCodecs(config.codecs)
            }
        } else if (mime == MimeTypes.VIDEO_H264 && extra.isNotEmpty()) {
            // Other H.264 extra data is split into NAL units, falling back to the whole blob when
            // splitting yields null.
            init = CodecSpecificDataUtil.splitNalUnits(extra)?.toList() ?: listOf(extra)
        }
        mimes[index] = mime
        // SSA tracks get an empty first entry with the extra data as the second entry.
        if (mime == "text/x-ssa") init = listOf(ByteArray(0), extra)
        if (fonts.isNotEmpty()) format.setMetadata(Metadata(*fonts.map { BinaryFrame("nextlib/matroska-font", it) }.toTypedArray()))
        when (mime) {
            MimeTypes.AUDIO_VORBIS -> init = vorbisInitialization(extra)
            MimeTypes.AUDIO_ALAC -> {
                // Fewer than 36 bytes is rejected; otherwise the last 24 bytes become the
                // initialization data.
                if (extra.size < 36) throw IOException("Truncated ALAC configuration")
                init = listOf(extra.copyOfRange(extra.size - 24, extra.size))
            }
            MimeTypes.AUDIO_FLAC -> {
                // Only exactly 34 bytes are accepted, and they are appended after an 8-byte
                // prefix.
                if (extra.size != 34) throw IOException("Invalid FLAC STREAMINFO")
                init = listOf(byteArrayOf(0x66, 0x4C, 0x61, 0x43, 0x80.toByte(), 0, 0, 34) + extra)
            }
            MimeTypes.AUDIO_OPUS -> {
                if (extra.size < 19) throw IOException("Truncated Opus header")
                init = OpusUtil.buildInitializationData(extra)
            }
        }
        if (pcmEncoding != Format.NO_VALUE) format.setPcmEncoding(pcmEncoding)
        // Anything that is neither video nor audio is handled as text.
        val type = when {
            MimeTypes.isVideo(mime) -> C.TRACK_TYPE_VIDEO
            MimeTypes.isAudio(mime) -> C.TRACK_TYPE_AUDIO
            else -> C.TRACK_TYPE_TEXT
        }
        // Channel count and sample rate are set only for audio, width and height only for video;
        // text tracks get neither.
        if (type == C.TRACK_TYPE_AUDIO) format.setChannelCount(channels).setSampleRate(sampleRate) else if (type == C.TRACK_TYPE_VIDEO) format.setWidth(width).setHeight(height)
        val built = format.setInitializationData(init).build()
        formats[index] = built
        // Storing the TrackOutput is what allows onSample to forward this stream's samples.
        output.track(index, type).also {
            it.format(built)
            tracks[index] = it
        }
    }

    @Suppress("unused")
    private fun onVideoFormat(index: Int, rotation: Int, ratio: Float, primaries: Int, range: Int, transfer: Int) {
        // Fails with IllegalStateException if onTrack has not yet run for this index.
        val builder = checkNotNull(formats[index]).buildUpon().setRotationDegrees(rotation)
        // A ratio of zero or less keeps the ratio already set, for example from an H.264
        // configuration record.
        if (ratio > 0f) builder.setPixelWidthHeightRatio(ratio)
        builder.setColorInfo(
            ColorInfo.Builder()
                .setColorSpace(ColorInfo.isoColorPrimariesToColorSpace(primaries))
                .setColorRange(
                    when (range) {
                        1 -> C.COLOR_RANGE_LIMITED
                        2 -> C.COLOR_RANGE_FULL
                        else -> Format.NO_VALUE
                    },
                )
                .setColorTransfer(ColorInfo.isoTransferCharacteristicsToColorTransfer(transfer))
                .build(),
        )
        // The updated format is stored again so a later call builds on it.
        tracks[index]?.also { it.format(builder.build().also { format -> formats[index] = format }) }
    }
    @Suppress("unused")
    private fun onTracksEnded(durationUs: Long, seekable: Boolean) {
        // No registered tracks is treated as an unsupported container, so endTracks is never
        // reached with nothing to play.
        if (tracks.isEmpty()) throw ParserException.createForUnsupportedContainerFeature("No supported FFmpeg tracks")
        output.endTracks()
        output.seekMap(object : SeekMap {
            // An unknown duration disables seeking even when native code reports the input as
            // seekable.
            override fun isSeekable() = seekable && durationUs != C.TIME_UNSET
            override fun getDurationUs() = durationUs
            // Every seek point has position zero because seeking is done by time on the native
            // side; only the time matters.
            override fun getSeekPoints(timeUs: Long) = SeekMap.SeekPoints(SeekPoint(timeUs, 0))
        })
    }

    // Keeps TrueType, OpenType and font collection attachments within count and size limits.
    @Suppress("unused")
    private fun onFont(bytes: ByteArray) {
        // Example: with 31 MiB already stored, a 2 MiB font is dropped because the total would
        // exceed 32 MiB; the 64-font limit and 4-byte to 16 MiB size range apply too.
        if (fonts.size < 64 && bytes.size in 4..16_777_216 &&
            fonts.sumOf(ByteArray::size) + bytes.size <= 32 * 1024 * 1024 &&
            ByteBuffer.wrap(bytes).int in listOf(0x00_01_00_00, 0x4F_54_54_4F, 0x74_72_75_65, 0x74_74_63_66)
        ) fonts += bytes
    }

    // Subtitle samples are wrapped as SSA dialogue lines or SubRip cues; length-prefixed NAL units become Annex B.
    @Suppress("unused")
    private fun onSample(index: Int, timeUs: Long, durationUs: Long, flags: Int, bytes: ByteArray) {
        // Samples from streams without a registered track are ignored.
        val track = tracks[index] ?: return
        val sample = when (mimes[index]) {
            "text/x-ssa" -> "Dialogue: 0:00:00.00,${subtitleTime(durationUs, true)},".toByteArray() + bytes
            MimeTypes.APPLICATION_SUBRIP -> "1\n00:00:00,000 --> ${subtitleTime(durationUs, false)}\n${bytes.toString(Charsets.UTF_8)}\n".toByteArray()
            else -> nalLengths[index]?.let { annexB(bytes, it) } ?: bytes
        }
        // The whole sample is written in one call and committed with offset zero and no encryption
        // data.
        track.sampleData(ParsableByteArray(sample), sample.size)
        track.sampleMetadata(timeUs, flags, sample.size, 0, null)
    }
    private fun subtitleTime(timeUs: Long, ass: Boolean): String {
        // Negative times count as zero; microseconds become whole milliseconds. Example:
        // 3_725_678_000 us gives 3_725_678 ms, hour 1, minute 62 (shown as 02), second 5, so SSA
        // prints 1:02:05.67 and SubRip prints 01:02:05,678.
        val total = timeUs.coerceAtLeast(0) / 1_000; val hour = total / 3_600_000; val minute = total / 60_000
        return if (ass) "%d:%02d:%02d.%02d".format(Locale.ROOT, hour, minute % 60, total / 1000 % 60, total % 1000 / 10)
        else "%02d:%02d:%02d,%03d".format(Locale.ROOT, hour, minute % 60, total / 1000 % 60, total % 1000)
    }

    private external fun nativeOpen(): Long
    private external fun nativeRead(handle: Long): Boolean
    private external fun nativeSeek(handle: Long, timeUs: Long)
    private external fun nativeRelease(handle: Long)
}
