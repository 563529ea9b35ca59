/*
 * One paging step for a genre feed: it reads series and sort at call time, advances the shared
 * page counter, merges the fetched titles in and then clears loading.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import io.github.zenvevio.cloudstream.Discover

/**
 * Fetches the next page of the open genre at the open sort and appends it.
 *
 * Each call asks for the page after the last one requested. Titles already in
 * the feed are dropped, so an overlap between pages never shows a card twice.
 * A failed fetch appends nothing.
 */
internal suspend fun loadMoreTitles(
    results: SnapshotStateList<Discover.Title>,
    page: MutableState<Int>,
    genre: String,
    series: MutableState<Boolean>,
    sort: MutableState<Discover.Sort>,
    loading: MutableState<Boolean>
) {
    val nextPage = page.value + 1
    // Advanced before the fetch and never rolled back, so if page 3 fails, the next call asks for
    // page 4.
    page.value = nextPage
    val added = try {
        Discover.page(series.value, genre, sort.value, page.value)
    } catch (e: Throwable) {
        emptyList()
    }
    // Each new title is checked by url against the feed as it stood before this append.
    results += added.filterNot { title -> results.any { have -> have.url == title.url } }
    // Also cleared after a failed fetch, because the exception is caught above.
    loading.value = false
}
