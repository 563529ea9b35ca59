package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/** Sets [pressed] once the observed element gains focus. */
private class FocusPressTracker(private val pressed: MutableState<Boolean>) : (FocusState) -> Unit {
    /**
     * Only ever sets pressed, never clears it, so losing focus leaves it true.
     */
    override fun invoke(it: FocusState) { if (it.hasFocus) pressed.value = true }
}
