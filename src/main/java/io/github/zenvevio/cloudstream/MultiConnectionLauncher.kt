/*
 * Starts parallel workers on the IO dispatcher that all run multiWorker over one shared pending
 * queue, file, done array, counters and meter.
 */
package io.github.zenvevio.cloudstream

import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun CoroutineScope.launchConnections(
    connections: Int,
    pending: ConcurrentLinkedQueue<Int>,
    total: Long,
    item: Downloads.Item,
    done: BooleanArray,
    received: AtomicLong,
    raf: RandomAccessFile,
    lastTick: AtomicLong,
    meter: Downloads.Meter,
    n: Int,
) {
    // The count is min(connections, max(pending size, 1)). For example, 8 connections with 3
    // pending gives 3 workers, and an empty queue still gets one.
    repeat(connections.coerceAtMost(pending.size.coerceAtLeast(1))) {
        launch(Dispatchers.IO) {
            multiWorker(pending, total, item, done, received, raf, lastTick, meter, n)
        }
    }
}
