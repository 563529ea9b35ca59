/*
 * Invocable action that hands its channel, the currently shown channel list and a coroutine scope
 * to LivePlayback.play.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.LiveTv
import kotlinx.coroutines.CoroutineScope

internal class PlayListedChannelAction(
    private val scope: CoroutineScope,
    private val channel: LiveTv.Channel,
    private val shown: List<LiveTv.Channel>,
) : () -> Unit {
    override fun invoke(): Unit = LivePlayback.play(scope, channel, shown)
}
