/*
 * Wraps a search result as a no-argument click handler that passes it to openPosterDetails.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.SearchResponse

internal class OpenPosterDetails(private val response: SearchResponse) : () -> Unit {
    override fun invoke() {
        openPosterDetails(response)
    }
}
