package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Metadata

/** Opens Search with the title of a similar entry. */
private class SimilarSearch(private val similar: Metadata.Similar) : () -> Unit {
    override fun invoke() {
        Nav.searchQuery = similar.title
        // Both fields get the same title, so the shown query matches the submitted one.
        Nav.searchSubmitted = similar.title
        Nav.select(Tab.SEARCH)
    }
}
