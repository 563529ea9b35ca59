package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.OnlineSubtitles

/**
 * Sorts subtitles matching one of the wanted languages ahead of the rest.
 */
class WantedLanguageComparator(private val wanted: List<String>) : Comparator<OnlineSubtitles.Result> {
    override fun compare(a: OnlineSubtitles.Result, b: OnlineSubtitles.Result): Int {
        fun rank(r: OnlineSubtitles.Result) = if (wanted.any { OnlineSubtitles.matches(r.language, it) }) 0 else 1
        // There are only two ranks, so a stable sort keeps the input order within the matching and
        // non-matching groups.
        return compareValues(rank(a), rank(b))
    }
}
