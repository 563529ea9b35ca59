package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.MainAPI
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.LiveApi
import io.github.zenvevio.cloudstream.LocalApi
import io.github.zenvevio.cloudstream.OfflineApi
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.StremioApi

/**
 * The engine a new player starts with: the one saved for [api]'s kind of source, ExoPlayer when
 * none is saved or VLC can't be made here.
 */
internal fun firstEngine(api: MainAPI): PlaybackEngine {
    val source = when (api) {
        is LiveApi -> PlayerSource.LIVE
        is OfflineApi, is LocalApi -> PlayerSource.FILE
        is StremioApi -> PlayerSource.STREMIO
        else -> PlayerSource.EXTENSION
    }
    if (Settings.engineFor(source.key) == EngineKind.VLC.name) runCatching { return VlcEngine() }
    return ExoEngine(App.context)
}
