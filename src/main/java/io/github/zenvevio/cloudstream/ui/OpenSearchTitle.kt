/*
 * Click callback that opens the given search result's title through openTitle.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.SearchResponse

internal class OpenSearchTitle(
    private val item: SearchResponse,
) : () -> Unit {
    override fun invoke() = openTitle(item)
}
