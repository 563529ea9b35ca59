/*
 * Wraps a focus callback and its card into a no-argument function object.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.SearchResponse

class CatalogCardFocusAction(
    private val onFocus: (SearchResponse) -> Unit,
    private val item: SearchResponse,
) : Function0<Unit> {
    override fun invoke() { onFocus.invoke(item) }
}
