package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Music

/** Opens the track menu for [t], clearing any open playlist menu first. */
internal class ShelfMenuForTrack(private val t: Music.Track) : Function0<Unit> {
    override fun invoke() {
        // Cleared before menuFor is set, so after this call only the track menu is set.
        MusicUi.menuPlaylist = null
        MusicUi.menuFor = t
    }
}
