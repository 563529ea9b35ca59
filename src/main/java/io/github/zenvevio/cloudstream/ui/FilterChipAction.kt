/*
 * Chip click handler that sets the shared filter state to this chip's text.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState

internal class FilterChipAction(
    private val text: String,
    private val filter: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        filter.value = text
    }
}
