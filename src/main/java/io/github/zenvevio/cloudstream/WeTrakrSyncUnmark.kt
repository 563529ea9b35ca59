/*
 * Removes watched marks from the local store only, using the same movie-or-show rule as
 * pushTracking, then signals WeTrakrSync.changed.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.TvType

/** Removes a title's watched marks from the local store. */
internal suspend fun unmarkWork(response: LoadResponse, playables: List<Playable>) {
    runCatching {
        val ids = WeTrakrSync.idsOf(response) ?: return
        val keys = WeTrakrSync.keys(ids.first, ids.second)
        val movie = response.type == TvType.Movie || response.type == TvType.AnimeMovie ||
            playables.none { it.episode != null }
        // The removals and save() run under the WeTrakrSync lock, so save() writes the store after
        // every removal.
        synchronized(WeTrakrSync) {
            if (movie) keys.forEach { WeTrakrSync.movies().remove(it) }
            else for (p in playables) {
                if (p.episode == null) continue
                val season = p.season ?: 1
                // Episode entries are keyed as key:season:episode, and the season defaults to 1:
                // season null with episode 4 gives "k:1:4".
                for (k in keys) WeTrakrSync.episodes().remove("$k:$season:${p.episode}")
            }
            WeTrakrSync.save()
        }
        WeTrakrSync.changed()
    }
}
