package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Music

/** Click handler that plays [t] together with [tracks]. */
internal class ShelfPlayTrack(
    private val t: Music.Track,
    private val tracks: List<Music.Track>,
) : Function0<Unit> {
    /**
     * Plays with the list captured at construction, not any later one.
     */
    override fun invoke() { Music.play(t, tracks) }
}
