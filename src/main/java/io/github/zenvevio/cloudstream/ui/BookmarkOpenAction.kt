/*
 * Invoking it opens a details screen built from the bookmark's apiName, url, name and posterUrl.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Bookmark

internal class BookmarkOpenAction(private val bookmark: Bookmark) : () -> Unit {
    override fun invoke() = Nav.open(Screen.Details(bookmark.apiName, bookmark.url, bookmark.name, bookmark.posterUrl))
}
