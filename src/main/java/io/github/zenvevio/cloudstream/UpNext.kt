/*
 * Builds the "Up next" row from watch history. items keeps finished history entries that have an
 * episode label and were updated within STALE_MS, then resolves each one concurrently through
 * find. find looks up the provider, loads the title and asks nextAfter for the next unwatched
 * playable in the same dub. Any entry whose lookup returns null or throws is dropped, and the rest
 * keep history order.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * "Up next" — series you've started: the finished history entries with a saved
 * episode label, with the next unwatched episode resolved live from the site.
 */
object UpNext {

    /** How long after the last watch an entry stays in "Up next". */
    private const val STALE_MS = 60L * 24 * 60 * 60 * 1000  // 60 days

    data class Item(
        val entry: WatchEntry,
        val api: MainAPI,
        val response: LoadResponse,
        val next: Playable,
    )

    /** Up next, in history order, at most [limit] entries. Entries are resolved
     *  concurrently; one that fails to resolve is left out. */
    suspend fun items(limit: Int = 12): List<Item> = withContext(Dispatchers.IO) {
        /**
         * Entries last updated more than 60 days before now fall below this cutoff and are
         * excluded.
         */
        val cutoff = System.currentTimeMillis() - STALE_MS
        /**
         * The filter runs before take, so limit counts only qualifying entries: with 20 qualifying
         * and limit 12, the first 12 in history order are kept.
         */
        val entries = Library.history()
            .filter { it.finished && it.episodeLabel != null && it.updatedAt >= cutoff }
            .take(limit)
        coroutineScope {
            // runCatching turns an exception into null, so one failing load does not cancel its
            // siblings in coroutineScope, and awaitAll returns results in input order.
            entries.map { entry -> async { runCatching { find(entry) }.getOrNull() } }
                .awaitAll()
                .filterNotNull()
        }
    }

    /** Resolve the next unwatched episode for one entry, or null if there isn't
     *  one (provider gone, load failed, episode no longer listed, caught up). */
    private suspend fun find(e: WatchEntry): Item? {
        val api = Engine.provider(e.apiName) ?: return null
        val response = Titles.load(api, e.url) ?: return null
        val playable = nextAfter(Engine.playables(response), e.episodeData) {
            Library.isWatched(api.name, it.data)
        } ?: return null
        return Item(e, api, response, playable)
    }

    /**
     * The entry after [lastData] among playables of the same language that the
     * viewer hasn't watched yet.
     *
     * The candidate set is the language of whatever was last watched, in list
     * order. Skipping watched episodes walks a re-watch forward; walking off the
     * end means caught up (null). If [lastData] is no longer in the list at all,
     * the result is null too.
     */
    internal fun nextAfter(
        list: List<Playable>,
        lastData: String,
        watched: (Playable) -> Boolean,
    ): Playable? {
        val i = list.indexOfFirst { it.data == lastData }
        if (i < 0) return null
        // Example: list [A sub, B dub, C sub, D sub], lastData A, C watched. dub is sub, the drop
        // leaves B, C, D, then B is skipped for its dub and C as watched, so D is returned.
        val dub = list[i].dub
        return list.drop(i + 1).firstOrNull { it.dub == dub && !watched(it) }
    }
}
