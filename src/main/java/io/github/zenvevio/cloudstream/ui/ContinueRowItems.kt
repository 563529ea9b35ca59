/*
 * Renders the continue-watching card at one index, together with that entry's watched menu, inside
 * a Box that watches key events. One remembered Boolean per card is shared by the MENU key
 * handler, the card's onMenu callback and the menu's close callback, so opening and closing all
 * flip the same flag. The card whose api-and-URL key equals firstKey carries the focus requester.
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
import androidx.compose.ui.unit.Dp
import io.github.zenvevio.cloudstream.WatchEntry

// Item content of the continue-watching row's lazy list.
class ContinueRowItems(
    private val items: List<WatchEntry>,
    private val cardWidth: Dp,
    private val firstKey: String?,
    private val first: FocusRequester,
    private val onFocus: ((WatchEntry) -> Unit)?,
) {
    @Composable
    operator fun invoke(
        target: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        // Per-card menu state; the MENU key opens the watched menu.
        val menu = remember { mutableStateOf(false) }
        // Remembered without keys, so the handler keeps pointing at this card's menu state across
        // recompositions.
        val keyHandler = remember { ContinueRowMenuKeyHandler(menu) }
        // A preview handler on the enclosing Box sees key events before the focused card inside it
        // does.
        Box(
            Modifier.onPreviewKeyEvent(keyHandler),
            contentAlignment = Alignment.TopStart,
        ) {
            // The key joins apiName and url with a bar, so apiName "Demo" and url "u1" give
            // "Demo|u1", which must equal firstKey exactly.
            val anchor = if ("" + entry.apiName + "|" + entry.url == firstKey) {
                Modifier.focusRequester(first)
            } else {
                Modifier
            }
            val focusCallback = onFocus?.let { callback ->
                remember(callback, entry) { ContinueRowEntryClick(callback, entry) }
            }
            val openMenu = remember { ContinueRowMenuOpen(menu) }
            val openTitle = remember(entry) { ContinueRowOpenTitle(entry) }
            WideCard(
                title = entry.name,
                meta = entry.leftText(),
                posterUrl = entry.posterUrl,
                progress = entry.progress.toFloat(),
                width = cardWidth,
                modifier = anchor,
                onFocus = focusCallback,
                onMenu = openMenu,
                onClick = openTitle,
            )
            // Reading the flag here makes this scope recompose whenever any of the three callbacks
            // changes it, passing the new value to WatchedMenu.
            val open = menu.value
            val close = remember { ContinueRowMenuClose(menu) }
            WatchedMenu(open, entry, close)
        }
    }
}
