/*
 * Packages playing one channel, together with its shown list, as a no-argument function object for
 * click handlers.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.LiveTv
import kotlinx.coroutines.CoroutineScope

/** Plays [channel] together with the [shown] list. */
internal class ChannelPlayAction(
    private val scope: CoroutineScope,
    private val channel: LiveTv.Channel,
    private val shown: List<LiveTv.Channel>,
) : () -> Unit {
    override fun invoke() {
        // Playback gets the whole shown list along with the chosen channel.
        LivePlayback.play(scope, channel, shown)
    }
}
