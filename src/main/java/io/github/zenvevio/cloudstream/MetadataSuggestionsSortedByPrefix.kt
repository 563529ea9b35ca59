package io.github.zenvevio.cloudstream

import kotlin.comparisons.compareValues

/**
 * Case-insensitive. An empty q matches every title, so the order is unchanged.
 */
class MetadataSuggestionsSortedByPrefix(private val q: String) : Comparator<String> {
    // Titles starting with the query sort first; stable otherwise (sortedWith is stable).
    override fun compare(a: String, b: String): Int = compareValues(
        if (a.startsWith(q, ignoreCase = true)) 0 else 1,
        if (b.startsWith(q, ignoreCase = true)) 0 else 1
    )
}
