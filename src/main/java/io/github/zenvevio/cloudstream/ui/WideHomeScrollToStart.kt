/*
 * Animates a lazy list back to its first item, suspending until the scroll ends.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun wideHomeScrollToStart(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
