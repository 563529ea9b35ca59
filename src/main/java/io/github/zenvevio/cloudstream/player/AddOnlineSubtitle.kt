/*
 * Downloads an online subtitle result and attaches it under its language name, showing a toast on
 * any failure except cancellation.
 */
package io.github.zenvevio.cloudstream.player

import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.OnlineSubtitles
import java.util.concurrent.CancellationException

/** [OnlineSubtitles] fetches, [addSubtitleFile] applies. */
suspend fun PlayerController.addOnlineSubtitle(result: OnlineSubtitles.Result) {
    // Only the download is inside runCatching, so errors thrown by addSubtitleFile propagate.
    runCatching { OnlineSubtitles.download(result) }
        .onSuccess { addSubtitleFile(it, result.languageName) }
        .onFailure { if (it !is CancellationException) App.toast("Couldn't download the subtitles: ${it.message}") }
}
