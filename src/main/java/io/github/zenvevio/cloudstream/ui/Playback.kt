package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.Playable
import io.github.zenvevio.cloudstream.Titles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Opens a content response straight into the player. */
object Playback {
    /** The episode a resume should start at: the one left on (unfinished), or
     *  the next one after a finished one. */
    fun resumeTarget(api: MainAPI, response: LoadResponse): Playable? {
        val all = Engine.playables(response)
        // With no watch history the title starts at its first playable.
        val entry = Library.lastWatched(api.name, response.url) ?: return all.firstOrNull()
        // If the stored episode is no longer listed, start from the first playable.
        val idx = all.indexOfFirst { it.data == entry.episodeData }.takeIf { it >= 0 } ?: return all.firstOrNull()
        return when {
            !entry.finished -> all[idx]
            else -> all.getOrNull(idx + 1) ?: all[idx] // finished the last one → stay on it
        }
    }

    /** What the detail hero's primary button should say for this title:
        "Resume S1 E4 · 14:32" mid-episode, "Play S1 E5" otherwise,
        bare "Play" on a movie. */
    fun resumeLabel(api: MainAPI, response: LoadResponse, target: Playable?): String {
        if (target == null) return "Play"
        val epTag = listOfNotNull(target.season?.let { "S$it" }, target.episode?.let { "E$it" })
            .joinToString(" ")
        val live = Library.progress(api.name, target.data)
            ?.takeIf { it.duration > 0 && it.position / it.duration in 0.02..0.92 }
        // More than one playable is treated as a series. Otherwise the S/E tag is dropped.
        val tv = Engine.playables(response).size > 1
        return if (live != null) {
            val part = listOfNotNull("Resume", epTag.takeIf { tv && it.isNotBlank() }).joinToString(" ")
            "$part · ${clock(live.position)}"
        } else if (tv && epTag.isNotBlank()) "Play $epTag" else "Play"
    }

    fun play(
        api: MainAPI,
        response: LoadResponse,
        playable: Playable,
        chooseSource: Boolean = false,
    ) = Nav.open(Screen.Player(api, response, playable, chooseSource))

    fun playFrom(scope: CoroutineScope, item: SearchResponse) {
        // An unknown provider name makes this a silent no-op.
        val api = Engine.provider(item.apiName) ?: return
        scope.launch {
            // Any load failure becomes null, which leads to the toast and the title page.
            val response = runCatching { Titles.load(api, item.url) }.getOrNull()
            // Navigation and the toast run on the main thread.
            withContext(Dispatchers.Main) {
                val target = response?.let { resumeTarget(api, it) }
                if (response != null && target != null) play(api, response, target)
                else {
                    App.toast("Couldn't load ${item.name}")
                    openTitle(item)
                }
            }
        }
    }
}
