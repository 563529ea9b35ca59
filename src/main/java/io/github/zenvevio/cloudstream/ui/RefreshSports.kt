package io.github.zenvevio.cloudstream.ui

/** Refresh sports data only. */
internal suspend fun refreshSports(state: SportsState) {
    // Unlike refreshAndLoadNews, no loadNews call follows; suspends until refresh() returns.
    state.refresh()
}
