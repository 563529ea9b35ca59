/*
 * Routes a channel tap to the right player, and cycles through a channel list for next and
 * previous. Web-embed channels open the web player, and web-page channels launch an outside
 * activity. All others are loaded in a coroutine, through either a Stremio add-on or LiveApi, and
 * only then is the in-app player opened. Errors in that load surface as a toast, not a crash.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.Intent
import android.net.Uri
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.LiveApi
import io.github.zenvevio.cloudstream.LiveTv
import io.github.zenvevio.cloudstream.StremioAddons
import io.github.zenvevio.cloudstream.StremioApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**  Starts a live channel: embeddable channels go to the web player, open-web channels are handed to an external app or
 *  browser, and everything else is loaded and opened in the in-app player. With [replace] the current screen is swapped
 *  via [Nav.replace] instead of opening a new one. */
object LivePlayback {

    fun play(scope: CoroutineScope, c: LiveTv.Channel, list: List<LiveTv.Channel>, replace: Boolean = false, chooseSource: Boolean = false) {
        // The channel is recorded as watched before any routing, so it counts even if playback
        // then fails.
        LiveTv.watched(c)
        LiveTv.webEmbed(c)?.let {
            val dest = Screen.WebPlayer(c, list)
            if (replace) Nav.replace(dest) else Nav.open(dest)
            return
        }
        // Open-web channels cannot be played in-app: hand them to a browser or the official app.
        LiveTv.webPage(c)?.let { app ->
            val opened = runCatching {
                App.context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(c.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.isSuccess
            App.toast(
                if (opened) "Opening ${c.name} on $app"
                else "${c.name} is a $app channel: install the $app app or a browser to watch it",
            )
            return
        }
        scope.launch {
            runCatching {
                // A source such as "stremio:" plus an add-on's manifest id selects that installed
                // add-on. If no add-on matches, first throws, and the failure is shown as a toast.
                val (api, data) = if (c.source.startsWith("stremio:")) {
                    val addon = StremioAddons.all().first { "stremio:${it.manifest.id}" == c.source }
                    val a = StremioApi(addon)
                    a to checkNotNull(Engine.load(a, c.url)) { "The add-on returned nothing for ${c.name}" }
                } else LiveApi to LiveApi.load(LiveApi.data(c))!!
                // Only the first playable link is used. Whether the player lets the user pick
                // another source is up to chooseSource.
                val link = Engine.playables(data).firstOrNull() ?: error("Nothing to play")
                val dest = Screen.Player(api, data, link, chooseSource, list, c)
                if (replace) Nav.replace(dest) else Nav.open(dest)
            }.onFailure { App.toast("Couldn't play ${c.name}: ${it.message ?: it}") }
        }
    }

    /** Circular neighbour of [current] in [list], [step] positions away; a [current] not in the list counts as the first. */
    fun neighbour(list: List<LiveTv.Channel>, current: LiveTv.Channel, step: Int): LiveTv.Channel? {
        if (list.isEmpty()) return null
        // A channel missing from the list gives -1, which is clamped to 0.
        val i = list.indexOfFirst { it.key == current.key }.coerceAtLeast(0)
        // Adding size before the second modulo keeps negative steps in range: size 5, i 0, step -1
        // gives (-1 + 5) % 5 = 4.
        return list[((i + step) % list.size + list.size) % list.size]
    }
}
