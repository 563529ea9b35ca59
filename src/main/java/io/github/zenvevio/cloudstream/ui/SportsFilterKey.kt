package io.github.zenvevio.cloudstream.ui

/** Maps a filter list index to the key of the filter at that position. */
class SportsFilterKey(
    private val key: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? { override operator fun invoke(index: Int) = key(items[index]) }
