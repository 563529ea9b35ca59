/*
 * Long-press handler that forwards its captured channel and menu state to holdFavourite each time
 * it is invoked.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.LiveTv

internal class HoldFavouriteAction(
    private val channel: LiveTv.Channel,
    private val menuFor: MutableState<LiveTv.Channel?>,
) : () -> Unit {
    override fun invoke(): Unit = holdFavourite(menuFor, channel)
}
