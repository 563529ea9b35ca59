/*
 * Probes direct stream channels concurrently, with the semaphore capping simultaneous probes,
 * storing each channel's health under its key and reporting progress after every probe. The
 * counters come from the caller, so totals can span calls.
 */
package io.github.zenvevio.cloudstream

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient

internal suspend fun checkChannels(
    list: List<LiveTv.Channel>,
    gate: Semaphore, results: ConcurrentHashMap<String, LiveTv.Health>,
    working: AtomicInteger, onProgress: (Int, Int) -> Unit,
    done: AtomicInteger, client: OkHttpClient,
) = coroutineScope {
    // Only direct http(s) streams are probed; embed pages are skipped.
    val probeable = list.filter { LiveTv.webPage(it) == null && it.url.startsWith("http") }
    probeable.map { ch ->
        async {
            gate.withPermit {
                // A null reason means the probe succeeded; any exception is turned into a reason
                // by LiveTv.reason.
                val reason = try {
                    LiveTv.probe(client, ch.url, ch.headers, 0)
                } catch (e: Throwable) {
                    LiveTv.reason(e)
                }
                results[ch.key] = LiveTv.Health(reason == null, System.currentTimeMillis(), reason)
                if (reason == null) working.incrementAndGet()
            }
            // Runs after the permit is released, so progress callbacks don't hold a slot.
            onProgress(done.incrementAndGet(), working.get())
        }
    }.awaitAll()
}
