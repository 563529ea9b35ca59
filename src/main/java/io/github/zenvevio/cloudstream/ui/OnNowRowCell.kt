/*
 * Renders one row cell that pairs a channel with its current programme and passes both to
 * ProgrammeCard. The card has a fixed width, and its click callback captures scope, the channel
 * and the shown list.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.LiveTv
import kotlinx.coroutines.CoroutineScope

/** Row cell for one channel and its current programme. */
class OnNowRowCell(
    private val items: List<Pair<LiveTv.Channel, LiveTv.Programme>>,
    private val now: Long,
    private val wide: Boolean,
    private val scope: CoroutineScope,
    private val shown: List<LiveTv.Channel>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val (ch, p) = items[index]
        // Wide layouts get 260 dp cards and others get 200 dp, so the row scrolls and does not
        // wrap.
        val width = if (this.wide) 260 else 200
        val modifier = Modifier.width(width.dp)
        // The callback is kept across recompositions and rebuilt only when scope, channel or shown
        // changes.
        val onClick = remember(
            scope,
            ch,
            shown
        ) {
            ChannelPlayAction(scope, ch, shown)
        }
        ProgrammeCard(ch, p, this.now, modifier, onClick)
    }
}
