/*
 * Animates the list to the item index paired with jump i, and suspends until the scroll ends.
 */
package io.github.zenvevio.cloudstream.ui

private suspend fun scrollToJump(
    listState: androidx.compose.foundation.lazy.LazyListState,
    jumps: List<Pair<String, Int>>,
    i: Int,
) {
    listState.animateScrollToItem(jumps[i].second)
}
