/*
 * Binds one search result to openTitle as a no-argument click action.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.SearchResponse

class CatalogCardOpenAction(
    private val item: SearchResponse,
) : Function0<Unit> {
    override fun invoke() { openTitle(item) }
}
