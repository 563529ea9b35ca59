/*
 * Runs one health check over the given channels, exposing done/total progress in Compose state and
 * clearing it when the round ends.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.LiveTv

internal suspend fun checkChannelHealth(
    checking: MutableState<Pair<Int, Int>?>,
    todo: List<LiveTv.Channel>,
    healthVersion: MutableIntState,
) {
    checking.value = 0 to 0
    // Any failure thrown by the check is caught here, so progress still resets to null.
    runCatching {
        LiveTv.check(todo) { done, total -> checking.value = done to total }
    }
    checking.value = null
    // Bump the version once the check round is over, whether it succeeded or not.
    healthVersion.intValue = healthVersion.intValue + 1
}
