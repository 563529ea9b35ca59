/*
 * Fills each lazy grid cell with a channel card: the class serves as the grid's item content,
 * casting the item at the index to a channel and handing the card a combined version number plus
 * two remembered actions. The actions share the caller's selected-channel state and coroutine
 * scope.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import io.github.zenvevio.cloudstream.LiveTv

import kotlinx.coroutines.CoroutineScope

/** Builds each channel card and connects its two card actions. */
private class LiveTvItemContent(
    private val items: List<Any>,
    private val now: Long,
    private val guideVersion: Int,
    private val scope: CoroutineScope,
    private val shown: List<LiveTv.Channel>,
    private val healthVersion: MutableIntState,
    private val selected: MutableState<LiveTv.Channel?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Every item reached here must be a channel; any other element throws ClassCastException.
        val channel = items[index] as LiveTv.Channel
        // Adding both counters means raising either one gives a new value, e.g. 3 + 2 = 5 becomes
        // 3 + 3 = 6.
        val willWorkVersion = guideVersion + healthVersion.intValue
        // Remembered per channel so recomposition reuses the same action object until its keys
        // change.
        val openChannel = remember(channel) { ChannelSelectAction(channel, selected) }
        val removeFromList = remember(scope, channel, shown) {
            ChannelPlayAction(scope, channel, shown)
        }

        ChannelCard(
            channel = channel,
            now = now,
            willWorkVersion = willWorkVersion,
            onOpen = openChannel,
            onRemoveFromList = removeFromList
        )
    }
}
