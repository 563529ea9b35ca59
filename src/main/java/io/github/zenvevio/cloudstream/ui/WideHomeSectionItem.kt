/*
 * Shows one home section as a catalog row with 140 dp posters, picked by index from a fixed
 * section list. When focus enters the row, it calls hideBannerUnderBar on the held coroutine scope
 * with the list state and barPx.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Engine
import kotlinx.coroutines.CoroutineScope

private class WideHomeSectionItem(
    private val items: List<Engine.HomeSection>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val barPx: Float,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // a focused row scrolls the banner out from under the top bar
        Box(Modifier.onFocusChanged {
            // The this qualifier reaches the CoroutineScope field, which the invoke parameter
            // named scope hides. hasFocus also holds while a child poster has focus.
            if (it.hasFocus) this.scope.hideBannerUnderBar(listState, barPx)
        }) { CatalogRow(item, posterW = 140.dp) }
    }
}
