/*
 * Runs a health check on every channel of list (LiveTvCheck: fresh ones too) and reports progress
 * through checking. It then bumps healthVersion so cards redraw, and toasts how many of them work.
 * checking is (0, 0) before the first progress and null when done.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.LiveTv
import io.github.zenvevio.cloudstream.LiveTvCheck
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.liveContentToolbarCheck(
    list: List<LiveTv.Channel>,
    checking: MutableState<Pair<Int, Int>?>,
    healthVersion: MutableIntState,
) {
    checking.value = Pair(0, 0)
    // If check throws, this yields null: there is no toast, but checking is still cleared and the
    // version still bumped.
    val dead = runCatching {
        LiveTvCheck.check(list) { done, total -> checking.value = Pair(done, total) }
    }.getOrNull()
    checking.value = null
    healthVersion.intValue = healthVersion.intValue + 1
    if (dead != null) App.toast(
        "${list.size - dead} of ${list.size} channels work${
            if (dead > 0) ". \"Hide not working\" leaves the others out." else ""
        }"
    )
}
