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
