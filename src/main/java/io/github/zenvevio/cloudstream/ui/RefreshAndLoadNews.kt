package io.github.zenvevio.cloudstream.ui

/** Refresh sports data, then force-reload news. */
internal suspend fun refreshAndLoadNews(state: SportsState) {
    state.refresh()
    // Waits for refresh() to return; true forces the news reload.
    state.loadNews(true)
}
