/*
 * Builds the phone home screen as one lazily composed column driven entirely by a HomeState. Fixed
 * rows such as the header, chips, source bar, hero and up-next come first under constant keys,
 * followed by one item per catalog section and then the fallback states. The scroll position lives
 * in state.phoneList, so it is held by the HomeState rather than by this composable. Source
 * picking, catalog editing and retry all work on the same HomeState that is passed down.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PhoneHome(state: HomeState) {
    // Phone layout: one vertical list with the header, genre chips, source row, hero, continue row and every
    // catalog section, followed by the loading, offline and nothing-found states when there are no sections.
    val bottomInset = LocalBottomInset.current
    // Bottom padding adds the LocalBottomInset value to a fixed 24dp, so the last item can scroll
    // past that inset; for example, a 56dp inset gives 80dp.
    LazyColumn(
        Modifier.fillMaxSize(),
        state.phoneList,
        contentPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 24.dp + bottomInset),
    ) {
        item(key = "header") { PageHeaderSection() }
        item(key = "chips") { GenreChips(HorizontalPaddingModifier, PaddingValues(0.dp)) }
        item(key = "from") {
            // "From [source]" with the search, discover and edit-catalog buttons pushed to the right edge.
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 2.dp, end = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("From", style = MaterialTheme.typography.bodyMedium)
                SourcePicker(state, compact = true)                         // pick which repo to browse
                Spacer(Modifier.weight(1f))                                 // → everything past this rides the right edge
                HomeSearchButton(iconOnly = true)
                Spacer(Modifier.width(8.dp))
                DiscoverButton()
                Spacer(Modifier.width(8.dp))
                EditCatalogsButton(state)
            }
        }
        item(key = "hero") { PhoneHero(state) }
        // The continue item exists only while there is something to resume, so an empty list adds
        // no item at all rather than an empty row.
        if (state.continueWatching.isNotEmpty()) item(key = "continue") {
            ContinueRow(state.continueWatching, width = 200.dp)      // resume shelf
        }
        item(key = "upnext") { UpNextSection() }
        val sections = state.sections
        // Keys made unique so two sections with the same source name and order don't collide.
        val keys = uniqueKeys(sections) { it.api.name + "|" + it.order }
        // Keys are looked up by index into keys, which must keep the same length and order as
        // sections, and each item receives its index plus the whole list.
        items(
            count = sections.size,
            key = { keys[it] },
            itemContent = { idx -> UniqueSectionItem(idx, sections) },
        )
        // The skeleton shows only before any section has arrived, so once one section exists,
        // loading no longer adds a placeholder.
        if (state.loading && state.sections.isEmpty()) {
            item { Row(Modifier.fillMaxWidth().padding(HPad, 12.dp), verticalAlignment = Alignment.CenterVertically) { MainPageSkeleton() } }
        }
        // Retry only increments state.catalogVersion. This check is independent of the skeleton
        // check, so both can show together when loading and offline are both true with no
        // sections.
        if (state.offline && state.sections.isEmpty()) item { OfflineState(Modifier.fillMaxWidth(), onRetry = { state.catalogVersion++ }) }
        // Whether the nothing-found item appears is decided entirely by nothingCame, separately
        // from the two checks above.
        if (nothingCame(state)) item { NothingCame(state) }
    }
}
