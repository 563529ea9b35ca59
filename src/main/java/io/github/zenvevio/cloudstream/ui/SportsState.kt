package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.zenvevio.cloudstream.Sports

object SportsState {
    var matches by mutableStateOf<List<Sports.Match>>(emptyList())
    var loading by mutableStateOf(false)
    /**
     * Plain field, not Compose state, so writing it never triggers recomposition.
     */
    var loadedAt = 0L

    // True only when the last refresh failed AND there was nothing
    // to show. A failed refresh over an already-loaded list keeps
    // the matches on screen.
    var failed by mutableStateOf(false)

    // Active filter chip: "All" or a match group.
    var filter by mutableStateOf("All")

    // News tab, cached per filter.
    val news = mutableStateListOf<Sports.News>()
    var newsFor: String? = null
    var newsAt = 0L
    var newsLoading by mutableStateOf(false)

    // In-app reader payload, null when reading is shut.
    var reading by mutableStateOf<Pair<String, String>?>(null)

    // The open match (null = closed).
    var openMatch by mutableStateOf<Sports.Match?>(null)

    suspend fun refresh() {
        loading = true
        runCatching { Sports.matches() }
            .onSuccess {
                // A successful fetch that came back empty must not
                // blank a populated board either.
                if (it.isNotEmpty() || matches.isEmpty()) matches = it
                // Stamped even when an empty result was kept out of matches.
                loadedAt = System.currentTimeMillis()
                failed = false
            }
            .onFailure { failed = matches.isEmpty() }
        loading = false
    }

    // Refetch the feed when the filter changed, it's older than 15
    // minutes, the cached list is empty, or the caller forces it.
    suspend fun loadNews(force: Boolean = false) {
        val f = filter
        // Cache hit needs all of: not forced, same filter, younger than 900,000 ms, and a
        // non-empty list.
        if (!force && newsFor == f && System.currentTimeMillis() - newsAt < 15 * 60_000) {
            if (news.isNotEmpty()) return
        }
        newsLoading = true
        // Any error becomes an empty list; "All" is sent as null, with no group.
        val res = runCatching { Sports.news(if (f != "All") f else null) }.getOrNull().orEmpty()
        // Only apply if the filter didn't move while we were waiting —
        // otherwise a slow "All" response could clobber a fresher
        // "Basketball" one.
        if (filter == f) {
            // An empty result is still stamped, but the next call refetches because the list is
            // empty.
            news.clear(); news.addAll(res); newsFor = f; newsAt = System.currentTimeMillis()
        }
        newsLoading = false
    }
}
