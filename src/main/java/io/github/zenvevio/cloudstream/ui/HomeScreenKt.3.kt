/*
 * Edits the home-screen catalog layout for one provider by changing a caller-owned draft list in
 * place. The provider row writes the shared selection, and the catalog column toggles and reorders
 * entries of that draft. Because it is a SnapshotStateList, every change recomposes the column.
 * Reset reloads the draft from Catalogs, and Save writes a copy of it, reloads the home state and
 * closes. Cancel closes without touching Catalogs.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.MainAPI
import io.github.zenvevio.cloudstream.Catalogs

// Body of the home-screen editor: a glass panel with a title, a row of providers,
// a column of catalog entries with move controls, and the reset, cancel and save buttons.
@Composable
private fun HomeEditor(
    home: HomeState,
    draft: SnapshotStateList<Catalogs.Entry>,
    selectedProvider: MutableState<MainAPI?>,
    onClose: () -> Unit,
) {
    DialogGlass()
    Column(
        Modifier.padding(24.dp).widthIn(max = 640.dp).fillMaxWidth().fillMaxHeight(0.9f)
            .glassPanel(RoundedCornerShape(22.dp), false).padding(20.dp),
    ) {
        Text("Home screen", style = MaterialTheme.typography.headlineSmall)
        Text("Pick an extension, then choose and order its catalogs.",
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            style = MaterialTheme.typography.bodyMedium)

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(vertical = 4.dp)) {
            // Items are keyed by provider name. A pill counts as selected when it equals the
            // stored provider.
            uniqueItems(home.providers, { it.name }) { api ->
                val sel = selectedProvider.value == api
                // Only the selection changes here; this code leaves the draft list as it is.
                PillButton(label = api.name, selected = sel) { selectedProvider.value = api }
            }
        }
        // The weight lets the list fill the leftover height, so the button row stays on screen
        // however long the list is.
        LazyColumn(modifier = Modifier.weight(1f).padding(top = 10.dp)) {
            // Keys are made unique so that equally named sections don't clash
            val keys = uniqueKeys(draft) { it.section.name }
            // Items are addressed by index, and the keys are rebuilt from the draft on every
            // recomposition. Each moved entry therefore keeps its key while its index changes.
            items(draft.size, key = { keys[it] }) { i ->
                val entry = draft[i]
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier.weight(1f)
                            .card(RoundedCornerShape(8.dp), scale = 1.02f) {
                                // The entry is replaced through copy rather than mutated, so the
                                // list assignment is what triggers recomposition.
                                draft[i] = entry.copy(enabled = !entry.enabled)
                            }
                            .padding(horizontal = 8.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(if (entry.enabled) Icons.Filled.CheckBox
                             else Icons.Filled.CheckBoxOutlineBlank,
                            null, tint = if (entry.enabled) Palette.accent else Palette.muted)
                        Text(entry.section.name, modifier = Modifier.padding(start = 12.dp), maxLines = 1,
                            overflow = TextOverflow.Ellipsis, color = if (entry.enabled) Color.White else Palette.muted,
                            style = MaterialTheme.typography.titleMedium)
                    }
                    IconAction(Icons.Filled.KeyboardArrowUp, "Move up") {
                        // Removal followed by an insert one slot earlier swaps the entry with its
                        // neighbour. For [A,B,C] with i=2, removing C gives [A,B], and inserting
                        // at 1 gives [A,C,B]. On the first row this is a no-op.
                        if (i > 0) { draft.removeAt(i); draft.add(i - 1, entry) }
                    }
                    IconAction(Icons.Filled.KeyboardArrowDown, "Move down") {
                        // After the removal the old neighbour sits at i, so inserting at i+1
                        // places the entry after it. For [A,B,C] with i=0, the list becomes [B,C]
                        // and then [B,A,C].
                        if (i < draft.lastIndex) { draft.removeAt(i); draft.add(i + 1, entry) }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), Arrangement.spacedBy(10.dp, Alignment.End)) {
            PillButton("Reset", null, Modifier, false, true) {
                // The list is cleared and refilled rather than replaced, so the caller's list
                // instance stays the one being shown. With no provider selected, nothing happens.
                selectedProvider.value?.let { Catalogs.reset(it); draft.clear(); draft.addAll(Catalogs.all(it)) }
            }
            PillButton("Cancel", null, Modifier, false, true) { onClose() }
            PillButton("Save & show", Icons.Filled.Check, selected = true) {
                val api = selectedProvider.value
                if (api != null) {
                    // Only toList's copy is passed to Catalogs.save.
                    Catalogs.save(api, draft.toList())
                    home.reloadProvider(api)
                } else home.reloadAll()
                // The editor closes after either branch.
                onClose()
            }
        }
    }
}
