/*
 * Checks stop at the first source that reports adult, so later lookups run only after earlier ones
 * said no. Non-anime items, and anime with AniList off, get TMDB only.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SearchResponse

// Is this item flagged adult? TMDB is asked first; for anime, when AniList lookups are
// enabled, AniList and then MAL are asked as well.
internal suspend fun adultCheck(item: SearchResponse, isAnime: Boolean): Boolean {
    if (Metadata.adultOnTmdb(item.name)) return true
    if (!isAnime || !Metadata.anilist) return false
    val forAnime = Metadata.adultOnAniList(item)
    if (forAnime) return true
    return Metadata.adultOnMal(item.name)
}

/** Whether [item] is adult: the answer already stored for it unless [noCache], else [adultCheck]'s. */
internal suspend fun adult(item: SearchResponse, anime: Boolean, noCache: Boolean): Boolean {
    if (!noCache) Engine.adultAnswers[(if (anime) "a:" else "t:") + item.name]?.let { return it }
    return adultCheck(item, anime)
}
