/*
 * Renders a search panel for MdbList lists: a text field with Search and Popular buttons, an
 * optional error hint, then a spinner, an empty-list hint or a scrollable list of results. The
 * caller owns every state holder. Edits change only address, and the Search action copies that
 * text into committed. Each result row's chip calls toggleListOnHome, and whether a row counts as
 * pinned is read from homeLinks.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.MdbList

@Composable
private fun mdbBrowseContent(
    onToggle: (MdbList.ListInfo) -> Unit,
    address: MutableState<String>,
    committed: MutableState<String>,
    error: MutableState<String?>,
    results: MutableState<List<MdbList.ListInfo>?>,
    homeLinks: MutableState<Set<String>>,
) {
    OutlinedTextField(
        value = address.value,
        onValueChange = { setQueryText(address, it) },
        singleLine = true,
        label = { Text("Search lists") },
        modifier = Modifier.remoteStop().fillMaxWidth(),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { setSubmittedQuery(committed, queryText(address)) }),
    )
    Row(
        modifier = Modifier.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The button and the keyboard's Search action both submit the current text, so either path
        // commits the same query.
        PillButton("Search", icon = null, primary = false, enabled = true) {
            setSubmittedQuery(committed, queryText(address))
        }
        // Only offered while a search is active: clears it back to the default lists.
        if (committed.value.isNotEmpty()) PillButton("Popular", icon = null, primary = false, enabled = true) {
            // Resetting both the field and the submitted query keeps them in step, and an empty
            // committed query hides this button again.
            setQueryText(address, "")
            setSubmittedQuery(committed, "")
        }
    }

    // The error hint comes before the null check, so it still shows while the spinner is showing.
    errorMessage(error)?.let { Hint(it) }

    val list = results.value
    // A null result means nothing has arrived yet: the spinner shows and the early return skips
    // everything below.
    if (list == null) {
        Spinner(Modifier.fillMaxWidth().heightIn(min = 120.dp))
        return
    }
    // An empty list with an error falls to the else branch and draws an empty LazyColumn under the
    // error hint.
    if (list.isEmpty() && errorMessage(error) == null) {
        Hint("No lists found.")
    } else {
        // The 420dp height cap makes the results scroll inside this area.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            items(list.size) { index ->
                val item = list[index]
                // Pinned state is matched by link on each recomposition, so the chip's label and
                // toggle always follow homeLinks.
                val pinned = homeLinks.value.contains(item.link)
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.name, style = MaterialTheme.typography.titleSmall)
                        Text(
                            "by ${item.user} · ${item.items} titles · ${item.likes} likes",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Chip(
                        label = if (pinned) "✓ On Home" else "Add",
                        selected = pinned,
                        enabled = true,
                    ) { toggleListOnHome(onToggle, item, pinned, homeLinks) }
                }
            }
        }
    }
}
