/*
 * Shows the saved search history as a tappable list under a header with a "Clear" button, or the
 * caller's empty view when there is none. The list is read once into remembered state. Tapping a
 * row passes its query to onSearch, and clearing wipes both the stored history and the local
 * state, so the screen recomposes to the empty view.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zenvevio.cloudstream.SearchHistory

/**
 * Because remember has no key, initial is only read on first composition, and later changes to it
 * are ignored.
 */
@Composable
fun RecentSearches(onSearch: (String) -> Unit, initial: List<String> = SearchHistory.all(), empty: @Composable () -> Unit) {
    // Local copy of the history so "Clear" can empty the list in place.
    val recent = remember { mutableStateOf(initial) }
    // This early return also runs right after Clear, since emptying the state triggers
    // recomposition.
    if (recent.value.isEmpty()) { empty(); return }
    LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("Recent searches", Modifier.weight(1f))
                PillButton("Clear", null, active = false, small = true, onClick = { SearchHistory.clear(); recent.value = emptyList() })
            }
        }
        // Each key is built from the query text, so "cats" becomes "recent|cats".
        uniqueItems(recent.value, key = { "recent|" + it }) { q ->
            Row(Modifier.fillMaxWidth().clickable { onSearch(q) }.padding(vertical = 12.dp)) {
                Text(q, color = Ink, fontSize = 15.sp)
            }
            // A 1dp divider follows every row.
            Box(Modifier.fillMaxWidth().height(1.dp).background(LineSoft))
        }
    }
}
