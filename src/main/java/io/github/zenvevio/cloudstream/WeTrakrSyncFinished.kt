/*
 * Marks a title or episode as watched in the background: idsOf supplies the tmdb and trakt IDs,
 * remember stores them, then changed bumps the version.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Looks up the IDs of [r] and remembers it as watched: the whole title when [episode]
 * is null, else that episode of [season] (season 1 when [season] is null).
 * Runs on its own coroutine; any failure is ignored.
 */
internal fun WeTrakrSync.finishedWork(
    r: LoadResponse, season: Int?, episode: Int?
) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // Without IDs the coroutine ends early, so nothing is stored and the version stays
            // unchanged.
            val (tmdb, trakt) = idsOf(r) ?: return@launch
            val isMovie = episode == null
            val targets = if (isMovie) emptyList<Pair<Int, Int>>()
            else listOf((season ?: 1) to episode!!)
            remember(tmdb, trakt, isMovie, targets)
            changed()
        } catch (e: Throwable) {}
    }
}
