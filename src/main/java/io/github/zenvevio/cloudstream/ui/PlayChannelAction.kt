/*
 * Click handler that starts live playback of its channel through LivePlayback, passing the full
 * channel list and scope.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.LiveTv
import kotlinx.coroutines.CoroutineScope

internal class PlayChannelAction(
    private val scope: CoroutineScope,
    private val channel: LiveTv.Channel,
    private val all: List<LiveTv.Channel>,
) : () -> Unit {
    override fun invoke(): Unit = LivePlayback.play(scope, channel, all)
}
