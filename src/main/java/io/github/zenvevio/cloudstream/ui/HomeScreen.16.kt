/*
 * Renders two pill-shaped toolbar buttons and a catalog-editing dialog for the home screen, all
 * built on the same card and barGlass modifier chain. The Discover button hands control to
 * Nav.open, while the catalog button only sets the editing flag on the shared HomeState.
 * HomeEditor keeps the chosen provider and its catalog list in Compose state and hands both to
 * homeEditorContent inside a dialog, so edits made there stay visible here.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Pill-shaped button that opens the Discover screen; the label shows only on wide layouts. */
@Composable
private fun DiscoverButton() {
    // A 50 percent corner size rounds each end fully, whatever the button's height.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .card(shape, onClick = { Nav.open(Screen.Discover) })
            .barGlass(RoundedCornerShape(50), 8)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Explore, contentDescription = "Discover",
            Modifier.size(18.dp), tint = Color.White)
        // Narrow layouts show only the 18 dp icon, so its contentDescription is the sole label.
        if (isWide()) {
            Text("Discover", Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Pill button that only sets state.editing to true; this code does not open the editor directly.
 */
@Composable
private fun EditCatalogsButton(state: HomeState) {
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .card(shape, onClick = { state.editing = true })
            .barGlass(RoundedCornerShape(50), 8)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Tune, contentDescription = "Edit catalogs",
            Modifier.size(18.dp), tint = Color.White)
        if (isWide()) {
            Text("Catalogs", Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun HomeEditor(state: HomeState, onClose: () -> Unit) {
    // Provider being edited; defaults to the active one, else the first available.
    val provider = remember { mutableStateOf(state.api ?: state.providers.firstOrNull()) }
    // Catalog list is rebuilt whenever the selected provider changes.
    val items = remember(provider.value) { mutableStateListOf<Any>().apply {
        // With no active provider and an empty provider list, this stays empty.
        provider.value?.let { addAll(io.github.zenvevio.cloudstream.Catalogs.all(it)) }
    }}
    // Turning off the platform default width lets the dialog content choose its own width.
    androidx.compose.ui.window.Dialog(onDismissRequest = onClose,
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)) {
        // Switching provider.value here re-keys the remembered list and discards unsaved catalog
        // edits.
        homeEditorContent(state, items, provider, onClose)
    }
}
