package io.github.zenvevio.cloudstream

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs `MainAPI.loadLinks` for [data] and adds every subtitle and link to
 * [session] as soon as its callback delivers it, then marks the session done.
 */
internal suspend fun MainAPI.loadSessionLinks(data: String, session: Engine.Session) {
    var error: Throwable? = null
    var timedOut = false
    var foundAny = 0
    try {
        timedOut = withTimeoutOrNull(loadLinksTimeoutMs ?: (Settings.sourcesTimeoutSeconds * 1000L)) {
            loadLinks(
                data = data,
                isCasting = false,
                subtitleCallback = { subFile -> session.add(LinkEvent.Subtitle(subFile)) },
                callback = { link ->
                    foundAny++
                    session.add(LinkEvent.Link(link))
                },
            )
            false
        } != false
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        error = t
        Engine.log(this, "loadLinks", t)
    }
    // complete = finished without error or timeout and delivered at least one link.
    session.complete = error == null && !timedOut && foundAny > 0
    session.done = true
    session.add(LinkEvent.Done(error, timedOut))
}
