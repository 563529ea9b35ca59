/*
 * Stores a title's watched marks locally, then posts them to /sync/tracking if a WeTrakr session
 * is available. Marks are saved through WeTrakrSync.remember and announced with changed() before
 * the session check, so the local record is kept even when nothing is sent. runCatching catches
 * any failure, including a failed post, and drops it.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.TvType
import org.json.JSONArray
import org.json.JSONObject

// =====================================================================================
// Watched marks: remembered locally, then sent to WeTrakr's /sync/tracking when a
// session is available.
// =====================================================================================

internal suspend fun pushWork(response: LoadResponse, playables: List<Playable>) {
    runCatching {
        // The return leaves pushTracking itself because runCatching is inline, so a title without
        // ids is neither stored nor sent.
        val ids = WeTrakrSync.idsOf(response) ?: return
        val (tmdb, imdb) = ids
        // A movie type, or nothing but links without an episode behind it.
        val movie = response.type == TvType.Movie || response.type == TvType.AnimeMovie ||
            playables.none { it.episode != null }
        // Each link with an episode becomes a (season, episode) pair, and the season defaults to
        // 1: season null with episode 3 gives (1, 3).
        val watched = playables.mapNotNull { p ->
            p.episode?.let { (p.season ?: 1) to it }
        }
        WeTrakrSync.remember(tmdb, imdb, movie, watched)
        WeTrakrSync.changed()

        // Nothing to send without a session.
        if (!WeTrakr.available || !WeTrakr.connected) return@runCatching

        // Only the ids that are present are added, since either may be null.
        val idObj = JSONObject().apply {
            if (tmdb != null) put("tmdb", tmdb)
            if (imdb != null) put("imdb", imdb)
        }
        val body = JSONObject().put("allow_rewatch", false)
        if (movie) {
            body.put("movies", JSONArray().put(
                JSONObject().put("ids", idObj).put("status", "watched"),
            ))
        } else {
            // One node per season carries all of its episodes.
            val seasons = JSONArray()
            // The pairs (1,2), (1,3), (2,1) give season 1 with episodes 2 and 3, and season 2 with
            // episode 1.
            for ((season, eps) in watched.groupBy({ it.first }, { it.second })) {
                val episodes = JSONArray()
                eps.forEach { e -> episodes.put(JSONObject().put("number", e).put("status", "watched")) }
                seasons.put(JSONObject().put("number", season).put("episodes", episodes))
            }
            body.put("shows", JSONArray().put(
                JSONObject().put("ids", idObj).put("seasons", seasons),
            ))
        }
        WeTrakr.postAuthed("/sync/tracking", body)
    }
}
