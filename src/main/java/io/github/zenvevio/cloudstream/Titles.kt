/*
 * Caches title details per source and url, fetching misses through Engine.load under a per-key
 * Mutex so concurrent callers share one fetch. The access-ordered LinkedHashMap evicts its eldest
 * entry once size exceeds Memory.titlesKept. cached only reads, and trim empties the cache.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import java.util.Collections
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Shared title cache, keyed by source name and url. LRU: when it grows past Memory.titlesKept, the least-recently used entry is dropped. */
object Titles {
    private val cache = Collections.synchronizedMap(object : LinkedHashMap<String, LoadResponse>(64, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, LoadResponse>?) = size > Memory.titlesKept
    })
    private val locks = Collections.synchronizedMap(HashMap<String, Mutex>())

    fun cached(api: MainAPI, url: String): LoadResponse? = cache["${api.name}|$url"]

    /** Drop everything. */
    fun trim() = cache.clear()

    suspend fun load(api: MainAPI, url: String): LoadResponse? {
        val key = "${api.name}|$url"
        cache[key]?.let { return it }
        // One lock per key, so concurrent loads of the same title fetch it only once.
        val lock = locks.getOrPut(key) { Mutex() }
        lock.withLock {
            // This is checked again under the lock, so a caller that waited while another fetched
            // gets that result instead of fetching again. A null result is not cached, so the next
            // load tries again.
            cache[key]?.let { return it }
            return Engine.load(api, url)?.also { cache[key] = it }
        }
    }
}
