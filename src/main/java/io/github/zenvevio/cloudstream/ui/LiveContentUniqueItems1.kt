/*
 * Renders one cell of the full channel grid: invoke takes the channel at index and passes it to
 * ChannelCard along with three remembered callbacks. The select and menu callbacks hold the shared
 * selected and menuFor states and are rebuilt only when the channel changes. The hide callback
 * also captures scope and the full list all.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.zenvevio.cloudstream.LiveTv
import kotlinx.coroutines.CoroutineScope

/** Grid cell for one channel of the full channel list. */
class LiveContentUniqueItems1(
    private val items: List<LiveTv.Channel>,
    private val now: Long,
    private val guideVersion: Int,
    private val scope: CoroutineScope,
    private val all: List<LiveTv.Channel>,
    private val healthVersion: MutableIntState,
    private val selected: MutableState<LiveTv.Channel?>,
    private val menuFor: MutableState<LiveTv.Channel?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int
    ) {
        val ch = this.items.get(index)
        val onSelect = remember(ch) {
            ChannelSelectAction(ch, this.selected)
        }
        val onMenu = remember(ch) {
            HoldFavouriteAction(ch, this.menuFor)
        }
        // Because all is a key, a new list instance gives a new callback instead of one still
        // holding the old list.
        val onHide = remember(scope, ch, all) {
            ChannelPlayAction(scope, ch, all)
        }
        // Health checks bump the version too, so the card redraws after a check.
        val version = this.guideVersion + this.healthVersion.intValue
        // For example, guide 3 plus health 2 gives 5, and a later check makes it 6, so either
        // counter changing alters what ChannelCard receives.
        ChannelCard(ch, this.now, version, onSelect, onMenu, onHide)
    }
}
