/*
 * Drains one shared queue of pieces with parallel IO workers, fetching each piece through
 * Downloads.segmentBytes with the shared headers and keys. The counters are shared by all workers
 * and the caller, so totals add up across workers and lastTick paces progress reports.
 */
package io.github.zenvevio.cloudstream

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Downloads the queued pieces in parallel: up to `Settings.downloadConnections` workers
 * (never more than there are pieces) each take pieces off [pending] until it is empty,
 * save them to disk and report the progress of [item].
 */
internal suspend fun CoroutineScope.downloadSegments(
    pending: ConcurrentLinkedQueue<Triple<Downloads.Segment, File, Int>>,
    headers: Map<String, String>,
    keys: ConcurrentHashMap<String, ByteArray>,
    dir: File,
    doneCount: AtomicInteger,
    written: AtomicLong,
    lastTick: AtomicLong,
    item: Downloads.Item,
    meter: Downloads.Meter,
) {
    // Never start more workers than there are pieces.
    val workers = Settings.downloadConnections.coerceAtMost(pending.size.coerceAtLeast(1))
    repeat(workers) {
        // launch returns at once, so this function can return while workers still run as children
        // of the receiver scope.
        launch(Dispatchers.IO) {
            while (true) {
                // Checked before each poll, so a cancelled scope stops workers between pieces.
                ensureActive()
                // An empty queue ends this worker; the triple's Int is not used here.
                val (seg, segFile) = pending.poll() ?: return@launch
                val bytes = Downloads.segmentBytes(seg, headers, keys)
                ensureActive()
                dir.mkdirs()
                // Write to a temporary file first, then rename it into place.
                val tmp = File(segFile.path + ".tmp")
                tmp.writeBytes(bytes)
                // renameTo signals failure only by returning false, so it is turned into an
                // exception that ends this worker.
                if (!tmp.renameTo(segFile)) {
                    throw IOException("Can't save a piece in ${dir.path}")
                }
                val done = doneCount.incrementAndGet()
                val nowWritten = written.addAndGet(bytes.size.toLong())
                val now = System.currentTimeMillis()
                // With lastTick at 1000 and now at 1600, the gap passes; if another worker already
                // moved lastTick to 1600, compareAndSet from 1000 fails and this worker skips the
                // report.
                val previous = lastTick.get()
                // Report progress at most once every 500 ms; only the worker that wins
                // the compareAndSet reports.
                if (now - previous >= 500 && lastTick.compareAndSet(previous, now)) {
                    Downloads.update(item.id, persist = false) {
                        it.copy(
                            bytes = nowWritten,
                            segmentsDone = done,
                            speed = meter.tick(nowWritten)
                        )
                    }
                    Downloads.save(false)
                }
            }
        }
    }
}
