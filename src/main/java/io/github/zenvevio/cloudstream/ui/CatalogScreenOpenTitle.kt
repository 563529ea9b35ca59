/*
 * Zero-argument callback that hands its captured search result to openTitle.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.SearchResponse

internal class CatalogScreenOpenTitle(private val item: SearchResponse) : () -> Unit {
    override fun invoke() = openTitle(item)
}
