/*
 * Zero-argument callback that passes its fixed item to openTitle.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.SearchResponse

internal class CatalogRowOpenTitle(
    private val item: SearchResponse,
) : () -> Unit {
    override fun invoke() = openTitle(item)
}
