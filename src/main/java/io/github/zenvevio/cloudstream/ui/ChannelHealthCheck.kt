package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.LiveTv

/**
 * Probe every channel in [todo], publishing progress through [checking]
 * (null = not running) and bumping [healthVersion] once finished.
 */
internal suspend fun checkChannelHealth(
    todo: List<LiveTv.Channel>,
    checking: MutableState<Pair<Int, Int>?>,
    healthVersion: MutableIntState,
) {
    // Set before the probe starts so the UI shows it running before the first progress callback.
    checking.value = 0 to 0
    // Failures are swallowed so the reset and version bump below still run.
    runCatching { LiveTv.check(todo) { d, t -> checking.value = d to t } }
    checking.value = null
    healthVersion.intValue++
}
