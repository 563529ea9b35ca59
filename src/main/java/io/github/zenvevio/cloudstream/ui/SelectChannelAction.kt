/*
 * Click handler that, when invoked, stores its fixed channel as the current selection in the
 * shared state.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.LiveTv

internal class SelectChannelAction(
    private val channel: LiveTv.Channel,
    private val selected: MutableState<LiveTv.Channel?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = channel
    }
}
