/*
 * Starts playback of a stored channel via LivePlayback.play on each invocation, supplying the
 * shown list and the given scope.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.LiveTv
import kotlinx.coroutines.CoroutineScope

internal class PlayNestedChannelAction(
    private val scope: CoroutineScope,
    private val channel: LiveTv.Channel,
    private val shown: List<LiveTv.Channel>,
) : () -> Unit {
    override fun invoke(): Unit = LivePlayback.play(scope, channel, shown)
}
