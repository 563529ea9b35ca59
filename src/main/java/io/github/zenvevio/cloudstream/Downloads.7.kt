/*
 * Downloads an ended HLS stream to disk. The chosen variant playlist, plus an optional audio
 * playlist, is parsed into pieces, and each piece is saved as its own file in a ".parts"
 * directory. Pieces already there are skipped, so a restarted download resumes. A concurrent
 * downloader drains a shared queue while updating shared counters for bytes, finished pieces and
 * speed. Afterwards the video pieces are joined in order behind their init piece into a ".part"
 * file and placed at the target, and any audio is joined into its own file beside it.
 */
package io.github.zenvevio.cloudstream

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.coroutineScope

object Downloads {
    // item id to (joined file, init length, piece offsets: [0] = init end, [i+1] = end of piece i)
    private val joined = ConcurrentHashMap<String, Joined>()
    /**
     * starts has one more entry than there are pieces; an 800-byte init with pieces of 1000 and
     * 1200 bytes gives [800, 1800, 3000].
     */
    private class Joined(val file: File, val initLength: Int, val starts: LongArray)

    /** Download speed in bytes per second, smoothed over readings at least 0.4 s apart. */
    private class Meter {
        private var lastTime = 0L
        private var speed = 0L
        private var lastBytes = -1L

        @Synchronized
        fun tick(bytes: Long): Long {
            val now = System.nanoTime()
            val last = lastBytes
            // The first reading only records a baseline and returns the previous speed, which is 0
            // on a new meter.
            if (last < 0L) {
                lastBytes = bytes
                lastTime = now
                return speed
            }
            val seconds = (now - lastTime) / 1e9
            // Readings under 0.4 s apart keep the old baseline, so their bytes count toward the
            // next measured interval.
            if (seconds >= 0.4) {
                // A byte count that went down yields 0 rather than a negative speed.
                val current = ((bytes - last) / seconds).toLong().coerceAtLeast(0L)
                // With speed 1000 and current 2000, the result is 700 + 600 = 1300; while speed is
                // 0, the reading is taken as is.
                speed = if (speed != 0L) (speed * 0.7 + current * 0.3).toLong() else current
                lastBytes = bytes
                lastTime = now
            }
            return speed
        }
    }

    /** An HLS stream: list and download the files it's made of (video + optional audio track). */
    private suspend fun hls(item: Item) {
        val referer = item.headers
        var base = item.source!!
        var playlist = text(base, referer)
        var audioUrl: String? = null
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            // From here on, base is the variant's URL, so relative URLs in the variant playlist
            // resolve against it.
            base = pickVariant(playlist, item.source) ?: throw IOException("Empty HLS playlist")
            audioUrl = audioFor(playlist, item.source, base)
            playlist = text(base, referer)
        }
        // Only download streams that have ended. A live playlist would give an endless list of
        // files and never stop.
        if (!playlist.contains("#EXT-X-ENDLIST") && playlist.contains("#EXTINF")) {
            throw IOException("This is a live stream; it can't be downloaded")
        }

        val (initUrl, pieces) = parseMedia(playlist, base)
        if (pieces.isEmpty()) throw IOException("Empty HLS playlist")
        // A failed audio fetch is swallowed and the download goes on with video only.
        val audio = audioUrl?.let { runCatching { text(it, referer) }.getOrNull() }
        val (audioInit, audioPieces) =
            if (audio != null) parseMedia(audio, audioUrl!!) ?: (null to emptyList()) else null to emptyList()

        val name = item.file!!.let {
            // A ".ts" name is stored as ".mp4", so "show.ts" becomes "show.mp4"; a null from
            // update falls back to the unchanged item.
            if (it.endsWith(".ts")) update(item.id) { i -> i.copy(file = i.file!!.removeSuffix(".ts") + ".mp4") } ?: item
            else item
        }
        val target = File(name.file!!)
        val part = File(target.path + ".part")
        val dir = File(target.path + ".parts")
        dir.mkdirs()

        // Save the playlists and init pieces once (they don't change during the download), so
        // retrying after a restart doesn't need to fetch them again. Fails quietly; if they're
        // missing, the retry fetches them again instead. Audio is its own stream, so it gets its
        // own init piece.
        runCatching { File(dir, "media.m3u8").writeText("$base\n$playlist") }
        if (audio != null && audioPieces.isNotEmpty()) runCatching { File(dir, "audio.m3u8").writeText("$audioUrl\n$audio") }
        if (initUrl != null && !File(dir, "init").isFile) {
            runCatching { File(dir, "init").writeBytes(fetch(initUrl, referer, null)) }
        }
        if (audioInit != null && !File(dir, "ainit").isFile) {
            runCatching { File(dir, "ainit").writeBytes(fetch(audioInit, referer, null)) }
        }
        // A leftover merged file with no pieces beside it can't be resumed.
        if (part.isFile && dir.listFiles()?.isEmpty() != false) part.delete()

        // Every piece to fetch: video pieces carry their index, audio pieces carry -1.
        val plan = pieces.indices.map { Triple(pieces[it], hlsPiece(dir, it), it) } +
            audioPieces.indices.map { Triple(audioPieces[it], hlsAudioPiece(dir, it), -1) }
        // Pieces already on disk count as done, so progress after a restart starts from what is
        // there.
        val have = plan.count { it.second.isFile }
        val merged = AtomicInteger(have)
        val got = AtomicLong(plan.sumOf { it.second.takeIf { f -> f.isFile }?.length() ?: 0L })
        update(item.id) { it.copy(bytesDone = got.get(), partsDone = merged.get(), partsTotal = plan.size) }

        val gotten = ConcurrentHashMap<String, Long>()
        // Only missing pieces are queued, video first, then audio.
        val pending = plan.filterNot { it.second.isFile }
        val queue = ConcurrentLinkedQueue(pending)
        val speed = Meter()
        val grabbed = AtomicLong(0)

        // coroutineScope returns only after every child started by the downloader ends, so joining
        // waits for all pieces.
        coroutineScope(hlsDownloader(queue, referer, gotten, dir, merged, got, grabbed, item, speed))

        // Join the downloaded pieces in order behind their init piece.
        val videoFiles = pieces.indices.map { hlsPiece(dir, it) }
        // The returned init length becomes the first offset in starts.
        val initLength = hlsJoin(dir, referer, part, "init", initUrl, videoFiles)
        val audioPart = if (audioPieces.isNotEmpty()) {
            File(target.path + ".audio.part").also { hlsJoin(dir, referer, it, "ainit", audioInit, audioPieces.indices.map { i -> hlsAudioPiece(dir, i) }) }
        } else null

        place(part, target)
        val audioFile = audioPart?.let { a ->
            val dest = File(target.path + ".audio." + if (audioInit != null) "m4a" else "ts")
            // Any leftover file at dest is removed first so the rename has a free name.
            dest.delete()
            a.renameTo(dest)
            dest
        }

        // Offsets are recorded only for a video-only download when finish returns false.
        if (!finish(name, target, audioFile) && audioFile == null) {
            // Offsets into the joined file: [0] is the init length, [i + 1] the end of piece i.
            val starts = LongArray(pieces.size + 1)
            starts[0] = initLength.toLong()
            for (i in pieces.indices) starts[i + 1] = starts[i] + hlsPiece(dir, i).length()
            joined[item.id] = Joined(target, initLength, starts)
        }

        // The pieces are already copied into the joined file, so their directory can go.
        dir.deleteRecursively()  // the file is complete
        val size = target.length()
        // Totals are set from the actual size of the joined file, not the running byte count.
        update(item.id) {
            it.copy(bytesDone = size, bytesTotal = size, partsDone = plan.size, partsTotal = plan.size, speed = 0L)
        }
    }

}
