package io.github.zenvevio.cloudstream

import kotlin.math.abs

/**
 * Searches TMDB's multi-search and returns a ranked list of movie and TV candidates.
 */
suspend fun metadataSearchCandidates(query: String): List<Metadata.Candidate> {
    // Without a TMDB setup, no request is made and the result is always empty.
    if (!Metadata.hasTmdb) return emptyList()
    val (q, year) = Metadata.cleanTitle(query)
    // A failed request or a missing results array gives an empty list, not an error.
    val data = Metadata.tmdb(
        "/search/multi",
        mutableMapOf("query" to q, "language" to Metadata.language, "include_adult" to "false")
    ) ?: return emptyList()
    val results = data.optJSONArray("results") ?: return emptyList()
    // Multi-search can return other media types too; only these two are kept.
    val kinds = setOf("movie", "tv")
    // The sort is stable, so each group keeps TMDB's order. For example, typing 2019 ranks 2018 to
    // 2020 ahead of the rest.
    return (0 until results.length())
        .mapNotNull { results.optJSONObject(it) }
        .filter { it.optString("media_type") in kinds }
        .map { r ->
            Metadata.Candidate(
                tmdbId = r.optInt("id"),
                mediaType = r.optString("media_type"),
                title = r.optString("title").ifBlank { r.optString("name") },
                year = r.optString("release_date").ifBlank { r.optString("first_air_date") }
                    .take(4).toIntOrNull(),
                posterUrl = Metadata.image(r.optString("poster_path"), "w185"),
                overview = r.optString("overview").ifBlank { null },
            )
        }
        // Boost candidates whose year is within a year of what the user typed, but keep the rest.
        .sortedByDescending { c -> if (year != null && c.year != null && abs(c.year - year) <= 1) 1 else 0 }
}
