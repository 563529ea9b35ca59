/*
 * Renders one grid cell: takes the channel at a position, combines guide and health versions into
 * one key, and gives the card its select and play handlers.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.LiveTv
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun GridChannelItem(
    items: List<LiveTv.Channel>,
    index: Int,
    now: Long,
    guideVersion: Int,
    scope: CoroutineScope,
    all: List<LiveTv.Channel>,
    healthVersion: MutableIntState,
    selected: MutableState<LiveTv.Channel?>,
) {
    // Throws if index is outside items; reading healthVersion below makes this cell recompose
    // after each health check.
    val channel = items[index]
    // Summed so that either a guide or a health update changes the version.
    val keyVersion = guideVersion + healthVersion.intValue
    // Play passes the full all list, not items, so playback sees every channel.
    ChannelCard(
        channel = channel,
        now = now,
        keyVersion = keyVersion,
        onSelect = { selected.value = channel },
        onPlay = { LivePlayback.play(scope, channel, all) },
    )
}
