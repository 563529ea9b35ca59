package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Sports

/** Maps a news list index to the content type of the news item at that position. */
class NewsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Sports.News>,
) : (Int) -> Any? { override operator fun invoke(index: Int) = contentType(items[index]) }
