/*
 * Decides whether a search item is an adult AniList entry: it cleans the item name, fetches an
 * entry for it under the adultChecks permit, then compares normalized titles and synonyms.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SearchResponse
import kotlinx.coroutines.sync.withPermit

/**
 * AniList adult check for an item: the AniList entry counts only when one of
 * its titles or synonyms matches the cleaned item title near-exactly (prefix
 * matches only for titles of 8+ characters). Fails open.
 */
internal suspend fun Metadata.adultOnAniList(item: SearchResponse): Boolean {
    val q = cleanTitle(item.name).first
    if (q.length < 3) return false
    // A thrown exception or null result from anilistAdult yields false, so lookup failures never
    // flag an item.
    val data = adultChecks.withPermit { runCatching { anilistAdult(q) }.getOrNull() } ?: return false
    val norm = normalize(q)
    val titles = data.optJSONObject("title")?.let { t ->
        listOf("romaji", "english", "native").mapNotNull { k -> t.optString(k).takeIf { it.isNotBlank() && it != "null" } }
    }.orEmpty() + (data.optJSONArray("synonyms")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty())
    return titles.any {
        val n = normalize(it)
        // Queries of 8 or more normalized characters match when either string is a prefix of the
        // other; shorter queries need exact equality.
        n == norm || (norm.length >= 8 && (n.startsWith(norm) || norm.startsWith(n)))
    }
}
