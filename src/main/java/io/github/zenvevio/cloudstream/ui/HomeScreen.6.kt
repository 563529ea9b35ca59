/*
 * Renders the extension picker panel: a title, an optional filter field, a lazy list of extension
 * rows and a footer hint. The caller owns the list state, the filter text, the focus requester and
 * the providers and pinned lists. This code only writes typed text back into filterText and
 * reports row clicks and long presses to HomeState. A click closes the panel first and then passes
 * the chosen extension to HomeState.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.MainAPI

@Composable
private fun sourceListContent(
    vm: HomeState,
    listState: LazyListState,
    providers: List<MainAPI>,
    pinned: List<String>,
    onClose: () -> Unit,
    filterText: MutableState<String>,
    firstRequester: FocusRequester,
) {
    Column(freshOkOnly(Modifier.widthIn(max = 460.dp).fillMaxWidth().heightIn(max = 560.dp).background(Palette.surface, RoundedCornerShape(20.dp)).padding(vertical = 12.dp))) {
        Text("Extensions", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp))

        // The filter field is shown only when there are more than 8 extensions.
        if (vm.providers.size > 8) {
            // The field reads and writes the caller's filterText, but the rows below are built
            // from the providers argument as given, and this code does not narrow them by the
            // text.
            val query = filterText.value
            OutlinedTextField(
                value = query,
                onValueChange = { filterText.value = it },
                singleLine = true,
                placeholder = { Text("Filter extensions…") },
                modifier = remoteStop(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)),
            )
        }

        // Long-pressing a row toggles its pin.
        LazyColumn(state = listState, modifier = Modifier.weight(1f, fill = false)) {
            // LazyColumn keys must be unique, so the index is added to the name; two extensions
            // both named A at positions 0 and 3 get the keys A|0 and A|3.
            items(providers.size, key = { providers[it].name + "|" + it }) { idx ->
                val p = providers[idx]
                val isPinned = pinned.contains(p.name)
                // Only the row equal to vm.api carries firstRequester, so the caller's focus
                // request lands on the current extension; if no row matches, the requester is
                // attached to nothing.
                val rowMod = Modifier.fillMaxWidth().then(
                    if (p == vm.api) Modifier.focusRequester(firstRequester) else Modifier,
                )
                Row(
                    rowMod.card(RoundedCornerShape(8.dp), 1f, onLongClick = { vm.togglePin(p) }, onClick = { onClose(); vm.choose(p) }).padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 22dp box keeps every name aligned whether or not the check mark is
                    // drawn.
                    Box(Modifier.size(22.dp), contentAlignment = Alignment.TopStart) {
                        if (p == vm.api) Icon(Icons.Filled.Check, null, tint = Palette.accent)
                    }
                    Text(
                        p.name,
                        modifier = Modifier.padding(start = 10.dp).weight(1f, fill = false),
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (isPinned) Icon(Icons.Filled.Star, "Pinned", tint = Palette.accent, modifier = Modifier.padding(start = 10.dp).size(18.dp))
                }
            }
        }

        Text(
            "Hold an extension to pin it to the top",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        )
    }
}
