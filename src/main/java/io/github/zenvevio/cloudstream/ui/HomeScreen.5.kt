/*
 * Shows a source-picker dialog that filters the providers by a search text held in local state,
 * opens the list scrolled near the current source, and moves focus to the search field shortly
 * after opening. The dialog body gets the filtered list, the pinned providers, and the same search
 * state and focus requester, so typing there updates searchText and recomputes filteredSources.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.Dialog
import io.github.zenvevio.cloudstream.Settings
import kotlinx.coroutines.delay

@Composable
private fun SourceList(
    state: HomeState,
    onClose: () -> Unit,
) {
    val searchText = remember { mutableStateOf("") }
    val pinned = Settings.pinnedProviders
    // A blank query keeps every provider; otherwise the trimmed text is matched case-insensitively
    // as a substring, so " an " matches "Anime".
    val filteredSources = state.providers.filter {
        searchQuery(searchText).isBlank() ||
            it.name.contains(searchQuery(searchText).trim(), ignoreCase = true)
    }
    // This is -1 when state.api is not in the list; the coercion below then starts at 0. Index 5
    // gives a first visible row of 3.
    val selectedIndex = state.providers.indexOfFirst { provider -> provider == state.api }
    // Open the list a couple of rows above the current source so it is visible with some context
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (selectedIndex.coerceAtLeast(0) - 2).coerceAtLeast(0)
    )
    val searchFocusRequester = remember { FocusRequester() }

    Dialog(onDismissRequest = onClose) {
        SourceListContent(
            state = state,
            listState = listState,
            filteredSources = filteredSources,
            pinned = pinned,
            onClose = onClose,
            searchText = searchText,
            searchFocusRequester = searchFocusRequester,
        )
    }

    // Give the dialog a moment to attach before moving focus to the search field
    LaunchedEffect(Unit) {
        delay(80)
        // A failed focus request is ignored instead of crashing.
        runCatching { searchFocusRequester.requestFocus() }
    }
}

/**
 * The value is read during composition, so each edit recomposes and refilters.
 */
private fun searchQuery(state: MutableState<String>): String = state.value
