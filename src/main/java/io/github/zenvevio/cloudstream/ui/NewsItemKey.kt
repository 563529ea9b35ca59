package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Sports

/** Maps a news list index to the key of the news item at that position. */
class NewsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Sports.News>,
) : (Int) -> Any? { override operator fun invoke(index: Int) = key(items[index]) }
