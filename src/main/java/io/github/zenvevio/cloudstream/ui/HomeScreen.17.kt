/*
 * Edits a source's catalog list and shows an empty state for the home screen. The editing helpers
 * change a snapshot list of catalog entries in place, and commitEdits hands a copy to
 * Catalogs.save for the selected source. NothingCame renders only when a source is chosen, and
 * shows any reason Engine recorded for that source under its name. Its retry button clears that
 * reason and bumps catalogVersion.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.MainAPI
import io.github.zenvevio.cloudstream.Catalogs
import io.github.zenvevio.cloudstream.Engine

// Flip one catalog's enabled flag.
private fun SnapshotStateList<Catalogs.Entry>.toggle(index: Int, entry: Catalogs.Entry) {
    // The entry is replaced with a copy rather than changed in place, so the list registers a
    // write that Compose readers observe.
    this[index] = entry.copy(enabled = !entry.enabled)
}

// Move a catalog one place down, unless it is already last.
private fun SnapshotStateList<Catalogs.Entry>.moveDown(index: Int, entry: Catalogs.Entry) {
    // For a list of 3, index 2 is lastIndex and nothing moves. Index 0 is removed and the entry is
    // reinserted at 1, so it swaps with its old neighbour.
    if (index < lastIndex) {
        removeAt(index)
        add(index + 1, entry)
    }
}

// Save the edited catalogs for the selected source, switch to that source if it is
// not the current one, then close the editor.
private fun MutableState<MainAPI?>.commitEdits(model: HomeState, edits: SnapshotStateList<Catalogs.Entry>, close: () -> Unit) {
    // With no source selected nothing is saved, but the editor still closes.
    value?.let { api ->
        Catalogs.save(api, edits.toList())
        // choose runs only when the edited source differs from the current one.
        if (api != model.api) model.choose(api)
    }
    close()
}

// True when loading has finished, the device is not offline, a source is chosen
// and it returned no sections.
private fun HomeState.nothingCame(): Boolean = !loading && !offline && sections.isEmpty() && api != null

@Composable
private fun NothingCame(state: HomeState) {
    // Without a chosen source the composable returns early and draws nothing.
    val api = state.api ?: return
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Nothing came from " + api.name,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            "Its website may be down or blocked on this network, or all its catalogs are switched off (Catalogs, top left). Try again, or pick another extension at the top left.",
            color = Palette.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Errors are keyed by the source's name, so the line shows only after a recorded failure.
        val reason = Engine.homeErrors[api.name]
        if (reason != null) {
            Text(
                "Last problem: " + reason,
                color = Palette.muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        PillButton(
            "Try again",
            Icons.Filled.Refresh,
            Modifier.padding(top = 6.dp),
            active = true,
        ) {
            // The stored reason is cleared before the version counter is incremented.
            Engine.homeErrors.remove(api.name)
            state.catalogVersion++
        }
    }
}
