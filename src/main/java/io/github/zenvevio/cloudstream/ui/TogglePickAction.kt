/*
 * Swaps in a new picked set, with the tag removed when on and added otherwise.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState

private fun TogglePickAction(picked: MutableState<Set<String>>, on: Boolean, tag: String) = {
    picked.value = if (on) picked.value - tag else picked.value + tag
}
