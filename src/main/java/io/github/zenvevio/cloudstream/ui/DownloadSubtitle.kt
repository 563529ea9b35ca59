package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.OnlineSubtitles
import io.github.zenvevio.cloudstream.player.PlayerController

/** Pull an online-subtitle pick to the device and mount it into the live
 * player. */
internal suspend fun downloadSubtitle(s: OnlineSubtitles.Result, c: PlayerController) {
    // A failed download ends in a toast instead of escaping.
    runCatching { OnlineSubtitles.download(s) }
        .onSuccess { c.addSubtitleFile(it) }
        .onFailure { App.toast("Couldn't download: ${it.message}") }
}
