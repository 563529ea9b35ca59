/*
 * Zero-argument callback that opens the captured search result through openTitle.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.SearchResponse

internal class OpenTitleAction(
    private val item: SearchResponse,
) : () -> Unit {
    override fun invoke() {
        openTitle(item)
    }
}
