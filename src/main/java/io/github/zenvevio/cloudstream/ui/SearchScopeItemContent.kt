/*
 * Renders one search-scope name as a full-width, rounded, clickable tile. The index the lazy list
 * passes selects the string from items, and a click hands that same string to onPick.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Composable tile for one entry in the search scope dialog's list. */
class SearchScopeItemContent(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val n = items[idx]
        // The padding comes after card in the modifier chain, so the 12 dp sits inside the
        // clickable tile rather than around it.
        Text(
            n,
            Modifier.fillMaxWidth().card(RoundedCornerShape(10.dp), selectedScale = 1.02f, onClick = { onPick(n) })
                .padding(12.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
