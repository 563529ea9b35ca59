/*
 * Invocable hold action that passes the menu-target state and its stored channel to holdFavourite
 * whenever it fires.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.LiveTv

internal class HoldListedFavouriteAction(
    private val channel: LiveTv.Channel,
    private val menuFor: MutableState<LiveTv.Channel?>,
) : () -> Unit {
    override fun invoke(): Unit = holdFavourite(menuFor, channel)
}
