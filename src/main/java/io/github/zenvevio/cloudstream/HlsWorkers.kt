/*
 * Launches IO coroutines that drain a shared queue of segment indices, download each segment,
 * decrypt it with AES-CBC when it names a key, and save it as its own numbered piece file in dir.
 * All workers share the queue, the key cache, doneCount, written and lastTick. lastTick throttles
 * progress updates to Downloads. A worker stops when the queue is empty or the scope is cancelled.
 */
package io.github.zenvevio.cloudstream

import io.github.zenvevio.cloudstream.Downloads.Item
import io.github.zenvevio.cloudstream.Downloads.Meter
import io.github.zenvevio.cloudstream.Downloads.Segment
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// Pobierz segmenty równolegle i zapisz każdy jako osobny plik
internal suspend fun CoroutineScope.startHlsWorkers(
    pending: ConcurrentLinkedQueue<Int>,
    segments: List<Segment>,
    headers: Map<String, String>,
    keys: ConcurrentHashMap<String, ByteArray>,
    dir: File,
    doneCount: AtomicInteger,
    written: AtomicLong,
    lastTick: AtomicLong,
    item: Item,
    meter: Meter
) {
    // There is never more than one worker per queued segment, and at least one even for an empty
    // queue. For example, 8 connections and 3 pending segments give 3 workers.
    val n = min(Settings.downloadConnections, max(1, pending.size))

    for (w in 0 until n) {
        launch(Dispatchers.IO) {
            while (true) {
                ensureActive()
                val i = pending.poll() ?: break
                val seg = segments[i]
                var data = Downloads.fetch(seg.url, headers, seg.range)
                val keyUrl = seg.keyUrl
                if (keyUrl != null) {
                    // Keys are cached per URL. Two workers that miss the cache together may each
                    // fetch the key, and the later put wins.
                    val key = keys[keyUrl] ?: Downloads.fetch(keyUrl, headers, null).also { keys[keyUrl] = it }
                    // Without an explicit IV, the segment's sequence number is written big-endian
                    // into the last 8 bytes of a zeroed 16-byte IV. For example, sequence 258 sets
                    // byte 14 to 0x01 and byte 15 to 0x02.
                    val iv = seg.iv ?: ByteArray(16).also { v ->
                        var seq = seg.sequence
                        for (k in 15 downTo 8) {
                            v[k] = (seq and 0xFF).toByte()
                            seq = seq shr 8
                        }
                    }
                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    cipher.init(
                        Cipher.DECRYPT_MODE,
                        SecretKeySpec(key, "AES"),
                        IvParameterSpec(iv)
                    )
                    data = cipher.doFinal(data)
                }
                ensureActive()
                dir.mkdirs()
                // Writing under a .tmp name and then renaming means a piece file under its final
                // name only appears once its bytes are fully written.
                val tmp = File(dir, "%05d.tmp".format(i))
                tmp.writeBytes(data)
                if (!tmp.renameTo(Downloads.hlsPiece(dir, i))) throw IOException("Can't save a piece in ${dir.path}")

                val done = doneCount.incrementAndGet()
                val total = written.addAndGet(data.size.toLong())
                val now = System.currentTimeMillis()
                val last = lastTick.get()
                // Only the worker whose compareAndSet succeeds publishes progress, at most about
                // once per 500 ms, using its own snapshot of done and total.
                if (now - last >= 500 && lastTick.compareAndSet(last, now)) {
                    Downloads.update(item.id, false) { 
                        it.copy(
                            segmentsDone = done,
                            bytes = total,
                            speed = meter.tick(total)
                        )
                    }
                    Downloads.save(false)
                }
            }
        }
    }
}
