/*
 * Builds the latest-aired-episode summary for a TMDB show from cached show details. It returns
 * null when TMDB is off, the fetch yields nothing, or no last episode is known.
 */
package io.github.zenvevio.cloudstream

import java.time.LocalDate

internal suspend fun fetchAired(tmdbId: Int): Metadata.Aired? {
    if (!Metadata.hasTmdb) return null
    // Today's date in the key means each day looks up its own cache entry.
    val key = Metadata.cacheKey("aired", tmdbId, LocalDate.now().toString())
    val rows = Metadata.cached(key) { airedFetch(tmdbId) } ?: return null
    val last = rows.optJSONObject("last_episode_to_air") ?: return null
    val seasons = rows.optJSONArray("seasons")
        ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
    // Season 0 and lower are dropped from counts, and the whole result is null unless both last
    // season and last episode are positive.
    return Metadata.Aired(
        counts = seasons.associate { it.optInt("season_number") to it.optInt("episode_count") }
            .filterKeys { it > 0 },
        lastSeason = last.optInt("season_number"),
        lastEpisode = last.optInt("episode_number"),
        airDate = last.optString("air_date").ifBlank { null }
    ).takeIf { it.lastSeason > 0 && it.lastEpisode > 0 }
}
