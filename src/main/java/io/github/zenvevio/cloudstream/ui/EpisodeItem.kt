/*
 * Lazy list item content that draws one episode per index as an EpisodeRow. It passes in the
 * current library version, so rows recompose when that counter changes.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import io.github.zenvevio.cloudstream.Playable

internal class EpisodeItem(
    private val items: List<Playable>,
    private val api: MainAPI,
    private val response: LoadResponse,
    private val libraryVersion: androidx.compose.runtime.MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val p = items[index]
            EpisodeRow(api, response, p, libraryVersion.intValue)
    }
}
