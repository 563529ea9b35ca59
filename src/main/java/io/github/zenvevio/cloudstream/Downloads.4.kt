/*
 * Downloads a file from a URL into a ".part" file beside the destination, then hands that file to
 * place once every byte has arrived. direct picks the route. When more than one connection is
 * allowed and probe reports a size of at least MIN_SPLIT, multi fetches fixed-size pieces in
 * parallel. Otherwise, or when the server ignores ranges and multi throws NoRanges, single streams
 * the file over one connection and resumes from the part file's length. Both paths feed a Meter
 * with the running byte count and report progress through update and save, at most about every 500
 * ms.
 */
package io.github.zenvevio.cloudstream

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

object Downloads {
    /** Smoothed transfer speed in bytes per second, measured over windows of at least 0.4 s. */
    private class Meter {
        private var lastTime = 0L
        private var speed = 0L
        /**
         * -1 means no baseline sample has been taken yet.
         */
        private var lastBytes = -1L

        /**
         * Synchronized because the parallel workers in multi can reach the same Meter at once.
         */
        @Synchronized
        fun tick(bytes: Long): Long {
            val now = System.nanoTime()
            if (lastBytes < 0L) {
                // First sample only sets the baseline.
                lastBytes = bytes
                lastTime = now
                return speed
            }
            val seconds = (now - lastTime) / 1e9
            // Inside a shorter window the baseline stays put and the old speed is returned, so
            // short gaps add up into the next window.
            if (seconds >= 0.4) {
                val current = ((bytes - lastBytes) / seconds).toLong().coerceAtLeast(0L)
                // Exponential smoothing: an old speed of 1000 and a current speed of 2000 give
                // 1000 × 0.7 + 2000 × 0.3 = 1300.
                speed = if (speed != 0L) (speed * 0.7 + current * 0.3).toLong() else current
                lastBytes = bytes
                lastTime = now
            }
            return speed
        }
    }

    /** The server ignored the byte range and answered with the whole file. */
    private class NoRanges : IOException("The server sent the whole file instead of a part")

    /** Download over one connection, resuming from an existing ".part" file when possible. */
    private suspend fun single(item: Item) {
        val dest = File(item.file!!)
        val part = File(dest.path + ".part")
        /**
         * A missing part file has length 0, which starts a fresh download without a Range header.
         */
        val have = part.length()
        get(item.source!!, item.headers, if (have > 0L) "bytes=$have-" else null).use { response ->
            // Range not satisfiable: the part file already holds everything.
            if (response.code == 416 && have > 0L) {
                place(part, dest)
                return
            }
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // Only a 206 counts as a resume; a 200 to a range request restarts at zero, and the
            // part file is truncated below.
            val resumed = response.code == 206 && have > 0L
            var length = response.body.contentLength()
            // For a 206 the body length is only the remainder. With have = 4000 and a body of
            // 6000, the total is 10000. An unknown length becomes 0, which turns off the
            // early-close check after the loop.
            length = if (length > 0L) {
                if (resumed) length + have else length
            } else {
                0L
            }
            val total = length
            var done = if (resumed) have else 0L
            // Resetting chunks to 0 keeps multi from reusing piece flags from an earlier split
            // run, because its piece count is never 0.
            update(item.id) { it.copy(downloaded = done, total = total, chunks = 0, chunksDone = "") }
            RandomAccessFile(part, "rw").use { out ->
                if (!resumed) out.setLength(0L)
                out.seek(done)
                val input = response.body.byteStream()
                val buffer = ByteArray(256 * 1024)
                val meter = Meter()
                var lastUpdate = 0L
                while (true) {
                    // Lets cancellation stop the read loop between reads; the part file stays for
                    // a later resume.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    done += read
                    val now = System.currentTimeMillis()
                    if (now - lastUpdate > 500L) {
                        update(item.id, false) { it.copy(downloaded = done, speed = meter.tick(done)) }
                        save(false)
                        lastUpdate = now
                    }
                }
            }
            if (total > 0L && done != total) throw IOException("Connection closed early")
            // Recording done as the total also fixes a size that was unknown when the transfer
            // began.
            update(item.id) { it.copy(downloaded = done, total = done) }
        }
        place(part, dest)
    }

    /**
     * Download a direct file, splitting it over several connections when the setting allows it,
     * the server reports the full size for a range request and the file is large enough.
     * A server that ignores ranges during the split download falls back to [single].
     */
    private suspend fun direct(item: Item) {
        val connections = Settings.downloadConnections
        val total = if (connections > 1) {
            // A failed probe only means the download falls back to a single connection.
            runCatching { probe(item.source!!, item.headers) }.getOrNull()
        } else {
            null
        }
        if (total == null || total < MIN_SPLIT) return single(item)
        try {
            multi(item, total, connections)
        } catch (e: NoRanges) {
            single(item)
        }
    }

    /** Asks for the first byte only; returns the full size from Content-Range, or null. */
    private fun probe(url: String, headers: Map<String, String>): Long? =
        get(url, headers, "bytes=0-0").use { response ->
            if (response.code == 206) {
                // A header such as "bytes 0-0/12345" yields 12345; a "*" or missing size yields
                // null.
                response.header("Content-Range")?.substringAfter('/')?.trim()?.toLongOrNull()
            } else {
                null
            }
        }

    /** Length of piece [i]; the last piece may be shorter than [CHUNK]. */
    internal fun chunkLength(i: Int, total: Long) = minOf(CHUNK, total - i * CHUNK)

    /**
     * Download a whole file over several connections at once.
     *
     * Each worker takes a fixed-size piece of the file, fetches exactly that range and then
     * takes the next free piece, so a fast connection simply carries more than a slow one.
     * A piece counts as finished only when all of its bytes have been received.
     *
     * Finished pieces are saved as one character per piece, in positional order ('1' = done).
     * On restart the saved flags are only used when the piece count, the total size and the
     * part file all still match.
     *
     * A server that answers with the whole file instead of the requested range fails with
     * [NoRanges].
     */
    private suspend fun multi(item: Item, total: Long, connections: Int) {
        val dest = File(item.file!!)
        val part = File(dest.path + ".part")

        // Ceiling division: with a CHUNK of 4 and a total of 10, (4 + 10 - 1) / 4 gives 3 pieces
        // of 4, 4 and 2 bytes.
        val chunkCount = ((CHUNK + total - 1) / CHUNK).toInt()
        // Pieces already finished by an earlier run.
        val chunksDone = BooleanArray(chunkCount)
        // Saved flags are trusted only if the layout is unchanged and the part file still has the
        // full presized length.
        if (item.chunks == chunkCount && item.total == total &&
            part.isFile && part.length() == total
        ) {
            for (i in item.chunksDone.indices) {
                // The index check ignores a longer saved string; a shorter one leaves the
                // remaining pieces unfinished.
                if (i < chunkCount && item.chunksDone[i] == '1') chunksDone[i] = true
            }
        }

        /** One character per piece, in disk order: '1' for a finished piece, '0' otherwise. */
        fun marks() = synchronized(chunksDone) {
            // Locks the same array that the workers lock when they mark a piece, so the snapshot
            // is consistent.
            String(CharArray(chunkCount) { if (chunksDone[it]) '1' else '0' })
        }

        // Bytes already on disk from finished pieces.
        val startDone = (0 until chunkCount).sumOf { if (chunksDone[it]) chunkLength(it, total) else 0L }
        // Pieces 0 and 2 of the 4, 4, 2 example being finished would start this at 6.
        val done = AtomicLong(startDone)
        update(item.id) {
            it.copy(downloaded = done.get(), total = total, chunks = chunkCount, chunksDone = marks())
        }
        // The pieces still to fetch, in order.
        val queue = ConcurrentLinkedQueue((0 until chunkCount).filter { !chunksDone[it] })
        val meter = Meter()
        val lastUpdate = AtomicLong(0L)

        /** Publishes progress at most every 500 ms, or right away when [force] is set. */
        fun tick(force: Boolean = false) {
            val now = System.currentTimeMillis()
            if (!force && now - lastUpdate.get() <= 500L) return
            lastUpdate.set(now)
            val bytes = done.get()
            update(item.id, false) {
                it.copy(downloaded = bytes, speed = meter.tick(bytes), chunksDone = marks())
            }
            save(force)
        }

        RandomAccessFile(part, "rw").use { out ->
            if (out.length() != total) out.setLength(total)
            // Waits for every worker. An exception in one cancels the others and ends multi, but
            // pieces already marked stay saved.
            coroutineScope {
                repeat(connections) {
                    launch {
                        while (true) {
                            // Take the next free piece and fetch only its bytes.
                            val index = queue.poll() ?: break
                            val pieceStart = index * CHUNK
                            val pieceLength = chunkLength(index, total)
                            var position = pieceStart
                            get(item.source!!, item.headers, "bytes=$pieceStart-${pieceStart + pieceLength - 1}").use { response ->
                                if (response.code != 206) {
                                    // A 200 answer to a range request means the server sent the
                                    // whole file; direct turns that into a retry with single.
                                    throw if (response.isSuccessful) NoRanges()
                                    else IOException("HTTP ${response.code}")
                                }
                                val input = response.body.byteStream()
                                val buffer = ByteArray(256 * 1024)
                                while (true) {
                                    currentCoroutineContext().ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // The file is shared by all workers: seek and write together.
                                    synchronized(out) {
                                        out.seek(position)
                                        out.write(buffer, 0, read)
                                    }
                                    position += read
                                    done.addAndGet(read.toLong())
                                    // Publishes progress only if 500 ms have passed.
                                    tick()
                                }
                            }
                            // A short piece means the server cut the transfer off.
                            if (position != pieceStart + pieceLength) {
                                throw IOException("Connection closed early")
                            }
                            // A piece is marked only once all its bytes are on disk, so an
                            // interrupted piece is fetched again in full.
                            synchronized(chunksDone) { chunksDone[index] = true }
                            // Forced so that the new piece flag is saved at once.
                            tick(force = true)
                        }
                    }
                }
            }
        }
        // Reached only when no worker threw; it confirms every piece before the file is placed.
        if (synchronized(chunksDone) { chunksDone.any { !it } }) {
            throw IOException("Some pieces are missing")
        }
        // Sets the progress to exactly the total and records the final flags.
        update(item.id) { it.copy(downloaded = total, total = total, chunksDone = marks()) }
        place(part, dest)
    }
}
