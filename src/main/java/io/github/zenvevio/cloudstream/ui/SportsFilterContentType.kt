package io.github.zenvevio.cloudstream.ui

/** Maps a filter list index to the content type of the filter at that position. */
class SportsFilterContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? { override operator fun invoke(index: Int) = contentType(items[index]) }
