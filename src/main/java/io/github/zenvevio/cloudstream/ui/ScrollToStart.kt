package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls a list back to its first item. */
internal suspend fun scrollToStart(list: LazyListState) = list.animateScrollToItem(0)
