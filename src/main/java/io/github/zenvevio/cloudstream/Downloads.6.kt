/*
 * Builds HLS playlists for a download and answers requests for the pieces they list, preferring
 * bytes already on disk over network fetches. hlsPlaylist turns the init name and segment list
 * from hlsSource into playlist text. hlsPiece resolves a piece name to bytes by checking the parts
 * directory first, then a joined file recorded in joined, and finally fetching through fetch or
 * segmentBytes. The hlsKeys map is passed to every segmentBytes call, so whatever it holds is
 * shared across pieces and downloads.
 */
package io.github.zenvevio.cloudstream

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/**
 * Keeps downloads and serves them as HLS: generated playlists and the pieces
 * they reference.
 */
object Downloads {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** A downloaded file split into pieces by their start offsets, after an init segment of [initLength] bytes. */
    private class Joined(val file: File, val initLength: Int, val starts: LongArray)
    /**
     * Keyed by download id. When an entry exists, piece i spans starts[i] up to starts[i+1], so
     * starts holds one more offset than there are pieces.
     */
    private val joined = ConcurrentHashMap<String, Joined>()

    private val hlsKeys = ConcurrentHashMap<String, ByteArray>()

    /**
     * A generated HLS playlist over the pieces of a download. `index.m3u8`
     * becomes a master playlist pointing at `video.m3u8` and `audio.m3u8`
     * when the stream has a separate audio track; `audio.m3u8` lists the audio
     * pieces and any other name the video pieces. Null when there is no
     * source or it has no segments.
     */
    internal fun hlsPlaylist(id: String, name: String): String? {
        // The master playlist is returned only for index.m3u8 and only when the audio source has
        // segments. Otherwise index.m3u8 falls through and lists the video pieces directly.
        if (hlsSource(id, audio = true)?.second?.isNotEmpty() == true && name == "index.m3u8") {
            return "#EXTM3U\n" +
                "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Audio\",DEFAULT=YES,AUTOSELECT=YES,URI=\"audio.m3u8\"\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=3000000,AUDIO=\"a\"\n" +
                "video.m3u8\n"
        }
        // Any name other than audio.m3u8, including video.m3u8, lists the video pieces without a
        // prefix.
        val audio = name == "audio.m3u8"
        val prefix = if (audio) "a" else ""
        val (initName, segments) = hlsSource(id, audio) ?: return null
        if (segments.isEmpty()) return null
        return buildString {
            // fMP4 pieces (with an #EXT-X-MAP init segment) are announced with
            // a newer playlist version than plain TS pieces.
            appendLine("#EXTM3U")
            appendLine("#EXT-X-VERSION:${if (initName != null) 7 else 3}")
            // The target duration is the longest segment rounded up, with a minimum of 1. Segments
            // of 4.2 and 6.01 seconds give 7, and all-zero durations give 1.
            appendLine("#EXT-X-TARGETDURATION:${
                kotlin.math.ceil(segments.maxOf { it.duration }.coerceAtLeast(1.0)).toInt()}")
            appendLine("#EXT-X-PLAYLIST-TYPE:VOD")
            appendLine("#EXT-X-MEDIA-SEQUENCE:0")
            if (initName != null) appendLine("#EXT-X-MAP:URI=\"${prefix}init.mp4\"")
            segments.forEachIndexed { i, s ->
                appendLine("#EXTINF:${s.duration},")
                appendLine("${prefix}piece-$i.${if (initName != null) "m4s" else "ts"}")
            }
            appendLine("#EXT-X-ENDLIST")
        }
    }

    /** One piece referenced by [hlsPlaylist]: read from the downloaded parts
     *  or the joined file when present, otherwise fetched on demand. Null when
     *  it cannot be found or fetched. */
    internal fun hlsPiece(id: String, name: String): ByteArray? {
        val item = byId(id) ?: return null
        val dir = File("${item.file}.parts")
        // Names starting with a address the audio track: ainit is its init segment, and a followed
        // by a number is a piece.
        if (name.startsWith("a")) {
            val (initName, segments) = hlsSource(id, audio = true) ?: return null
            if (name == "ainit") {
                File(dir, "ainit").takeIf { it.isFile }?.let {
                    // A read failure falls through to fetching instead of failing the request.
                    runCatching { return it.readBytes() }
                }
                val url = initName ?: return null
                // runBlocking holds the calling thread until the fetch finishes. Any exception
                // becomes null.
                return runCatching { runBlocking { fetch(url, item.headers, null) } }
                    .getOrNull()
            }
            val index = name.removePrefix("a").toIntOrNull() ?: return null
            // Stored parts use five-digit zero padding, so audio piece 7 is read from a00007.
            File(dir, "a%05d".format(index)).takeIf { it.isFile }?.let {
                runCatching { return it.readBytes() }
            }
            val seg = segments.getOrNull(index) ?: return null
            return runCatching {
                runBlocking { segmentBytes(seg, item.headers, hlsKeys) }
            }.getOrNull()
        }
        val direct = joined[id]
        if (name == "init") {
            File(dir, "init").takeIf { it.isFile }?.let {
                runCatching { return it.readBytes() }
            }
            // The joined file's first initLength bytes hold the init segment.
            if (direct != null && direct.initLength > 0)
                return readAt(direct.file, 0, direct.initLength)
            val url = hlsSource(id)?.first ?: return null
            return runCatching { runBlocking { fetch(url, item.headers, null) } }
                .getOrNull()
        }
        val index = name.toIntOrNull() ?: return null
        File(dir, "%05d".format(index)).takeIf { it.isFile }?.let {
            runCatching { return it.readBytes() }
        }
        // With starts of [100, 600, 900], the file covers pieces 0 and 1. Index 1 reads 300 bytes
        // from offset 600, while index 2 fails the check and is fetched instead.
        if (direct != null && index + 1 < direct.starts.size) {
            return readAt(
                direct.file,
                direct.starts[index],
                (direct.starts[index + 1] - direct.starts[index]).toInt()
            )
        }
        val seg = hlsSource(id)?.second?.getOrNull(index) ?: return null
        return runCatching { runBlocking { segmentBytes(seg, item.headers, hlsKeys) } }
            .getOrNull()
    }

    /**
     * Returns null when the file is missing or shorter than at plus length, because readFully
     * throws at end of file.
     */
    private fun readAt(file: File, at: Long, length: Int): ByteArray? = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            val buffer = ByteArray(length)
            raf.seek(at)
            raf.readFully(buffer)
            buffer
        }
    }.getOrNull()
}
