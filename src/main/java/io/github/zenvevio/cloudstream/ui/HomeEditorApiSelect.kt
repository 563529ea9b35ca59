/*
 * Callback that writes its fixed MainAPI into the given state, replacing any earlier selection or
 * null.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import com.elvarex.cloudstream3.MainAPI

internal class HomeEditorApiSelect(
    private val api: MainAPI,
    private val apiState: MutableState<MainAPI?>,
) : () -> Unit {
    override fun invoke() {
        apiState.value = api
    }
}
