/*
 * Probes a list of channels at once, at most 24 at a time, and returns how many were found dead.
 * Each probe tries a channel's address up to three times with a short-timeout client and counts
 * any answer below 400 as working. When a probe throws, LiveTvDiagnose decides, and only a
 * diagnosed reason marks the channel dead. Results gather in a concurrent map keyed by source and
 * address, and LiveTv.saveHealth writes them once in the finally block, so a failed or cancelled
 * run still keeps what it learned.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Health check: probes each channel, records the result and returns the number of dead channels.
 */
internal object LiveTvCheck {
    suspend fun check(
        list: List<LiveTv.Channel>,
        onProgress: (Int, Int) -> Unit,
    ): Int =
        withContext(Dispatchers.IO) {
            // Every channel's coroutine is launched at once, and each one waits here for one of 24
            // permits.
            val sem = Semaphore(24)
            // The counters are atomic because the coroutines run in parallel on the IO dispatcher.
            val done = AtomicInteger()
            val dead = AtomicInteger()
            // Collect results locally and persist them once.
            val results = ConcurrentHashMap<String, Boolean>()
            // Connect and read are limited to 6 s and the whole call to 10 s, so three failed
            // attempts can hold a permit for about 30 s.
            val base =
                app.baseClient.newBuilder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(6, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .build()
            // The client choice matches LiveTvDiagnose's, so a check and its diagnosis agree on
            // certificates.
            val client = if (LiveTv.allowExpired) ExpiredCertTrust.client(base) else base
            try {
                // coroutineScope returns only when every launched check has finished, so the count
                // below is complete.
                coroutineScope {
                    suspend fun probe(c: LiveTv.Channel): Boolean {
                        // rtmp, rtsp and udp addresses are counted as working without any request.
                        if (!c.url.startsWith("http://") && !c.url.startsWith("https://")) return true
                        // runCatching swallows each attempt's error, so a timeout just moves on to
                        // the next attempt: 503, timeout, then 200 gives true, and three failures
                        // give false.
                        repeat(3) {
                            runCatching {
                                val b = Request.Builder().url(c.url)
                                // A header that the builder rejects is left out instead of failing
                                // the probe.
                                c.headers.forEach { (k, v) -> runCatching { b.header(k, v) } }
                                if (c.headers.keys.none { it.equals("User-Agent", true) }) {
                                    b.header(
                                        "User-Agent",
                                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36",
                                    )
                                }
                                client.newCall(b.build()).execute().use {
                                    if (it.code < 400) return true
                                }
                            }
                        }
                        return false
                    }
                    fun check(c: LiveTv.Channel) =
                        launch {
                            sem.withPermit {
                                // true = OK, false = broken; a probe that fails outright is left unknown
                                // unless a diagnosis finds a reason.
                                val key = "${c.source}|${c.url}"
                                // Only an exception escaping probe reaches getOrElse, and that
                                // path makes a second request through LiveTvDiagnose.
                                val ok =
                                    runCatching { probe(c) }.getOrElse {
                                        // A diagnosable failure counts as dead; otherwise nothing is recorded.
                                        val verdict = if (LiveTvDiagnose.diagnose(c.url, c.headers) != null) false else null
                                        if (verdict != null) results[key] = verdict
                                        if (verdict == false) dead.incrementAndGet()
                                        done.incrementAndGet()
                                        onProgress(done.get(), list.size)
                                        // The early return skips the normal recording below, so an
                                        // undiagnosed channel stays out of results.
                                        return@withPermit
                                    }
                                results[key] = ok
                                if (!ok) dead.incrementAndGet()
                                done.incrementAndGet()
                                onProgress(done.get(), list.size)
                            }
                        }
                    list.map { check(it) }
                }
            } finally {
                // Always persist whatever was collected, even on failure or cancellation.
                LiveTv.saveHealth(results.mapValues { LiveTv.Health(it.value, System.currentTimeMillis()) })
            }
            // Channels left unknown are not counted as dead.
            dead.get()
        }
}
