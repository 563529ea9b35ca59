package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SubtitleFile

/**
 * Orders subtitles by the first of [languages] their language matches (as a code or a name,
 * ignoring case); subtitles in none of them come last, in their given order.
 */
class SubtitleOrderComparator(private val languages: List<String>) : Comparator<SubtitleFile> {
    override fun compare(a: SubtitleFile, b: SubtitleFile): Int = compareValues(rank(a), rank(b))

    private fun rank(s: SubtitleFile): Int =
        languages.indexOfFirst { s.lang.startsWith(it, ignoreCase = true) }.let { if (it < 0) languages.size else it }
}
