// Plain stand-in for the NewPipe extractor's YouTube search filters (org.schabi.newpipe.extractor.services.youtube.linkHandler).
package org.schabi.newpipe.extractor.services.youtube.linkHandler

object YoutubeSearchQueryHandlerFactory {
    const val MUSIC_SONGS = "music_songs"
}
