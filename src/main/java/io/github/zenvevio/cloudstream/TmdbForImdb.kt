/*
 * Looks up the TMDB id for an IMDb id through a cached find call; null without TMDB or a positive
 * id.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.CoroutineScope

/** TMDB id behind an IMDb id. */
suspend fun tmdbForImdb(scope: CoroutineScope, imdb: String): Int? {
    if (!Metadata.hasTmdb) return null
    val hit = Metadata.cached(Metadata.cacheKey("find", imdb)) { Metadata.findByImdb(imdb) }
    return hit?.optInt("id")?.takeIf { it > 0 }
}
