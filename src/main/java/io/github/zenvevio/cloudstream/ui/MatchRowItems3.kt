package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Sports

/** Maps a match row index to the content type of the match at that position. */
class MatchRowItems3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Sports.Match>,
) : (Int) -> Any? { override operator fun invoke(index: Int) = contentType(items[index]) }
