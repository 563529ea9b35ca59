/*
 * Renders one continue-watching entry as a WideCard plus a WatchedMenu inside one Box. A single
 * remembered menuOpen state ties the pieces together. The Box's preview key handler, the card's
 * long-click action and the menu's dismiss action all hold it, and isMenuShown reads it to expand
 * the menu.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import io.github.zenvevio.cloudstream.WatchEntry

class ContinueRowItem(
    private val items: List<WatchEntry>,
    private val cardWidth: Float,
    private val firstKey: String,
    private val first: FocusRequester,
    private val onFocus: ((WatchEntry) -> Unit)?,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        // Remembered without keys, so the flag stays with this item slot across recompositions.
        val menuOpen = remember { mutableStateOf(false) }
        Box(
            Modifier.onPreviewKeyEvent(remember { ContinueKeyEventHandler(menuOpen) }),
            Alignment.TopStart,
        ) {
            WideCard(
                title = entry.name,
                subtitle = leftText(entry),
                posterUrl = entry.posterUrl,
                progress = entry.progress.toFloat(),
                width = cardWidth,
                modifier = if (entry.apiName + "|" + entry.url == firstKey) Modifier.focusRequester(first) else Modifier,
                onFocus = onFocus?.let { cb -> remember(cb, entry) { ContinueFocusAction(cb, entry) } },
                onLongClick = remember { ContinueHideAction(menuOpen) },
                onClick = remember(entry) { ContinueOpenAction(entry) },
            )
            WatchedMenu(
                expanded = isMenuShown(menuOpen),
                entry = entry,
                onDismiss = remember { ContinueMenuToggle(menuOpen) },
            )
        }
    }
}
