package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.SearchResponse

/** Opens the details of a listed title. */
private class OpenSearchResult(private val item: SearchResponse) : () -> Unit {
    override fun invoke() {
        // Every call opens the same item given at construction.
        openTitle(item)
    }
}
