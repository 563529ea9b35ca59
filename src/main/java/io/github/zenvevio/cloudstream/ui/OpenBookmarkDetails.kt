/*
 * Click handler that opens a details screen built from a bookmark's apiName, url, name and
 * posterUrl.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Bookmark

internal class OpenBookmarkDetails(private val b: Bookmark) : () -> Unit {
    override fun invoke() {
        Nav.open(Screen.Details(b.apiName, b.url, b.name, b.posterUrl))
    }
}
