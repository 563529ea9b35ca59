/*
 * Draws one provider as a compact chip, marked selected when it equals the shared current
 * provider; tapping it writes that provider back into the same state.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

import com.elvarex.cloudstream3.MainAPI

// Item content for the home editor's provider list
@Composable
internal fun LazyItemScope.HomeEditorItem(
    items: List<MainAPI>,
    apiState: MutableState<MainAPI?>,
    index: Int
) {
    val api = items[index]
    // Reading the state here makes each chip recompose when the selection changes.
    val currentApi by apiState
    Chip(
        text = api.name,
        selected = api == currentApi,
        compact = true,
        onClick = { apiState.value = api }
    )
}
