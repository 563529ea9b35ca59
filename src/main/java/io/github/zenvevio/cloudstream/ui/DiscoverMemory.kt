/*
 * Holds the Discover screen's state in one object, so it outlives the composables that read it.
 * Values wrapped in mutableStateOf, and the snapshot list, cause recomposition when they are
 * written. rows, rowsKey and resultsKey are plain vars, so writing them does not.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import io.github.zenvevio.cloudstream.AskAi
import io.github.zenvevio.cloudstream.Discover

/**
 * Keeps the Discover browser's state -- its rows, the open genre and sort, an
 * AI ask and its answer, the paged results and the grid's scroll position --
 * in memory across visits to the screen.
 */
internal object DiscoverMemory {
    /**
     * Starts null, which tells a list that was never stored apart from an empty one.
     */
    var rows: List<Discover.Row>? = null
    val ask = mutableStateOf("")
    val asking = mutableStateOf(false)

    /** The last AI answer, or null if there is none. */
    val answer = mutableStateOf<AskAi.Answer?>(null)
    val asked = mutableStateOf("")
    val series = mutableStateOf(false)
    val genre = mutableStateOf<String?>(null)
    val genreName = mutableStateOf("")
    val sort = mutableStateOf(Discover.Sort.POPULAR)
    val grid = LazyGridState()

    /** Identifies what [rows] were loaded for, so a stale list can be told apart. */
    var rowsKey = ""

    /** The open genre's paged results. */
    val results = mutableStateListOf<Discover.Title>()
    /**
     * Starts at 1, and loadMoreTitles raises it before fetching, so its first call asks for page
     * 2.
     */
    val page = mutableStateOf(1)
    var resultsKey = ""
}
