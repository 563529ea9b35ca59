/*
 * Renders one filter chip of a lazy list by index, marking it selected when its text equals the
 * current filter and wiring a click that sets that filter.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.zenvevio.cloudstream.LiveTv

internal class FilterChipItem(
    private val items: List<String>,
    private val all: List<LiveTv.Channel>,
    private val favourites: Set<LiveTv.Channel>,
    private val filter: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val text = items[index]
        val selected = text == filter.value
        // Only the "All" and favourites chips show a count next to their name.
        val count = when (text) {
            "All" -> all.size
            "★ Favourites" -> favourites.size
            else -> null
        }
        // Remembered so one action is reused across recompositions until filter or text changes.
        val onClick = remember(filter, text) { FilterChipAction(text, filter) }
        // The label appends the count when there is one, so "All" with 40 channels reads "All 40".
        Chip(
            listOfNotNull(text, count?.toString()).joinToString(" "),
            selected,
            enabled = true,
            onClick = onClick,
        )
    }
}
