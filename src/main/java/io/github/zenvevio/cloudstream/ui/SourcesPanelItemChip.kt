/*
 * Renders the tag chip at one index of a lazy list; it is selected while the tag is in the shared
 * picked set, and a click toggles that membership.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SourcesPanelItemChip(
    private val items: List<String>,
    private val picked: MutableState<Set<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val tag = items[index]
        val on = tag in picked.value
        Chip(
            label = tag,
            selected = on,
            onClick = remember(on, tag) {
                // Keyed on on and tag, so a new toggle is built after every change and its
                // captured on value stays current.
                SourcesPanelTagToggle(
                    on = on,
                    tag = tag,
                    picked = picked,
                )
            },
        )
    }
}
