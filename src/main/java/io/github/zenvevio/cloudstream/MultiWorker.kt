/*
 * Downloads chunks of item.source with HTTP Range requests into a RandomAccessFile shared by all
 * workers, taking chunk indices from a shared queue until it is empty. A failed chunk is retried
 * up to five times with growing delays. NoRanges is rethrown at once. Bytes are counted in
 * received, finished chunks are marked in done, and progress is reported through
 * Downloads.multiTick.
 */
package io.github.zenvevio.cloudstream

import io.github.zenvevio.cloudstream.Downloads.Item
import io.github.zenvevio.cloudstream.Downloads.Meter
import io.github.zenvevio.cloudstream.Downloads.NoRanges
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

// Worker dla multi-threaded
internal suspend fun CoroutineScope.multiWorker(pending: ConcurrentLinkedQueue<Int>, total: Long, item: Item, done: BooleanArray, received: AtomicLong, raf: RandomAccessFile, lastTick: AtomicLong, meter: Meter, n: Int) {
    while (true) {
        // No chunk left, we get out
        val i = pending.poll() ?: return
        val start = i.toLong() * Downloads.CHUNK
        val length = Downloads.chunkLength(i, total)
        // end is inclusive, as the Range header needs it: if CHUNK were 1000 and the chunk
        // full-length, chunk 2 would ask for bytes=2000-2999.
        val end = start + length - 1
        var attempt = 0

        while (true) {
            ensureActive() 
            var added = 0L
            try {
                val response = Downloads.get(item.source!!, item.headers, "bytes=$start-$end")
                response.use {
                    // A 200 reply means the server ignored the Range and is sending the whole
                    // file, so chunked downloading cannot work.
                    if (it.code == 200) {
                        throw NoRanges()
                    }
                    if (it.code != 206) {
                        throw IOException("HTTP ${it.code}")
                    }
                    val body = it.body.byteStream()
                    val buffer = ByteArray(65536)
                    var pos = start
                    while (pos <= end) {
                        ensureActive()

                        val toRead = min(buffer.size.toLong(), end - pos + 1).toInt()
                        val len = body.read(buffer, 0, toRead)
                        if (len < 0) {
                            break
                        }
                        // Workers share one file pointer, so seek and write must happen under the
                        // same lock, or bytes land at another worker's offset.
                        synchronized(raf) {
                            raf.seek(pos)
                            raf.write(buffer, 0, len)
                        }
                        pos += len
                        added += len
                        received.addAndGet(len.toLong())
                        Downloads.multiTick(lastTick, received, item, meter, done, n)
                    }
                    // A body that ends before end leaves a gap in the chunk, so this attempt fails
                    // and is retried.
                    if (pos != end + 1) {
                        throw IOException("Connection closed early")
                    }
                }
                synchronized(done) {
                    done[i] = true
                }
                Downloads.multiTick(lastTick, received, item, meter, done, n, force = true)
                break
            } 
            catch (e: IOException) {
                // Bytes from a failed attempt are removed from received so the retry does not
                // count them twice.
                received.addAndGet(-added)
                if (e is NoRanges) {
                    throw e
                }
                attempt++
                if (attempt >= 5) {
                    throw e
                }
                // The delays between attempts are 1, 2, 3 and 4 seconds, and the fifth failure is
                // rethrown.
                delay(1_000L * attempt)
            }    
        }
    }
}
