package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Sports

/** Maps a match row index to the key of the match at that position. */
class MatchRowItems2(
    private val key: (Any?) -> Any?,
    private val items: List<Sports.Match>,
) : (Int) -> Any? { override operator fun invoke(index: Int) = key(items[index]) }
