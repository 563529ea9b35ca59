package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** If the panel was pressed, requests focus on [keep] after a short delay, ignoring any failure. */
internal suspend fun requestFocusAfterDelay(pressed: MutableState<Boolean>, keep: FocusRequester) {
    // Does nothing unless pressed was set; then it waits 60 ms and swallows any focus failure.
    if (pressed.value) {
        delay(60L)
        try { keep.requestFocus() } catch (_: Throwable) {}
    }
}
