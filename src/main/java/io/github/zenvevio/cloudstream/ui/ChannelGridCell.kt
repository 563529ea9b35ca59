/*
 * Renders one cell of the filtered channel grid and mirrors the full-list cell, except that hiding
 * works on shown, the currently visible list. Each callback is remembered so recomposition reuses
 * it. The select and menu callbacks are keyed only on the channel, and the hide callback is keyed
 * on scope, channel and shown.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.zenvevio.cloudstream.LiveTv
import kotlinx.coroutines.CoroutineScope

/** Grid cell for one channel of the shown (filtered) channel list. */
class ChannelGridCell(
    private val items: List<LiveTv.Channel>,
    private val now: Long,
    private val guideVersion: Int,
    private val scope: CoroutineScope,
    private val shown: List<LiveTv.Channel>,
    private val healthVersion: MutableIntState,
    private val selected: MutableState<LiveTv.Channel?>,
    private val menuFor: MutableState<LiveTv.Channel?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int
    ) {
        // index comes from the lazy grid and must fall inside items, or get throws.
        val ch = this.items.get(index)
        val onSelect = remember(ch) {
            ChannelSelectAction(ch, this.selected)
        }
        val onMenu = remember(ch) {
            HoldFavouriteAction(ch, this.menuFor)
        }
        // When the filter produces a new shown list, this key change rebuilds onHide so it never
        // acts on a stale list.
        val onHide = remember(scope, ch, shown) {
            ChannelPlayAction(scope, ch, shown)
        }
        // Health checks bump the version too, so the card redraws after a check.
        val version = this.guideVersion + this.healthVersion.intValue
        ChannelCard(ch, this.now, version, onSelect, onMenu, onHide)
    }
}
