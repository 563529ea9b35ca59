/*
 * Maps a list index to the content type of that tag.
 */
package io.github.zenvevio.cloudstream.ui

private fun TagItemContentType(
    items: List<String>,
    contentType: (String) -> Any?
): (Int) -> Any? = { i -> contentType(items[i]) }
