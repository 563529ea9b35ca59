/*
 * Keeps at most one search run alive across navigation in a process-wide object. of() hands back
 * the saved Run when scope and trimmed query match, and otherwise replaces it. forget() drops the
 * run and bumps a counter that composables can observe.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse

import java.util.Collections
import java.util.HashMap

import kotlin.Pair

/**
 * Search results that survive navigation.
 *
 * The search's state lives in one process-wide [Run] keyed by the scope and
 * query: returning to the same query reuses it. A different query opens a
 * fresh run.
 */
object SearchMemory {

    class Run(val key: String) {
        /**
         * Holds one entry per source with its results, as a snapshot state list so readers
         * recompose when it changes.
         */
        val results = mutableStateListOf<Pair<MainAPI, List<SearchResponse>>>()
        val searching = mutableStateOf(0)

        /** Sources that have answered for this query. */
        val answered: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

        /** Scroll position of the result list, kept across the round trip. */
        val list = LazyListState()
        val grid = LazyGridState()

        /**
         * Volatile so that a write from one thread is seen by readers on other threads.
         */
        @Volatile var finished = false

        private val rows = HashMap<String, LazyListState>()
        /**
         * Returns the same LazyListState for a name every time and creates it on first use, so
         * each row keeps its own scroll position.
         */
        fun row(name: String): LazyListState = rows.getOrPut(name) { LazyListState() }
    }

    private var current: Run? = null

    /** The run for this query and scope, replacing the saved run if it is for another. */
    fun of(query: String, scope: String?): Run {
        // A null scope counts as empty and the query is trimmed, so scope "movies" with query "
        // cat " gives the key "movies|cat".
        val key = (scope ?: "") + "|" + query.trim()
        current?.takeIf { it.key == key }?.let { return it }
        // Any other key discards the previous run, along with its results and scroll positions.
        return Run(key).also { current = it }
    }

    /** Bumps each time the saved results are cleared. */
    var fresh by mutableStateOf(0)

    /** Clears the cached results, so the next search runs fresh. */
    fun forget() {
        current = null
        // Incremented after clearing, so composables reading fresh get a new value even when
        // nothing else changed.
        fresh += 1
    }
}
