/*
 * Holds paging state for each catalog screen in a process-wide map, so reopening a catalog
 * restores its items, page count and scroll position. The of function returns the existing Page or
 * creates a new one.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elvarex.cloudstream3.SearchResponse

/** Per-catalog paging state, keyed by the full content identity (plugin + section +
 *  title). LRU-capped to a handful of catalogs. */
object CatalogMemory {
    /**
     * Every field is Compose state, so screens reading them recompose when a loader updates them.
     */
    class Page {
        val items = mutableStateListOf<SearchResponse>()
        val page = mutableStateOf(0)  // pages fetched so far
        val hasNext = mutableStateOf(true)
        val loading = mutableStateOf(false)
        val grid = LazyGridState()  // scroll position, so returning doesn't jump to the top
    }

    /**
     * Access order is on, so each lookup through of moves that catalog to the newest end. Adding a
     * seventh catalog evicts the least recently opened one.
     */
    private val pages = object : LinkedHashMap<String, Page>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Page>) = size > 6
    }

    /**
     * The key joins the three fields with '|'.
     */
    fun of(s: Screen.Catalog): Page = pages.getOrPut(
        "${s.apiName}|${s.sectionName}|${s.title}"
    ) { Page() }
}
