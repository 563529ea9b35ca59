/*
 * Builds one catalog poster card and the callbacks it passes to PosterCard. The card whose url
 * equals firstUrl gets the row's FocusRequester. While the row is not yet wide, that card also
 * gets a WideRowCheck that receives its size. Every card gets an open action, and it gets a focus
 * action when onFocus is given. Callback objects are remembered by their inputs, so recomposition
 * reuses them.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp

import com.elvarex.cloudstream3.SearchResponse

class CatalogCardContent(
    private val item: SearchResponse,
    private val width: Dp,
    private val firstUrl: String?,
    private val first: FocusRequester,
    private val onFocus: ((SearchResponse) -> Unit)?,
    private val wide: Boolean,
    private val rowKey: String,
) {
    @Composable
    operator fun invoke() {
        val cardMod =
            if (item.url == firstUrl) Modifier.focusRequester(first) else Modifier
        val onFocusFor =
            onFocus?.let { cb -> remember(cb, item) { CatalogCardFocusAction(cb, item) } }
        // Only the first card of a row that is not yet wide reports its size
        val onFocused =
            if (item.url == firstUrl && !wide) {
                remember(rowKey) { WideRowCheck(rowKey) }
            } else {
                null
            }
        val onOpen = remember(item) { CatalogCardOpenAction(item) }
        PosterCard(
            item, width, cardMod, onFocusFor, onFocused = onFocused, wide = wide, onOpen = onOpen,
        )
    }
}
