/*
 * Shows a bottom sheet listing playable links for the player; picking a row plays that link and
 * closes the sheet. The controller-bound SourcesPanel narrows the controller's ranked links to the
 * chosen extension. It passes them, with the OtherExtensions controls as a header, to the generic
 * SourcesPanel. That one turns each link into a row of tags plus search text, then keeps rows that
 * match the query and carry every selected tag chip. Focus is steered for key navigation: a
 * delayed effect places it on the playing row, the first row or Close, and explicit up/down links
 * chain the search box, chips and first row.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.utils.ExtractorLink
import io.github.zenvevio.cloudstream.MeasuredQuality
import io.github.zenvevio.cloudstream.player.PlayerController
import kotlinx.coroutines.delay

/**
 * Reads the controller's state on every composition, so changing onlyFrom or the ranked links
 * recomposes the list; the current link's URL is passed along to mark and scroll to the playing
 * row.
 */
@Composable
fun SourcesPanel(c: PlayerController, onClose: () -> Unit) {
    // When one extension is chosen, only its links are shown.
    val shown = c.ranked().filter { c.onlyFrom == null || c.extensionOf(it) == c.onlyFrom }
    // Picking a row only calls play on the controller; closing the sheet is done by the row click
    // handler in the generic panel, right after onPick.
    SourcesPanel(
        all = shown,
        currentUrl = c.current?.url,
        searching = c.searching,
        onPick = { c.play(it) },
        onClose = onClose,
        // Extension controls shown above the search box.
        header = { OtherExtensions(c) },
    )
}

/** Controls to search other extensions for sources, plus chips to limit the
 *  list to one extension's links. */
@Composable
private fun OtherExtensions(controller: PlayerController) {
    // Whether the one-extension dropdown is open; it is local to this composable and resets when
    // it leaves composition.
    var picking by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Searches every extension the controller reports as other than its own in one call.
        PillButton("Search all extensions", Icons.Filled.Search, primary = false, compact = true,
            onClick = { controller.searchOthers(controller.otherExtensions()) })
        Box {
            // Only opens the menu; the search starts when an item is chosen.
            PillButton("From one extension ▾", null, primary = false, compact = true,
                onClick = { picking = true })
            // Dismissing by tapping outside or pressing back just closes the menu without
            // searching.
            DropdownMenu(expanded = picking, onDismissRequest = { picking = false }) {
                // One menu item per other extension; choosing one closes the menu and searches
                // only that extension.
                controller.otherExtensions().forEach { api ->
                    DropdownMenuItem(
                        text = { Text(api.name) },
                        onClick = { picking = false; controller.searchOthers(listOf(api)) })
                }
            }
        }
        // Status text for the other-extension search, shown only while the controller has one;
        // weight with fill = false lets it shrink and truncate to one line without stretching the
        // row.
        controller.otherSearch?.let {
            Text(it, color = Palette.accent, style = MaterialTheme.typography.bodySmall,
                maxLines = 1, modifier = Modifier.weight(1f, fill = false))
        }
    }

    // When the links come from more than one extension, offer chips to show
    // only one extension's links.
    val extNames = (listOf(controller.api.name) +
            controller.links.map { controller.extensionOf(it) }).distinct()
        .filter { name -> controller.links.any { controller.extensionOf(it) == name } }
    // The current extension's name is listed first, but the filter drops any name with no links.
    // For example, api "A" with links from B, A, B gives [A, B]; links only from B give [B], so no
    // chips are shown.
    if (extNames.size > 1) {
        LazyRow(
            contentPadding = PaddingValues(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // "All" clears the extension filter and also sets filterChosen, which the
            // per-extension chips below leave untouched.
            item {
                Chip("All", controller.onlyFrom == null, compact = true, onClick = {
                    controller.onlyFrom = null
                    controller.filterChosen = true
                })
            }
            // Selecting a name makes the controller-bound SourcesPanel show only that extension's
            // links on its next composition.
            items(extNames) { name ->
                Chip(name, controller.onlyFrom == name, onClick = {
                    controller.onlyFrom = name
                })
            }
        }
    }
}

/**
 * Generic list: it knows nothing of extensions and reports choices only through onPick and
 * onClose.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SourcesPanel(
    all: List<ExtractorLink>,
    currentUrl: String?,
    searching: Boolean,
    onPick: (ExtractorLink) -> Unit,
    onClose: () -> Unit,
    header: @Composable () -> Unit = {},
) {
    // Search text; it lives only as long as the panel is composed, so reopening starts empty.
    var query by remember { mutableStateOf("") }
    // Selected tag chips; an empty set passes every row, because all() on an empty set is true.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Rows are rebuilt only when the links or their measured qualities change.
    val rows = remember(all, all.map { MeasuredQuality.get(it.url) }) {
        // Each row is a Triple of the link, its tags, and the text the query is matched against.
        all.map { l ->
            val q = MeasuredQuality.get(l.url) ?: l.quality
            // Tags come from the link's name and source together with the chosen quality.
            val tags = SourceFilters.tags("${l.name} ${l.source}", q)
            val res = SourceFilters.quality(l.name, q)
            // A null resolution label becomes an empty string, so the search text still joins
            // cleanly.
            Triple(l, tags, listOf(l.name, l.source, res ?: "").joinToString(" "))
        }
    }
    // Chip labels are recomputed only when rows is rebuilt, not on each query or selection change.
    val allTags = remember(rows) { SourceFilters.chips(rows.map { it.second }) }

    // A row must carry every selected tag and match the search text.
    val filtered = rows.filter { (_, tags, text) ->
        selected.all { it in tags } && SourceFilters.matches(text, query)
    }

    // listFocus: the row to focus when the panel opens (the playing one, else
    // the first). topRowFocus: the first row, where search and chips go down to.
    // closeFocus: the Close button, used when there is nothing to list.
    val listFocus = remember { FocusRequester() }
    // Target for "down" from the search box or chips, and attached only to row 0.
    val topRowFocus = remember { FocusRequester() }
    // Fallback focus target while the list is empty.
    val closeFocus = remember { FocusRequester() }
    // URL of the source playing at open time, kept only if it is in the list.
    val scrollUrl = remember {
        // Computed once at first composition. A playing link that is not in rows yet leaves this
        // null, and later arrivals are not scrolled to.
        currentUrl?.takeIf { rows.any { (ln, _, _) -> ln.url == it } }
    }

    //  * inside — focus is somewhere in the panel.
    //  * parked — focus was put on Close because the list was empty; once the
    //             list fills, focus moves into it.
    var inside by remember { mutableStateOf(false) }
    // Set only by the effect below and cleared on any key press inside the panel, so focus is
    // never pulled away once the user navigates.
    var parked by remember { mutableStateOf(false) }
    // Keyed on emptiness, so the effect runs on open and each time the list flips between empty
    // and non-empty, not on every filter change.
    LaunchedEffect(filtered.isNotEmpty()) {
        // The short wait lets newly composed rows or the Close button attach their requesters
        // before focus is requested.
        delay(30)
        // requestFocus fails on a requester not yet attached to a node, for example when target is
        // off screen; runCatching drops that case instead of crashing.
        runCatching {
            // On open, or whenever focus is outside the panel, focus goes to the list if possible;
            // otherwise Close takes it and the panel is marked parked.
            if (!inside) {
                if (filtered.isNotEmpty()) listFocus.requestFocus()
                else { closeFocus.requestFocus(); parked = true }
            } else if (parked && filtered.isNotEmpty()) {
                parked = false
                listFocus.requestFocus()
            }
        }
    }

    // Dim everything behind the sheet; tapping outside the sheet closes the panel.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .pointerInput(Unit) { detectTapGestures { onClose() } },
    )

    // The sheet itself, inside its own focus trap.
    FocusOverlay("sources") { trap ->
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
    // hasFocus also counts focus on any descendant, which keeps inside true while moving between
    // rows, chips and the search box.
    Column(
        modifier = Modifier
            .onFocusChanged { inside = it.hasFocus }
            .then(trap)
            .onPreviewKeyEvent {
                // A key press inside the panel means focus is being moved by hand.
                if (inside) parked = false
                // Returning false lets the key event carry on to normal focus movement and the
                // focused control.
                false
            }
            .fillMaxWidth()
            .fillMaxHeight(0.8f)
            .glassPanel(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp), false)
            // Swallow taps on the sheet so they don't reach the dimmed backdrop.
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(start = 20.dp, top = 14.dp, end = 20.dp),
    ) {
        // Grab handle.
        Box(
            modifier = Modifier.align(Alignment.CenterHorizontally)
                .width(44.dp)
                .padding(bottom = 10.dp)
                .background(Palette.muted.copy(alpha = 0.5f), RoundedCornerShape(3.dp))
                .padding(vertical = 2.dp),
        )
        // Header row: title, count, search status and Close.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sources", style = MaterialTheme.typography.headlineSmall)
            // For example 12 rows with 5 matching shows "  5 of 12"; when nothing is filtered out
            // only "  12" is shown.
            Text(
                if (filtered.size == rows.size) "  ${rows.size}" else "  ${filtered.size} of ${rows.size}",
                style = MaterialTheme.typography.titleMedium, color = Palette.muted,
            )
            // Shown while the caller reports a search still running.
            if (searching)
                Text("   still looking…", style = MaterialTheme.typography.bodySmall, color = Palette.accent)
            // The weighted spacer pushes Close to the right edge.
            Spacer(Modifier.weight(1f))
            // The requester is on the wrapping Box, which the effect uses when the list is empty.
            Box(modifier = Modifier.focusRequester(closeFocus)) {
                IconAction(Icons.Filled.Close, "Close", onClick = { onClose() })
            }
        }
        // Caller-supplied controls, such as the extension search.
        header()

        // Pill-shaped filter field with a leading search icon.
        val chipFocus = remember { FocusRequester() }
        // Target for "up" from the chips, or from the first row when there are no chips.
        val searchFocus = remember { FocusRequester() }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .focusRequester(searchFocus)
                .focusProperties {
                    // With no chips, down skips straight to the first row.
                    down = if (allTags.isEmpty()) topRowFocus else chipFocus
                },
            placeholder = {
                Text("Filter sources", color = Palette.muted, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            },
            leadingIcon = {
                Icon(Icons.Filled.Search, contentDescription = null, tint = Palette.muted)
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Palette.surfaceHigh,
                unfocusedContainerColor = Palette.surfaceHigh,
                focusedBorderColor = Palette.accent,
                unfocusedBorderColor = Color.Transparent,
            ),
            shape = RoundedCornerShape(50),
        )

        // Multi-select tag chips: a source must carry every selected tag. Up goes
        // back to the search box, down goes to the first row.
        if (allTags.isNotEmpty()) LazyRow(
            modifier = Modifier
                .focusRequester(chipFocus)
                .focusProperties {
                    // Up and down are fixed so moving from a chip does not land on an arbitrary
                    // control.
                    up = searchFocus
                    down = topRowFocus
                }
                .focusGroup(),
            contentPadding = PaddingValues(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tag text is the item key, so chips must be distinct labels; tapping toggles the tag
            // in or out of the selection.
            items(allTags, key = { it }) { t ->
                Chip(t, t in selected, onClick = {
                    selected = if (t in selected) selected - t else selected + t
                })
            }
        }

        // The message depends on why the list is empty.
        if (filtered.isEmpty()) {
            Text(
                when {
                    // Nothing found yet but a search is running.
                    rows.isEmpty() && searching -> "Looking for sources…"
                    rows.isEmpty() -> "No sources found"
                    else -> "No source matches. Clear the search or a chip."
                },
                color = Palette.muted, style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(vertical = 20.dp),
            )
        }

        // Start scrolled to the playing source, else the first row.
        val lazyListState = remember {
            // Remembered once, so the starting index is fixed at first composition. indexOfFirst
            // gives -1 when scrollUrl is null or absent, coerced to row 0.
            LazyListState(filtered.indexOfFirst { (ln, _, _) -> ln.url == scrollUrl }.coerceAtLeast(0))
        }

        // Key each row by its URL, with a count suffix so repeated URLs stay unique.
        val keyCount = HashMap<String, Int>()
        // Lazy list keys must be unique. URLs [a, b, a] give keys "a#1", "b#1", "a#2"; counting
        // restarts on every composition.
        val entryKeys = filtered.map { (l, _, _) ->
            l.url.let { u -> keyCount[u] = (keyCount[u] ?: 0) + 1; "$u#${keyCount[u]}" }
        }

        LazyColumn(
            state = lazyListState,
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Recomputed on each composition, unlike the scroll state, so listFocus follows the
            // playing row in the current filtered list.
            val target = filtered.indexOfFirst { (ln, _, _) -> ln.url == scrollUrl }.coerceAtLeast(0)
            // Row i is looked up by index so it pairs with the key built for the same position.
            items(filtered.size, key = { entryKeys[it] }) { i ->
                val (l, tags, _) = filtered[i]
                // Compares with the live currentUrl, not the URL captured at open, so the
                // highlight follows the playing source.
                val playing = l.url == currentUrl
                Row(
                    Modifier.fillMaxWidth()
                        // The row focused when the panel opens.
                        .then(if (i == target) Modifier.focusRequester(listFocus) else Modifier)
                        // The first row: up goes to the chips, or to the search box
                        // when there are no chips.
                        .then(
                            if (i == 0) Modifier.focusRequester(topRowFocus).focusProperties {
                                // Up from the first row mirrors the search box's down link: chips
                                // if any, else the search box.
                                up = if (allTags.isEmpty()) searchFocus else chipFocus
                            } else Modifier
                        )
                        .card(RoundedCornerShape(12.dp), 1.01f) { onPick(l); onClose() }
                        .background(
                            if (playing) Palette.accent.copy(alpha = 0.18f) else Palette.surfaceHigh,
                            RoundedCornerShape(12.dp),
                        )
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted column takes the spare width, leaving room for the check icon.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(l.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        // Extra labels: the source when it differs from the name, plus "HLS" for
                        // m3u8 links.
                        val extra = listOfNotNull(
                            l.source.takeIf { it != l.name },
                            if (l.isM3u8) "HLS" else null,
                        )
                        FlowRow(
                            modifier = Modifier.padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            (tags + extra).forEach { t ->
                                val on = t in selected
                                // A label that matches a selected chip is drawn in the accent
                                // colours, showing why the row passed the filter.
                                Text(
                                    t,
                                    modifier = Modifier
                                        .background(if (on) Palette.accent else Palette.surface, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 7.dp, vertical = 3.dp),
                                    color = if (on) Palette.onAccent else Palette.muted,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    // Marks the row whose URL equals the currently playing one.
                    if (playing) Icon(Icons.Filled.Check, "Playing", modifier = Modifier.padding(start = 10.dp), tint = Palette.accent)
                }
            }
        }
    }
    }
    }
}
