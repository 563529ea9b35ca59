/*
 * Shows a dialog that loads MDBList lists, either for the saved API key or from a public search,
 * and lets the user toggle each one. A LaunchedEffect keyed on changed runs MdbList.browse and
 * writes the result into lists or err. The content picks a loading row, an error hint or an empty
 * hint from that state. Each row passes its listRef to onToggle.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.MdbList
import io.github.zenvevio.cloudstream.Settings

// MDBList browse dialog: remembered state, the fetch effect that loads the lists,
// and the dialog content listing them with toggles.
@Composable
private fun MdbBrowse(onClose: () -> Unit, onToggle: (String) -> Unit) {
    var filter by remember { mutableStateOf("") }
    var lists by remember { mutableStateOf<List<MdbList.ListInfo>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var changed by remember { mutableStateOf("") }   // query passed to MdbList.browse; changing it re-runs the fetch
    // Trimmed set of saved list references, built once when the dialog is first composed; rows are
    // shown as on when their listRef is in it.
    val inked by remember { mutableStateOf(Settings.mdblistLinks.map { it.trim() }.toSet()) }
    // Keyed on changed, so the first composition fetches with the empty query, and each new value
    // cancels the running fetch and starts another.
    LaunchedEffect(changed) {
        // Clearing both makes the status item show the loading row instead of the previous results
        // or error.
        lists = null; err = null
        runCatching { MdbList.browse(changed) }
            .onSuccess { lists = it }
            .onFailure { err = it.message ?: it.toString(); lists = emptyList() }
    }
    SimpleDialog("MDBList lists", onClose, "Done", onClose) {
        LazyColumn {
            item { SectionLabel("Your key"); Hint("Recommended — your lists, private lists and your own ranked lists. Same key Integrations uses.") }
            item { KeyRow("MDBList API key", Settings.mdblistKey, { Settings.mdblistKey = it }, "mdblist.com → Integrations → API") }
            // If changed already equals the key, the effect key stays the same and pressing the
            // button does not refetch.
            item { FilledTonalButton(onClick = { changed = Settings.mdblistKey }, modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(14.dp)) { Text(if (Settings.mdblistKey.isBlank()) "Show top public lists" else "Load my lists") } }
            item { SectionLabel("Or search public lists") }
            // Every keystroke sets changed, so typing restarts the fetch each time.
            item { KeyRow("Search", filter, { filter = it; changed = it }, "e.g. anime, marvel, netflix…") }
            item {
                // The null case comes first, so lists!! below cannot fail. A non-empty list with
                // no error shows nothing here.
                when {
                    lists == null -> Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text(if (Settings.mdblistKey.isBlank()) "Loading top public lists…" else "Loading your lists…",
                            style = MaterialTheme.typography.bodySmall, color = M3ColorDark.Gray)
                    }
                    err != null -> Hint("Couldn't load lists: $err")
                    lists!!.isEmpty() -> Hint(if (Settings.mdblistKey.isBlank()) "No public lists found for that query." else "No lists in your account.")
                }
            }
            // While loading, lists is null and no rows are drawn.
            items(lists ?: emptyList()) { l ->
                val ref = listRef(l)
                // A private list with 42 items gets a subtitle ending "· 42 items · private".
                lstSwitch(l.name, "by ${l.user_name} · ${l.items} items${if (l.private) " · private" else ""}", ref in inked) { onToggle(ref) }
            }
        }
    }
}
