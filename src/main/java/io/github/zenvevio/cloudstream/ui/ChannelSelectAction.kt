/*
 * Packages selecting one channel as a no-argument function object; invoking it overwrites whatever
 * channel the shared state held.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.LiveTv

/** Marks [channel] as the selected one. */
internal class ChannelSelectAction(
    private val channel: LiveTv.Channel,
    private val selected: MutableState<LiveTv.Channel?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = channel
    }
}
