/*
 * Shows a picker dialog that adds or removes a bookmark from the user's library lists, plus a
 * global flag. The lists and the ids of lists containing the bookmark are held as remembered
 * snapshots read from Library. Every change goes to Library first and then the affected snapshot
 * is read again, which makes the dialog recompose. A naming flag temporarily replaces the picker
 * with a name prompt.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Bookmark
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.UserList

// "Add to list…" picker: tap lists to toggle which ones this title is
// in, or create a new list (its name is asked next). Reactive state
// updates immediately so a tap both toggles and re-checks the row
// without closing the dialog.
@Composable
fun ListsDialog(b: Bookmark, onClose: () -> Unit) {
    var lists by remember { mutableStateOf(Library.lists()) }
    // Holds the ids of the lists containing this bookmark, looked up by apiName and url; row
    // highlighting and the checkmark depend on it.
    var with by remember { mutableStateOf(Library.listsWith(b.apiName, b.url)) }
    var naming by remember { mutableStateOf(false) }

    if (naming) {
        // A null name means the prompt was cancelled; naming is cleared in either case, so the
        // picker comes back.
        NameDialog("New list", "", onDone = { name ->
            naming = false
            if (name != null) {
                val created = Library.createList(name)
                // The new list gets this title straight away, so creating a list here also adds
                // the title to it.
                Library.toggleInList(created.id, b)
                // Both snapshots are read again because the set of lists changed.
                lists = Library.lists(); with = Library.listsWith(b.apiName, b.url)
            }
        })
        // Returning early shows only the name prompt until it closes.
        return
    }

    SimpleDialog(title = "Add ${b.name} to…", onClose = onClose, primaryLabel = "Done", onPrimary = onClose) {
        for (l in lists) {
            val inList = l.id in with
            ActionRow(
                onClick = { Library.toggleInList(l.id, b); with = Library.listsWith(b.apiName, b.url) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                background = if (inList) Palette.accent.copy(alpha = 0.25f) else Palette.surfaceHigh,
                padding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                leading = {}
            ) {
                Text(
                    "${if (inList) "✓  " else ""}${l.name}",
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f)
                )
                Text("${l.items.size}", style = MaterialTheme.typography.bodySmall, color = Palette.muted)
            }
        }
        PillButton("+ New list", null, Modifier.fillMaxWidth().padding(top = 8.dp), false, onClick = { naming = true })
    }
}
/** Signal to open the library on its Downloads tab. */
var openLibraryDownloads: Boolean = false
