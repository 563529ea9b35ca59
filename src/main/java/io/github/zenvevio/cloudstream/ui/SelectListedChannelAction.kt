/*
 * Invocable click handler that writes its captured channel into the shared selected-channel state,
 * replacing any earlier selection.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.LiveTv

internal class SelectListedChannelAction(
    private val channel: LiveTv.Channel,
    private val selected: MutableState<LiveTv.Channel?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = channel
    }
}
