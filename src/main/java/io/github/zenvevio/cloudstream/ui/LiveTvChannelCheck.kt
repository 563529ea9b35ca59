package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.LiveTv

/** Checks the given channels, refreshes the channel health indicators and reports how many work. */
private suspend fun runChannelCheck(
    list: List<LiveTv.Channel>,
    checking: MutableState<Pair<Int, Int>?>,
    healthVersion: MutableIntState,
) {
    // 0 to 0 shows the check as running before the first progress report.
    checking.value = 0 to 0
    // Any failure of the check counts as no result.
    val working = runCatching {
        LiveTv.check(list) { done, total -> checking.value = done to total }
    }.getOrNull()
    checking.value = null
    // Bumped even when the check fails, so health indicators always refresh; only a result gives a
    // toast.
    healthVersion.intValue = healthVersion.intValue + 1
    working?.let {
        App.toast(
            "$it of ${list.size} channels work" +
                (if (it < list.size) ". \"Hide not working\" leaves the others out." else "")
        )
    }
}
