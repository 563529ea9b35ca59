/*
 * Shows a dialog for choosing where a search runs: either across all extensions or within one
 * extension picked by name. The provider names are collected once, and a filter string kept in
 * state narrows which of them are shown. Picking a row reports the choice through onPick, with
 * null standing for all extensions. Closing the dialog is left to onClose.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.DiscoverApi
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.LocalApi
import io.github.zenvevio.cloudstream.MdbListApi
import io.github.zenvevio.cloudstream.WeTrakrApi
import java.util.Locale

/** Search-scope picker: "all" or one extension by name, filterable. */
@Composable
private fun SearchScopeDialog(onPick: (String?) -> Unit, onClose: () -> Unit) {
    // Computed once per composition, so providers registered afterwards won't appear until the
    // dialog is recomposed from scratch. The four list and discovery API types are excluded.
    val names = remember {
        Engine.providers()
            .filter { it !is WeTrakrApi && it !is MdbListApi && it !is DiscoverApi && it !is LocalApi }
            .map { it.name }.distinct()
            .sortedBy { it.lowercase(Locale.ROOT) }
    }
    var filter by remember { mutableStateOf("") }
    SimpleDialog("Search in", onClose) {
        // The filter field only appears for longer lists. With 9 names it shows; with 8 it
        // doesn't, and filter stays blank.
        if (names.size > 8) {
            OutlinedTextField(
                value = filter,
                onValueChange = { filter = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                placeholder = { Text("Filter") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(50),
            )
        }
        // A case-insensitive substring match on the trimmed filter. For example, " ab " matches
        // "TabSource".
        val shown = names.filter {
            filter.isBlank() || it.contains(filter.trim(), ignoreCase = true)
        }
        // The 420.dp cap keeps long lists inside the dialog, where the LazyColumn scrolls them.
        Column(Modifier.heightIn(max = 420.dp)) {
            // The "All extensions" row is hidden while filtering, so it only competes with the
            // full list.
            if (filter.isBlank()) {
                Text("All extensions",
                    modifier = Modifier.fillMaxWidth()
                        .card(RoundedCornerShape(10.dp), 1.02f, onClick = { onPick(null) })
                        .padding(12.dp),
                    style = MaterialTheme.typography.titleMedium)
            }
            LazyColumn {
                // Using the name as the key relies on the earlier distinct(), since Compose
                // rejects duplicate keys.
                items(shown, key = { it }) { name ->
                    Text(name, modifier = Modifier.fillMaxWidth().clickable { onPick(name) }
                        .padding(12.dp))
                }
            }
        }
    }
}
