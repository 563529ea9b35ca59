/*
 * Maps a search result to its url, the value row keys are built from.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.SearchResponse

internal object SearchResultUrl : (SearchResponse) -> Any? {
    override fun invoke(r: SearchResponse) = r.url
}
