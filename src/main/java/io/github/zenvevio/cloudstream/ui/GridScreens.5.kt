/*
 * Provides the library screen's list controls: chips that pick a user list, small accessors over
 * caller-owned Compose state, and dialogs for naming, renaming and deleting lists. The selection
 * is a list id in a MutableState<String?>, and null stands for "My list". ListEditDialog shows a
 * rename prompt while renaming and otherwise offers rename and delete actions, reporting back
 * through onDone.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Bookmark
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.UserList

// The "My list" chip of the library: selected while no user list is chosen, tapping clears the selection.
@Composable
private fun LazyItemScope.LibraryListChip(
    list: UserList?,
    onSelect: (String?) -> Unit,
    bookmarks: List<Bookmark>,
) {
    // The count comes from bookmarks.size, so 3 bookmarks give the label "My list · 3".
    ListChip("My list · ${bookmarks.size}", list == null) { onSelect(null) }
}

// Drops the selection when it points at the given list.
private fun clearSelectionIfMatches(selected: MutableState<String?>, list: UserList) {
    // Matching is by id alone, so a list whose name has changed still clears the selection.
    if (selected.value == list.id) {
        selected.value = null
    }
}

/**
 * Plain read of caller-owned state; writing through setLibraryOverlayFlag recomposes whatever
 * reads it.
 */
fun libraryOverlayFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setLibraryOverlayFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * A tappable list chip, shown as selected while [on]; [onLongClick] is an optional long-press action.
 */
@Composable
fun ListChip(label: String, on: Boolean, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    Chip(label, on, enabled = true, onLongClick = onLongClick, onClick = onClick)
}
/**
 * A single-line name input dialog with a Save action. [initial] prefills the field.
 * Dismissing, or saving a blank name, reports null; otherwise the trimmed name is reported.
 */
@Composable
fun NameDialog(title: String, initial: String, onDone: (String?) -> Unit) {
    // remember keeps the typed text across recompositions, and initial is read only on first
    // composition.
    var text by remember { mutableStateOf(initial) }
    // For example, "  Watch later " is saved as "Watch later", while "   " is reported as null,
    // the same as dismissing.
    SimpleDialog(title, onDismiss = { onDone(null) }, saveLabel = "Save", onSave = { onDone(text.trim().ifBlank { null }) }) {
        OutlinedTextField(
            value = text, onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true,
        )
    }
}
@Composable
private fun ListEditDialog(list: UserList, onDone: () -> Unit, onDeleted: () -> Unit) {
    var renaming by remember { mutableStateOf(false) }
    if (renaming) {
        NameDialog("Rename list", list.name) { name ->
            renaming = false
            // A null name leaves the list unchanged; onDone runs in both cases and closes the
            // editor.
            if (name != null) Library.renameList(list.id, name)
            onDone()
        }
        // Returning here keeps the rename prompt and the options dialog from showing together.
        return
    }
    SimpleDialog(list.name, onDismiss = onDone) {
        PillButton("Rename", null, Modifier.fillMaxWidth().padding(vertical = 4.dp), false) { renaming = true }
        PillButton(
            "Delete list (${list.items.size} titles)",
            null,
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            false,
        ) {
            // Deletion happens only in the block passed to Confirm.ask; Library.deleteList runs
            // before onDeleted and onDone.
            Confirm.ask(
                "Delete ${list.name}?",
                "The list and its ${list.items.size} titles are removed. The titles themselves aren't affected.",
            ) { Library.deleteList(list.id); onDeleted(); onDone() }
        }
    }
}
