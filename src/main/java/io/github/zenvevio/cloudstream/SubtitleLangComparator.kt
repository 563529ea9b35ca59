package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SubtitleFile

/**
 * Orders [SubtitleFile]s by position in the wanted-language list (index = priority).
 * Subs whose language isn't in the list sort last.
 */
internal class SubtitleOrderComparator(
    private val wanted: List<String>,
) : Comparator<com.elvarex.cloudstream3.SubtitleFile> {
    override fun compare(s1: com.elvarex.cloudstream3.SubtitleFile, s2: com.elvarex.cloudstream3.SubtitleFile): Int {
        // Case-insensitive substring match where the first wanted entry wins; unmatched subs get
        // rank 99.
        val a = wanted.indexOfFirst { s1.lang.contains(it, ignoreCase = true) }.let { if (it < 0) 99 else it }
        val b = wanted.indexOfFirst { s2.lang.contains(it, ignoreCase = true) }.let { if (it < 0) 99 else it }
        return compareValues(a, b)
    }
}
