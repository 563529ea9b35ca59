/*
 * Click action that adds one tag to the shared picked set or removes it.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState

internal class SourcesPanelTagToggle(
    private val on: Boolean,
    private val tag: String,
    private val picked: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Uses the on value captured at construction, not the current set, so it must be rebuilt
        // whenever on changes.
        picked.value = if (on) picked.value - tag else picked.value + tag
    }
}
