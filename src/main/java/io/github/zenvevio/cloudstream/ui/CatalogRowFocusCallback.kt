/*
 * Zero-argument callback bound to one SearchResponse, forwarding it to the given focus handler.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.SearchResponse

internal class CatalogRowFocusCallback(
    private val onFocus: (SearchResponse) -> Unit,
    private val item: SearchResponse,
) : () -> Unit {
    override fun invoke() = onFocus(item)
}
